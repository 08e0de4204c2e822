/*
 * Tracks ambient light as a moving average of the last three readings, each scaled to a percentage
 * of the sensor's maximum range. register attaches to the default light sensor at the fastest
 * rate, and unregister detaches it. snapshotAverage copies the current average into
 * previousAverage so a caller can compare it with a later value.
 */
package compass;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lanmelia.androidapp.DebugLog;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class LightSensor implements SensorEventListener {
	private SensorManager sensorManager = null;
	private Sensor lightSensor = null;
	private Queue readings = new LinkedList();

	/**
	 * -1 until the first usable event arrives.
	 */
	private Float average = (float) -1;
	private Context context;
	private Float previousAverage = average;

	public LightSensor(Context context) {
		this.context = context;
	}

	public Float getPreviousAverage() {
		return this.previousAverage;
	}

	public void snapshotAverage() {
		this.previousAverage = this.average;
	}

	public void register() {
		if (sensorManager == null) {
			sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		}
		if (lightSensor == null) {
			lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		}
		// A failed registration clears both references, so the next register call looks them up
		// again.
		if ((sensorManager != null) && (lightSensor != null)) {
			if (!sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_FASTEST)) {
				lightSensor = null;
				sensorManager = null;
			}
		}
	}

	public void unregister() {
		if ((sensorManager != null) && (lightSensor != null)) {
			sensorManager.unregisterListener(this, lightSensor);
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		DebugLog.log("LightSensor", "light accuracychanged:" + accuracy);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if ((event != null) && (event.values != null) && (event.values.length > 0)) {
			float max = event.sensor.getMaximumRange();
			float current = event.values[0];
			if (current > max)
				current = max;
			// Clamp, then scale: with a maximum of 10000, a reading of 2500 gives 25, and 12000 is
			// clamped to 100.
			current /= max;
			current = current * 100.0F;
			this.readings.add(Float.valueOf(current));
			// The queue holds at most three values, dropping the oldest first.
			if (this.readings.size() > 3) {
				this.readings.remove();
			}
			float rtotal = 0.0F;
			Iterator it = this.readings.iterator();
			while (it.hasNext()) {
				float r = ((Float) it.next()).floatValue();
				rtotal += r;
			}
			this.average = Float.valueOf(rtotal / this.readings.size());
		}
		// Logged for every event, including ones skipped by the check above.
		DebugLog.log("LightSensor", "light sensorvalues len:" + this.readings.size() + " avg current value:" + this.average);
	}
}
