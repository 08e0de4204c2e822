/*
 * Callbacks through which OrientationSensor delivers angles, value arrays and magnetometer
 * accuracy.
 */
package compass;

public abstract interface OrientationListener {
	public abstract void onOrientation(int[] values);

	public abstract void onAngles(int heading, int tiltRoll, int inclination);

	public abstract void onMagAccuracy(int accuracy);
}
