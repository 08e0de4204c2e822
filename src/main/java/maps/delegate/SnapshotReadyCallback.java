/*
 * Callback with two delivery forms for a finished snapshot: a Bitmap or an ActivityCallbacks
 * wrapper.
 */
package maps.delegate;

import android.graphics.Bitmap;
import android.os.IInterface;

import dynamic.ActivityCallbacks;

public interface SnapshotReadyCallback extends IInterface
{
    void onSnapshotReady(final Bitmap p0);
    
    void onSnapshotReadyWrapper(final ActivityCallbacks p0);
}
