/*
 * Turns accelerometer and magnetometer events into compass angles. Each event goes through
 * processSensorEvent. It estimates the event rate over half-second windows, low-pass filters the
 * vector and averages the last few filtered vectors. It then builds a rotation matrix, remaps it
 * for the display rotation, and derives azimuth, roll, pitch, heading, tilt-roll and inclination
 * in degrees into orientationValues. Slot 6 of that array is filled by onAccuracyChanged. The
 * listener is told only every few computed samples, and start must run before events arrive.
 */
package compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;
import java.util.Iterator;

public class OrientationSensor implements SensorEventListener {
    /**
     * Rate in Hz used when start receives zero or a negative rate.
     */
    private static int defaultSampleRate = 25;
    /**
     * Slots: 0 azimuth, 1 roll, 2 pitch, 3 heading, 4 tilt-roll, 5 inclination, 6 magnetometer
     * accuracy.
     */
    private int[] orientationValues = new int[7];
    private int azimuth = 0;
    private int roll = 0;
    private int pitch = 0;
    private int inclination = 0;
    private int heading = 0;
    private int magAccuracy = 0;
    /**
     * Scales how many filtered vectors are averaged; 1 by default.
     */
    private float smoothing = 1f;

    private OrientationListener listener = null;
    private Context context;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Starts as a zero vector, so the null check in processSensorEvent passes even before each
     * sensor has reported.
     */
    private float[] accelValues = new float[]{0f, 0f, 0f};
    ArrayList accelHistory = new ArrayList();
    private float[] smoothedAccel = new float[3];
    private Sensor magnetometer;
    private float[] magValues = new float[]{0f, 0f, 0f};
    ArrayList magHistory = new ArrayList();
    private float[] smoothedMag = new float[3];
    /**
     * Static, so the rate counter and window start are shared by every instance.
     */
    private static long sampleCount = 0;
    private static long windowStartNs = 0;
    /**
     * Computed orientations since the listener was last told.
     */
    private int sampleTick = 0;
    /**
     * Events per second from both sensors together, 0 until the first half-second window closes.
     */
    private float sampleRate = 0f;


    public OrientationSensor(Context c, OrientationListener ol) {
        context = c;
        listener = ol;
        sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }


    private void handleLight(SensorEvent sensorEvent) {
    }

    /**
     * Exponential smoothing that moves each output component halfway toward the input: from 0
     * toward 10 it goes to 5, then 7.5. The output array is changed in place, and a null output
     * returns the input itself.
     */
    private float[] lowPass(float[] input, float[] output) {
        float alpha = 0.5f;
        if (output == null) {
            return input;
        } else {
            for (int i = 0; i < input.length; i++) {
                output[i] = output[i] + alpha * (input[i] - output[i]);
            }
        }
        return output;
    }

    /**
     * Component-wise mean of three-element arrays; an empty list would give NaN, but callers add
     * to it before averaging.
     */
    private float[] average(ArrayList input) {
        float[] output = new float[3];
        for (Iterator vi = input.iterator(); vi.hasNext(); ) {
            float[] values = (float[]) vi.next();
            for (int i = 0; i < 3; i++) {
                output[i] += values[i];
            }
        }
        for (int i = 0; i < 3; i++) {
            output[i] = output[i] / input.size();
        }
        return output;
    }

    public boolean hasAccelerometer() {
        Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (s != null) {
            return true;
        }
        return false;
    }

