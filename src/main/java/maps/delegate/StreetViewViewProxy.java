/*
 * Implements StreetViewViewDelegate over a binder, with one fixed transaction code per method on
 * the descriptor given to RemoteProxy. onSaveInstanceState and getView use transact and read the
 * reply; the other calls go through transactOneway. The codes differ from
 * StreetViewFragmentProxy's for the same lifecycle names, so they must not be copied between the
 * two; for example, onDestroy is 4 here and 8 there.
 */
package maps.delegate;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import mapsbase.ParcelHelper;
import mapsbase.RemoteProxy;
import dynamic.ActivityCallbacks;

public final class StreetViewViewProxy extends RemoteProxy implements StreetViewViewDelegate
{
    StreetViewViewProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaViewDelegate");
    }
    
    @Override
    public final void onDestroy() throws RemoteException {
        this.transactOneway(4, this.obtainParcel());
    }
    
    @Override
    public final void onDestroyView() throws RemoteException {
        this.transactOneway(5, this.obtainParcel());
    }
    
    @Override
    public final void onInflate(final Bundle bundle) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, bundle);
        // The bundle is the only argument and is sent under code 2.
        this.transactOneway(2, obtainParcel);
    }
    
    @Override
    public final void onLowMemory() throws RemoteException {
        this.transactOneway(6, this.obtainParcel());
    }
    
    @Override
    public final void onResume() throws RemoteException {
        this.transactOneway(3, this.obtainParcel());
    }
    
    @Override
    public final void onSaveInstanceState(final Bundle bundle) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, bundle);
        // Code 7 replies with a flag int. When the flag is nonzero, the caller's bundle is
        // refilled in place from the rest of the reply; when it is zero, the bundle is left as it
        // was.
        final Parcel transact = this.transact(7, obtainParcel);
        if (transact.readInt() != 0) {
            bundle.readFromParcel(transact);
        }
        transact.recycle();
    }
    
    @Override
    public final ActivityCallbacks getView() throws RemoteException {
        // No arguments are sent; the reply carries a strong binder that becomes the returned
        // wrapper.
        final Parcel transact = this.transact(8, this.obtainParcel());
        final ActivityCallbacks asInterface = ActivityCallbacks.Stub.asInterface(transact.readStrongBinder());
        transact.recycle();
        return asInterface;
    }
    
    @Override
    public final void getStreetViewPanoramaAsync(final StreetViewReadyCallback streetViewReadyCallback) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeStrongInterface(obtainParcel, streetViewReadyCallback);
        // The callback is sent as a strong binder under code 9, so the remote side can call it
        // back.
        this.transactOneway(9, obtainParcel);
    }
    
    @Override
    public final void onStart() throws RemoteException {
        // onStart and onStop use codes 10 and 11.
        this.transactOneway(10, this.obtainParcel());
    }
    
    @Override
    public final void onStop() throws RemoteException {
        this.transactOneway(11, this.obtainParcel());
    }
}
