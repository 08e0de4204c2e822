/*
 * Implements StreetViewFragmentDelegate over a binder, turning each lifecycle call into a
 * transaction on the descriptor given to RemoteProxy. Every method has a fixed code that must
 * match the remote side. Only onCreateView and onSaveInstanceState read a reply; every other call
 * goes through transactOneway and reads nothing back. Arguments are written in parameter order,
 * and the remote side reads them in that same order.
 */
package maps.delegate;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.StreetViewPanoramaOptions;

import mapsbase.ParcelHelper;
import mapsbase.RemoteProxy;
import dynamic.ActivityCallbacks;

public final class StreetViewFragmentProxy extends RemoteProxy implements StreetViewFragmentDelegate
{
    /**
     * Package-private constructor, so instances are created only inside this package.
     */
    StreetViewFragmentProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaFragmentDelegate");
    }
    
    @Override
    public final ActivityCallbacks onCreateView(final ActivityCallbacks wrappedInflater, final ActivityCallbacks wrappedContainer, final Bundle bundle) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeStrongInterface(obtainParcel, wrappedInflater);
        ParcelHelper.writeStrongInterface(obtainParcel, wrappedContainer);
        ParcelHelper.writeParcelable(obtainParcel, bundle);
        // The inflater, container and bundle go out in that order under code 4; the reply's strong
        // binder becomes the returned wrapper.
        final Parcel transact = this.transact(4, obtainParcel);
        final ActivityCallbacks asInterface = ActivityCallbacks.Stub.asInterface(transact.readStrongBinder());
        transact.recycle();
        return asInterface;
    }
    
    @Override
    public final void onDestroy() throws RemoteException {
        // onDestroy uses code 8 and onDestroyView uses code 7, so the codes do not follow
        // lifecycle order; take them from the remote table when adding calls.
        this.transactOneway(8, this.obtainParcel());
    }
    
    @Override
    public final void onDestroyView() throws RemoteException {
        this.transactOneway(7, this.obtainParcel());
    }
    
    @Override
    public final void onInflate(final Bundle bundle) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, bundle);
        this.transactOneway(3, obtainParcel);
    }
    
    @Override
    public final void onLowMemory() throws RemoteException {
        this.transactOneway(9, this.obtainParcel());
    }
    
    @Override
    public final void onResume() throws RemoteException {
        this.transactOneway(5, this.obtainParcel());
    }
    
    @Override
    public final void onSaveInstanceState(final Bundle bundle) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, bundle);
        // The current bundle is sent under code 10, and the reply starts with a flag int; saved
        // state follows only when that flag is nonzero.
        final Parcel transact = this.transact(10, obtainParcel);
        if (transact.readInt() != 0) {
            // The caller's own Bundle is refilled in place from the reply, so the saved state
            // appears in the object passed in, not in a return value.
            bundle.readFromParcel(transact);
        }
        transact.recycle();
    }
    
    @Override
    public final void getStreetViewPanoramaAsync(final StreetViewReadyCallback streetViewReadyCallback) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeStrongInterface(obtainParcel, streetViewReadyCallback);
        // The callback is written as a strong binder under code 12, so the remote side can call it
        // back later.
        this.transactOneway(12, obtainParcel);
    }
    
    @Override
    public final void onStart() throws RemoteException {
        this.transactOneway(13, this.obtainParcel());
    }
    
    @Override
    public final void onStop() throws RemoteException {
        this.transactOneway(14, this.obtainParcel());
    }
    
    @Override
    public final void initialize(final ActivityCallbacks wrappedActivity, final StreetViewPanoramaOptions streetViewPanoramaOptions, final Bundle bundle) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        // The activity wrapper, options and bundle are written in that order under code 2.
        ParcelHelper.writeStrongInterface(obtainParcel, wrappedActivity);
        ParcelHelper.writeParcelable(obtainParcel, streetViewPanoramaOptions);
        ParcelHelper.writeParcelable(obtainParcel, bundle);
        this.transactOneway(2, obtainParcel);
    }
    
    @Override
    public final void onPause() throws RemoteException {
        this.transactOneway(6, this.obtainParcel());
    }
}
