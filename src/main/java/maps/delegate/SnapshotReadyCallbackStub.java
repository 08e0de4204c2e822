/*
 * Receives snapshot callbacks from the remote side and routes them to the abstract onSnapshotReady
 * methods that a subclass supplies.
 */
package maps.delegate;

import android.graphics.Bitmap;
import android.os.Parcel;

import mapsbase.ParcelHelper;
import mapsbase.RemoteStub;
import dynamic.ActivityCallbacks;

public abstract class SnapshotReadyCallbackStub extends RemoteStub implements SnapshotReadyCallback
{
    public SnapshotReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.ISnapshotReadyCallback");
    }
    
    @Override
    protected final boolean dispatchTransaction(final int code, final Parcel parcel, final Parcel reply, final int flags) {
        switch (code) {
            // Unknown codes return false without writing anything to reply, leaving them to
            // whoever called dispatchTransaction.
            default: {
                return false;
            }
            case 1: {
                this.onSnapshotReady(ParcelHelper.readParcelable(parcel, Bitmap.CREATOR));
                // break leaves the switch and falls through to the shared success reply below.
                break;
            }
            case 2: {
                this.onSnapshotReadyWrapper(ActivityCallbacks.Stub.asInterface(parcel.readStrongBinder()));
                break;
            }
        }
        // Reached only for codes 1 and 2, after the subclass method has returned.
        reply.writeNoException();
        return true;
    }
    
}
