/*
 * Draws a small compass dial near the top of the screen and reports whether the smoothed heading
 * lines up with one of several target markers. onSensorData classifies each sample through
 * AppUtils into status, passes angles[0] to updateHeading, shows the view only when status is 1,
 * and requests a redraw. updateHeading averages the last ten headings as unit vectors into yaw and
 * tells the listener 1 or 2. resetTarget spreads markers evenly from a random base angle. onDraw
 * paints the dial, the marker spokes and an arrow rotated by yaw.
 */
package compass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

public class CompassView extends RelativeLayout {
    /**
     * Position/style variables
     */
    private static int minStartAngle = 0;
    private static int maxStartAngle = 360;
    private static int markerCount = 3;
    /**
     * Largest gap in degrees, inclusive, between yaw and a marker that isOnTarget still accepts.
     */
    private static int alignTolerance = 20;
    /**
     * Random start of the marker ring, -1 until resetTarget runs.
     */
    private int baseAngle = -1;
    /**
     * Smoothed heading in whole degrees, 0 to 359 once updateHeading has run, -1 before.
     */
    private int yaw = -1;
    private int accuracy = -1;
    private boolean reliable = true;

    /**
     * Graphics variables
     */
    Paint paint = null;
    /**
     * The dial radius is the screen width divided by this, so a 1080 px wide screen gives about
     * 41.5 px.
     */
    private static float sizeDivisor = 26f;
    private Point screenSize = null;

    /**
     * Sensor variables
     */

