/*
 * Keeps a map marker turning smoothly toward a target bearing. The constructor adds a
 * semi-transparent, centred marker at the handler's current location. setTargetBearing stores a
 * target and calls start, which posts a task that every 125 ms moves the rotation a quarter of the
 * shortest angle to the target and posts itself again. stop cancels the task and drops the
 * Handler, and setTargetBearing is ignored until start runs again.
 */
package app.mapsettings;

import android.graphics.Bitmap;
import android.os.Handler;

import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.map.MapHandler;

public class RotatingMarker {
    private static float rotationSpeed = 8.0f;
    private Marker marker = null;
    private int lastBearing = -1;
    private float targetBearing = 0;
    private MapHandler controller = null;
    private Handler handler = null;
    private Runnable rotationTask = null;
    private boolean stopped = false;

    RotatingMarker(final Bitmap bitmap, final MapHandler mapCtrl) {
        controller = mapCtrl;
        final MarkerOptions options = new MarkerOptions().position(controller.getCurrentLocation()).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        this.marker = controller.getMap().addMarker(options);
        this.marker.setAnchor(0.5f, 0.5f);
        this.marker.setAlpha(0.75f);
    }

    private Runnable createRotationTask() {
        return new Runnable() {
            public void run() {
                if (marker != null && handler != null && rotationTask != null) {
                    final float previousRotation = marker.getRotation();
                    // Picks the shorter way round: from 350 toward 10 the delta -340 becomes +20,
                    // so the step is +5 and the rotation 355; the next tick gives 358.75.
                    float delta = targetBearing - previousRotation;
                    if (delta > 180f) {
                        delta -= 360f;
                    } else if (delta < -180f) {
                        delta += 360f;
                    }
                    float newRotation = previousRotation + (delta / rotationSpeed) * 2f;

                    // Keeps the stored rotation within 0..360.
                    if (newRotation > 360f) {
                        newRotation -= 360f;
                        marker.setRotation(newRotation);
                    } else if (newRotation < 0f) {
                        newRotation = 360f + newRotation;
                        marker.setRotation(newRotation);

                    } else {
                        marker.setRotation(newRotation);
                    }
                    if (handler != null) {
                        handler.postDelayed(rotationTask, (long) (1000.0 / rotationSpeed));
                    }
                }
            }
        };
    }

    void stop() {
        stopped = true;
        if (handler != null) {
            handler.removeCallbacks(rotationTask);
        }
        rotationTask = null;
        this.handler = null;
    }

    public void start() {
        if (this.handler == null) {
            // The no-argument Handler binds to the calling thread's Looper, so start must run on a
            // thread that has one, such as the main thread.
            this.handler = new Handler();
            rotationTask = createRotationTask();
        }
        // Prevents a second loop, since setTargetBearing calls start on every reading.
        if (!handler.hasCallbacks(rotationTask)) {
            handler.postDelayed(rotationTask, (long) (1000.0 / rotationSpeed));
        }
        stopped = false;
    }

    void setTargetBearing(int bearingDegrees) {
        if (!stopped) {
            targetBearing = bearingDegrees;
            start();
        }
    }

    void setVisible(boolean visible) {
        this.marker.setVisible(visible);
    }

    void setPosition(LatLng latlng) {
        this.marker.setPosition(latlng);
    }

}