    public boolean hasGravitySensor() {
        Sensor s = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        if (s != null) {
            return true;
        }
        return false;
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /**
     * Converts the rate to a period in microseconds, so 25 Hz gives 40000; a negative smoothing
     * keeps the previous value.
     */
    public void start(int sampleRate, float smoothing) {
        if (sampleRate <= 0) {
            sampleRate = defaultSampleRate;
        }
        int sampleRateUs = 1000000 / sampleRate;
        if (smoothing >= 0) {
            this.smoothing = smoothing;
        }
        boolean accelRegistered = sensorManager.registerListener(this, accelerometer, sampleRateUs);
        boolean magRegistered = sensorManager.registerListener(this, magnetometer, sampleRateUs);
        // On failure the manager and both sensors are fetched anew and registered again, and the
        // second results are not checked.
        if (!accelRegistered || !magRegistered) {
            LogSender.logMessage("Sensors resume failed, accelerometer:" + accelRegistered + "magnetometer:" + magRegistered);
            sensorManager = ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(this, accelerometer, sampleRateUs);
            sensorManager.registerListener(this, magnetometer, sampleRateUs);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Only magnetometer accuracy is recorded, both in its field and in slot 6.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magAccuracy = accuracy;
            orientationValues[6] = accuracy;
            if (listener != null) {
                listener.onMagAccuracy(accuracy);
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_LIGHT) {
            handleLight(sensorEvent);
            return;
        } else {
            // Passing -1 as the rotation makes processSensorEvent ask the display for its current
            // rotation.
            processSensorEvent(sensorEvent.accuracy, sensorEvent.sensor.getType(), sensorEvent.timestamp, sensorEvent.values, -1);
        }
    }

    public int[] getOrientationValues() {
        // A copy, so callers cannot alter the stored angles.
        return this.orientationValues.clone();
    }

    public int[] processSensorEvent(int accuracy, int sensorType, long timestamp, float[] sensorValues, int rotation) {
        sampleCount++;
        if (windowStartNs == 0) {
            windowStartNs = timestamp;
        }
        // Timestamps are nanoseconds; each window lasts at least 500 ms, and its count is doubled
        // into a per-second rate, so 60 events give 120.
        float deltaTimeMs = (timestamp - windowStartNs) / 1000000f;
        if (deltaTimeMs >= 500) {
            sampleRate = 2 * sampleCount;
            windowStartNs = timestamp;
            sampleCount = 0;
        }
        // At 120 events per second and smoothing 1 this averages 20 vectors; the floor of 1 covers
        // the first window, while the rate is still 0.
        int averageValueCount = (int) (sampleRate / 6 * smoothing);
        if (averageValueCount < 1) {
            averageValueCount = 1;
        }
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // lowPass writes into smoothedAccel in place, so the history keeps a copy of each value.
            smoothedAccel = lowPass(sensorValues.clone(), smoothedAccel);
            accelHistory.add(smoothedAccel.clone());
            // Only one entry is dropped per event, so when the count shrinks the history shortens
            // gradually.
            if (accelHistory.size() > averageValueCount) {
                accelHistory.remove(0);
            }
            accelValues = average(accelHistory);
        }
        if (sensorType == Sensor.TYPE_MAGNETIC_FIELD) {
            smoothedMag = lowPass(sensorValues.clone(), smoothedMag);
            magHistory.add(smoothedMag.clone());
            if (magHistory.size() > averageValueCount) {
                magHistory.remove(0);
            }
            magValues = average(magHistory);
        }
        if ((accelValues != null) && (magValues != null)) {
            float[] identityMatrix = new float[9];
            float[] matrix = new float[9];
            boolean success = SensorManager.getRotationMatrix(matrix, identityMatrix, accelValues, magValues);
            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(matrix, orientation);
                int tiltRoll = 0;
                if (rotation == -1) {
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    rotation = display.getRotation();
                }
                float[] remappedR = new float[9];
                // ROTATION_0 keeps the axes, while any other rotation swaps them as for landscape.
                if (rotation == Surface.ROTATION_0) {
                    SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, remappedR);
                } else {
                    SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedR);
                }
                float[] portraitOrientation = new float[3];
                SensorManager.getOrientation(remappedR, portraitOrientation);
                azimuth = (int) ((portraitOrientation[0] * 180) / Math.PI);
                roll = (int) ((portraitOrientation[2] * 180) / Math.PI);
                pitch = (int) ((portraitOrientation[1] * 180) / Math.PI);
                // In ROTATION_0 the Y/-X remap only measures inclination; above 45 degrees the
                // unremapped angles supply heading and tilt-roll.
                if (rotation == Surface.ROTATION_0) {
                    SensorManager.remapCoordinateSystem(matrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedR);
                    SensorManager.getOrientation(remappedR, portraitOrientation);
                    inclination = (int) ((portraitOrientation[1] * 360) / (2 * Math.PI));
                    if (inclination > 45) {
                        tiltRoll = (int) ((orientation[2] * 180) / Math.PI) - 90;
                        heading = (int) ((orientation[0] * 180) / Math.PI);
                    } else {
                        tiltRoll = (int) ((portraitOrientation[2] * 180) / Math.PI) - 90;
                        heading = (int) ((portraitOrientation[0] * 180) / Math.PI);
                    }
                    // Together these cases subtract 90 modulo 360, leaving heading from 0 to 359:
                    // 120 becomes 30, -30 becomes 240, and 45 becomes 315.
                    if ((90 <= heading) && (heading <= 180)) {
                        heading = heading - 90;
                    } else if (heading < 0) {
                        heading = heading + 270;
                    } else if ((heading >= 0) && (heading < 90)) {
                        heading = heading + 270;
                    }
                } else {
                    inclination = -(int) ((orientation[1] * 180) / Math.PI);
                    if (inclination > 45) {
                        heading = (int) ((-portraitOrientation[0] * 360) / (2 * Math.PI)) - 180;
                        tiltRoll = (int) ((portraitOrientation[2] * 180) / Math.PI) - 90;
                    } else {
                        heading = (int) ((-orientation[0] * 360) / (2 * Math.PI));
                        tiltRoll = -90 - (int) ((orientation[2] * 180) / Math.PI);
                    }
                    // These cases give 90 minus heading modulo 360: 30 becomes 60, 120 becomes
                    // 330, -100 becomes 190, and -300, reachable only above 45 degrees, becomes
                    // 30.
                    if ((heading > 0) && (heading <= 90)) {
                        heading = 90 - heading;
                    } else if (heading >= 90) {
                        heading = 360 - (heading - 90);

                    } else if ((inclination > 45) && (heading <= -270)) {
                        heading = Math.abs(heading) - 270;
                    } else if (heading <= 0) {
                        heading = Math.abs(heading) + 90;
                    }
                }
                orientationValues[0] = (azimuth);
                orientationValues[1] = (roll);
                orientationValues[2] = (pitch);
                orientationValues[3] = (heading);
                orientationValues[4] = (tiltRoll);
                orientationValues[5] = (inclination);

                sampleTick++;

                // Integer division sets the pace: with 20 averaged vectors the listener hears
                // every 11th computed orientation, and with 1 it hears every one.
                if (sampleTick > (averageValueCount / 2)) {
                    if (listener != null) {
                        listener.onAngles(heading, tiltRoll, inclination);
                        // The listener receives the internal array itself, not a copy.
                        listener.onOrientation(orientationValues);
                    }
                    sampleTick = 0;
                }
            }
        }
        // Returns the internal array even when this event produced no new angles.
        return orientationValues;
    }

}
