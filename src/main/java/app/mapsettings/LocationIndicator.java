/*
 * Draws the device position on the map: a crosshair marker, a translucent accuracy circle, an
 * arrow turned toward the GPS bearing and a dot turned toward the compass heading. updateLocation
 * receives fixes, creates the crosshair, circle and arrow on the first one and moves every marker
 * to each fix. The OrientationSensor calls onAngles, which creates the dot on the first reading
 * and sets its rotation target, and onMagAccuracy, which hides the dot while the compass reports
 * no usable accuracy. onPause and onResume stop and restart the sensor and both rotation loops.
 */
package app.mapsettings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.SensorManager;
import android.location.Location;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.map.MapHandler;

import compass.OrientationListener;
import compass.OrientationSensor;

public class LocationIndicator implements OrientationListener {

    private MapHandler mapController = null;
    private Marker marker = null;
    private Circle accuracyCircle = null;
    private RotatingMarker headingMarker = null;
    private RotatingMarker bearingMarker = null;
    private GoogleMap map = null;
    private LatLng location = null;
    /**
     * -1 until the first fix; later clamped to 0..50 meters.
     */
    private float accuracy = -1;
    private float bearing = -1;
    private float bearingAccuracy = 360f;
    private OrientationSensor sensor = null;
    private Bitmap arrowImage = null;
    private Bitmap dotImage = null;
    private int heading = 0;
    /**
     * -1 until the sensor first reports a magnetic accuracy status.
     */
    private int sensorMode = -1;
    private boolean sensorActive = true;

    public LocationIndicator(final MapHandler mapHandler) {
        this.sensor = new OrientationSensor(MapHandler.getActivity(), this);
        this.mapController = mapHandler;
        this.map = mapController.getMap();
        this.arrowImage = BitmapFactory.decodeResource(MapHandler.getActivity().getResources(), R.drawable.arrow);
        this.dotImage = BitmapFactory.decodeResource(MapHandler.getActivity().getResources(), R.drawable.north_dot);
        //make arrow bigger or smaller
        final int size = (int) (((float)AppUtils.getScreenSize().x / 26f) * 2f * 1.15f);
        // The size computed above is about 8.8% of screen width: a 1080 px wide screen gives 1080
        // / 26 * 2 * 1.15 = 95.5, truncated to 95 px. Both images become squares of that side.
        this.arrowImage = Bitmap.createScaledBitmap(arrowImage, size, size, true);
        this.dotImage = Bitmap.createScaledBitmap(dotImage, size, size, true);
    }

    /**
     * Places the crosshair at the handler's current location, centred on it by the 0.5 anchor;
     * updateLocation moves it to each later fix.
     */
    private Marker createMarker() {
        final LatLng latlng = mapController.getCurrentLocation();
        final MarkerOptions options = new MarkerOptions().position(latlng).icon(BitmapDescriptorFactory.fromBitmap(createCrosshairBitmap()));
        final Marker targetMarker = this.map.addMarker(options);
        targetMarker.setAnchor(0.5f, 0.5f);
        return targetMarker;
    }


    /**
     * Returns a transparent square whose side is four times the truncated scale factor, leaving
     * empty space around an image centred in it.
     */
    private Bitmap createBlankBitmap() {
        final float screenDiag = (float) AppUtils.getScreenDiagonal();
        //calculate a reasonable indicator size
        float scaleFactor = 0.14f + ((screenDiag - 4f) * 0.008f);
        //further scale by actual screen ratio
        scaleFactor *= AppUtils.getScreenRatio();
        // Truncates to a whole number; the factor grows by 0.008 for each unit of
        // getScreenDiagonal above 4, then scales with the screen ratio.
        final int width = (int) scaleFactor;
        //make sure we have blank space to rotate in
        final int totalSize = (int) (width * 4f);
        return Bitmap.createBitmap(totalSize, totalSize, Bitmap.Config.ARGB_8888);
    }

    /**
     * Centres the arrow in a blank square: the offset is half the canvas minus half the image, so
     * a 95 px arrow on a 400 px canvas lands at 200 - 47 = 153 on both axes.
     */
    private Bitmap renderArrow() {
        final Bitmap bmp = createBlankBitmap();
        Matrix m = null;
        Paint mPaint = null;
        Canvas c = null;
        int w = 0;
        int h = 0;
        float px = 0;
        float py = 0;
        m = new Matrix();
        mPaint = new Paint();
        c = new Canvas(bmp);
        w = c.getWidth();
        h = c.getHeight();
        px = w / 2;
        py = h / 2;
        final float neededTranslationX = px - (float) (int) (arrowImage.getWidth() / 2f);
        // Y also uses the width because the constructor scaled the arrow to a square.
        final float neededTranslationY = py - (float) (int) (arrowImage.getWidth() / 2f);

        // A zero-degree rotation leaves the matrix unchanged; the turning is done on the marker by
        // RotatingMarker.
        m.postRotate(0f, (float) (int) (arrowImage.getWidth() / 2f), (float) (int) (arrowImage.getWidth() / 2f));
        m.postTranslate(neededTranslationX, neededTranslationY);

        c.drawBitmap(arrowImage, m, mPaint);
        return bmp;
    }