    private TargetListener listener = null;
    /**
     * Up to ten (cos, sin) pairs of recent raw headings, oldest first.
     */
    private ArrayList smoothedHistory = new ArrayList();
    private float[] direction = new float[2];
    /**
     * Integer marker angles in degrees, filled by resetTarget.
     */
    private ArrayList markers = new ArrayList(markerCount);
    private Bitmap arrow = null;
    /**
     * Half the arrow bitmap's width, found on first draw; it serves as both pivot coordinates
     * because the bitmap is scaled square.
     */
    private int arrowStartX = -1;
    /**
     * Last result of AppUtils.classifySampleType; only 1 shows the view and enables the on-target
     * check in updateHeading.
     */
    private int status = 0;

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow);

        Point screenSize = AppUtils.getScreenSize();
        // The arrow's side is the dial diameter enlarged by 15%: a 1080 px wide screen gives
        // 1080/26*2*1.15, about 95 px.
        int s = (int) ((screenSize.x / sizeDivisor) * 2 * 1.15f);
        arrow = Bitmap.createScaledBitmap(arrow, s, s, true);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setAntiAlias(true);
        this.paint.setDither(true);
        this.paint.setColor(Color.RED);
        this.paint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeWidth(10f);
        this.paint.setAlpha(200);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(layoutParams);
        // A ViewGroup skips onDraw unless this flag is cleared, so without it none of the dial
        // would appear.
        super.setWillNotDraw(false);
    }

    /**
     * Smallest angle between two headings, from 0 to 180: for 350 and 10, 340 % 360 is 340, above
     * 180, so the result is 20.
     */
    public static int angleDifference(int a, int b) {
        int result = Math.abs(a - b) % 360;
        if (result > 180) {
            result = 360 - result;
        }
        return result;
    }

    /**
     * Component-wise mean of two-element arrays; an empty list would give NaN from 0/0, which
     * updateHeading avoids by adding before averaging.
     */
    private double[] average(ArrayList input) {
        double[] output = new double[2];
        for (Iterator iterator = input.iterator(); iterator.hasNext(); ) {
            double[] values = (double[]) iterator.next();
            for (int i = 0; i < 2; i++) {
                output[i] += values[i];
            }
        }
        for (int i = 0; i < 2; i++) {
            output[i] = output[i] / input.size();
        }
        return output;
    }

    /**
     * Angle 0 points right, and because screen y grows downward, larger angles turn clockwise.
     */
    private float[] polarToPoint(int angleDeg, float len, float startX, float startY) {
        double angleRad = Math.toRadians(angleDeg);
        float x = startX + (float) (len * Math.cos(angleRad));
        float y = startY + (float) (len * Math.sin(angleRad));
        return new float[]{x, y};
    }

    private void updateHeading(int rawYaw, int accuracy) {
        setVisibility(View.VISIBLE);
        this.accuracy = accuracy;

        // Only LOW, MEDIUM and HIGH count as reliable; UNRELIABLE or the -1 used when no accuracy
        // arrived turns the dial grey and, while status is 1, reports 2.
        reliable = (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
                || (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM)
                || (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW);

        double angleRad = Math.toRadians(rawYaw);
        double[] rawVector = new double[]{Math.cos(angleRad), Math.sin(angleRad)};
        // Averaging unit vectors instead of raw degrees avoids the wrap at 0: 359 and 1 average to
        // about 0, not 180.
        smoothedHistory.add(rawVector);
        if (smoothedHistory.size() > 10) {
            smoothedHistory.remove(0);
        }
        double smoothedVector[] = average(smoothedHistory);
        // If the stored vectors cancel out, for example only 0 and 180, the length is zero and
        // direction gets non-finite values.
        double invLength = 1 / Math.sqrt((smoothedVector[0] * smoothedVector[0]) + (smoothedVector[1] * smoothedVector[1]));
        direction[0] = (float) (smoothedVector[0] * invLength);
        direction[1] = (float) (smoothedVector[1] * invLength);
        // Negated atan2 with swapped arguments, plus the 90 below, maps the vector back to its
        // angle: raw 90 gives (0,1), atan2 is 0, so yaw is 90; raw 270 gives -180+90 = -90, which
        // the wrap turns into 270.
        double heading = -Math.atan2(smoothedVector[0], smoothedVector[1]);
        heading = (heading * 180) / Math.PI;
        yaw = (int) heading;
        yaw += 90;
        if (yaw < 0) {
            yaw = 360 - Math.abs(yaw);
        }
        // With status 1 the listener hears 1 when the heading is reliable and on a marker, and 2
        // otherwise; any other status reports 1.
        if (listener != null) {
            if (status == 1) {
                int s = 1;
                if (!reliable || !isOnTarget()) {
                    s = 2;
                }
                listener.onTargetStatus(s);
            } else {
                listener.onTargetStatus(1);
            }
        }
    }

    /**
     * Grey for an unreliable heading, red when it is reliable but off every marker, green when it
     * is on a marker.
     */
    private int getYawOkColor() {
        int color = 0xFFD3D3D3;
        if (reliable) {
            color = 0xFFFF0000;
            if (isOnTarget()) {
                color = 0xFF00ff00;
            }
        }
        return color;
    }

    /**
     * False while the marker list is empty, as before the first resetTarget.
     */
    public boolean isOnTarget() {
        for (Iterator presetIterator = markers.iterator(); presetIterator.hasNext(); ) {
            int markerAngle = (int) presetIterator.next();
            if (CompassView.angleDifference(yaw, markerAngle) <= alignTolerance) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, so a caller's changes show up in isOnTarget and the next draw.
     */
    public ArrayList getMarkers() {
        return markers;
    }

    /**
     * sensorValues needs at least three entries for the classification, and slot 6 of a
     * seven-entry array is read as magnetometer accuracy.
     */
    public void onSensorData(int sensorValues[], int angles[]) {
        int accuracy = -1;
        if (sensorValues.length >= 7) {
            accuracy = sensorValues[6];
        }
        status = AppUtils.classifySampleType(sensorValues[0], sensorValues[1], sensorValues[2]);
        updateHeading(angles[0], accuracy);
        // updateHeading has just made the view visible, so this step decides the final visibility.
        if (status != 1) {
            setVisibility(View.INVISIBLE);
        } else {
            setVisibility(View.VISIBLE);
        }
        invalidate();
    }

    public void resetTarget() {
        Random randomAngleGenerator = new Random();
        // nextInt(361) gives a base from 0 to 360 inclusive.
        baseAngle = randomAngleGenerator.nextInt(maxStartAngle - minStartAngle + 1) + minStartAngle;
        markers.clear();
        for (int i = 0; i < markerCount; i++) {
            // Markers sit 120 degrees apart: base 300 gives 300, 420 wrapped to 60, and 540
            // wrapped to 180; a base of exactly 360 stays 360, which angleDifference treats like
            // 0.
            int markerAngle = baseAngle + (360 / markerCount) * i;
            if (markerAngle > 360) {
                markerAngle -= 360;
            }
            markers.add(markerAngle);
        }
        invalidate();
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (screenSize == null) {
            screenSize = AppUtils.getScreenSize();
        }
        float size = (screenSize.x / sizeDivisor);
        super.onDraw(canvas);
        float halfWidth = screenSize.x / 2f;
        float halfHeight = (screenSize.y / 10.5f);
        float startY = halfHeight;
        paint.setColor(Color.BLACK);
        // The black circle, 10% larger than the coloured one, forms the rim.
        canvas.drawCircle(halfWidth, startY, size * 1.1f, paint);
        paint.setColor(getYawOkColor());
        canvas.drawCircle(halfWidth, startY, size, paint);
        for (Iterator presetIterator = markers.iterator(); presetIterator.hasNext(); ) {
            int markerAngle = (int) presetIterator.next();
            float[] endPoint = polarToPoint(markerAngle, size, halfWidth, startY);
            paint.setColor(Color.BLACK);
            canvas.drawLine(halfWidth, startY, endPoint[0], endPoint[1], paint);
            paint.setColor(Color.RED);
        }
        Matrix m = new Matrix();
        if (arrowStartX < 0) {
            arrowStartX = (int) (arrow.getWidth() / 2f);
        }
        float r = yaw + 90f;
        // Rotating about the bitmap centre before translating keeps the arrow centred on the dial
        // at any angle.
        m.postRotate(r, arrowStartX, arrowStartX);
        m.postTranslate(halfWidth - arrowStartX, startY - arrowStartX);
        canvas.drawBitmap(arrow, m, paint);
    }

    /**
     * Only one listener is held; null stops the target callbacks.
     */
    public void setListener(TargetListener listener) {
        this.listener = listener;
    }
}
