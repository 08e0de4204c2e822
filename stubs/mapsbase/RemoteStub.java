// Stand-in for Play services' binder stub base (com.google.android.gms.internal.maps, imported
// here as mapsbase): the receiving side of a remote interface. A call is checked for the
// interface token and then handed to dispatchTransaction; the binder's own codes (above
// LAST_CALL_TRANSACTION) go to Binder.
package mapsbase;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class RemoteStub extends Binder implements IInterface {
    protected RemoteStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        return dispatchTransaction(code, data, reply, flags);
    }

    /** Reads the call's arguments and writes its reply; false for a code it does not know. */
    protected abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);
}