    /**
     * Same centring as renderArrow, applied to the dot image.
     */
    private Bitmap renderDot() {
        final Bitmap bmp = createBlankBitmap();
        Matrix m = null;
        Paint mPaint = null;
        Canvas c = null;
        int w = 0;
        int h = 0;
        float px = 0;
        float py = 0;
        m = new Matrix();
        mPaint = new Paint();
        c = new Canvas(bmp);
        w = c.getWidth();
        h = c.getHeight();
        px = w / 2;
        py = h / 2;
        final float neededTranslationX = px - (float) (int) (dotImage.getWidth() / 2f);
        final float neededTranslationY = py - (float) (int) (dotImage.getWidth() / 2f);
        m.postRotate(0f, (float) (int) (dotImage.getWidth() / 2f), (float) (int) (dotImage.getWidth() / 2f));
        m.postTranslate(neededTranslationX, neededTranslationY);
        c.drawBitmap(dotImage, m, mPaint);
        return bmp;
    }


    /**
     * Fills a disc of radius one tenth of the canvas width at the centre in the first colour, then
     * strokes a horizontal and a vertical line, 3 px wide, across its full diameter in the second.
     */
    private void drawCrosshair(final Paint paint, final Canvas canvas) {
        paint.setColor(0xcc336bff);
        paint.setStyle(Paint.Style.FILL);

        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        final float xCenter = width / 2;
        final float yCenter = height / 2;
        final float radius = width / 10f;

        canvas.drawCircle(xCenter, yCenter, radius, paint);
        paint.setColor(0xccffffff);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        canvas.drawLine(xCenter - radius, yCenter, xCenter + radius, yCenter, paint);
        canvas.drawLine(xCenter, yCenter - radius, xCenter, yCenter + radius, paint);

    }

    private Bitmap createCrosshairBitmap() {
        final Bitmap bmp = createBlankBitmap();
        final Paint paint = new Paint();
        final Canvas canvas = new Canvas(bmp);
        drawCrosshair(paint, canvas);
        return bmp;
    }

    /**
     * Raw orientation values are not used; only onAngles drives the dot.
     */
    @Override
    public void onOrientation(int[] values) {
    }


    /**
     * Only the arrow-up heading is used. The dot does not exist until the first reading, and each
     * reading becomes its new rotation target.
     */
    @Override
    public void onAngles(int headingArrowUp, int headingSouthUp, int rollNoseUp) {
        this.heading = headingArrowUp;
        if (this.headingMarker == null) {
            this.headingMarker = new RotatingMarker(renderDot(), mapController);
        }
        if (headingMarker != null) {
            this.headingMarker.setTargetBearing(heading);
        }
    }

    @Override
    public void onMagAccuracy(int magAccuracy) {
        sensorMode = magAccuracy;
        this.sensorActive = false;
        // Any other status, such as unreliable, hides the dot. A status arriving before the dot
        // exists is only stored and is not applied when onAngles creates it.
        if (magAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH ||
                magAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM ||
                magAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            sensorActive = true;
        }
        if (headingMarker != null) {
            this.headingMarker.setVisible(this.sensorActive);
        }
    }

    /**
     * Stopped markers also ignore setTargetBearing until onResume starts them again.
     */
    public void onPause() {
        this.sensor.stop();
        if (this.headingMarker != null) {
            this.headingMarker.stop();
        }
        if (this.bearingMarker != null) {
            this.bearingMarker.stop();
        }
    }

    /**
     * Restarting a marker creates a new Handler and posts its rotation task again.
     */
    public void onResume() {
        this.sensor.start(2, 3.0f);
        if (this.headingMarker != null) {
            this.headingMarker.start();
        }
        if (this.bearingMarker != null) {
            this.bearingMarker.start();
        }
    }

    public void updateLocation(final Location oLocation) {
        location = new LatLng(oLocation.getLatitude(), oLocation.getLongitude());
        accuracy = oLocation.getAccuracy();
        bearing = oLocation.getBearing();
        bearingAccuracy = oLocation.getBearingAccuracyDegrees();
        if (this.bearingMarker == null) {
            // The arrow is created at the handler's current location on the first fix and moved to
            // this fix further down.
            this.bearingMarker = new RotatingMarker(renderArrow(), mapController);
        }

        // Location accuracy is in meters and becomes the circle radius, clamped: 3.5 becomes 0 and
        // hides the circle, 20 stays 20, 80 is capped at 50.
        if (accuracy < 6f) {
            accuracy = 0f;
        }
        if (accuracy > 50f) {
            accuracy = 50f;
        }

        if (this.marker == null) {
            this.marker = createMarker();
            // Created once; later fixes only move it.
            this.marker.setZIndex(98f);
        }


        if (this.accuracyCircle == null) {
            // Created on the first fix and updated in place afterwards, so each indicator has one
            // circle.
            this.accuracyCircle = this.map.addCircle(new CircleOptions().center(location).radius(accuracy).strokeWidth(0f).fillColor(0x33ffffff));
        }
        this.accuracyCircle.setCenter(location);
        this.accuracyCircle.setRadius(accuracy);

        this.marker.setPosition(location);
        if (bearingMarker != null) {
            bearingMarker.setPosition(location);
            // The bearing is truncated to whole degrees; Location reports 0 when the fix has no
            // bearing.
            bearingMarker.setTargetBearing((int) bearing);
        }
        if (headingMarker != null) {
            headingMarker.setPosition(location);
        }

    }

}
