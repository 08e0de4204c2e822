/*
 * Receives CompassView's target status, 1 or 2, as set in updateHeading.
 */
package compass;

public abstract interface TargetListener {
	public abstract void onTargetStatus(int status);
}
