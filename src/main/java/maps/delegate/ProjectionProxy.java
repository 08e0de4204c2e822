/*
 * Implements Projection by turning each call into a binder transaction on the interface descriptor
 * given to RemoteProxy. Each method obtains a request parcel, writes its arguments, sends it under
 * a fixed code and reads the typed answer from the reply. It then recycles the reply before
 * returning.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import mapsbase.ParcelHelper;
import mapsbase.RemoteProxy;
import dynamic.ActivityCallbacks;

public final class ProjectionProxy extends RemoteProxy implements Projection {
    /**
     * Package-private, so only code in this package wraps a binder in this proxy.
     */
    ProjectionProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IProjectionDelegate");
    }
    
    @Override
    public final LatLng fromScreenLocation(final ActivityCallbacks wrappedPoint) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeStrongInterface(obtainParcel, wrappedPoint);
        // Code 1 must match the remote side's table; the reply carries the LatLng, read back with
        // LatLng.CREATOR.
        final Parcel transact = this.transact(1, obtainParcel);
        final LatLng latLng = ParcelHelper.readParcelable(transact, LatLng.CREATOR);
        transact.recycle();
        return latLng;
    }
    
    @Override
    public final ActivityCallbacks toScreenLocation(final LatLng latLng) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, latLng);
        final Parcel transact = this.transact(2, obtainParcel);
        // The reply holds a strong binder, which ActivityCallbacks.Stub.asInterface turns back
        // into the returned wrapper.
        final ActivityCallbacks asInterface = ActivityCallbacks.Stub.asInterface(transact.readStrongBinder());
        transact.recycle();
        return asInterface;
    }
    
    @Override
    public final VisibleRegion getVisibleRegion() throws RemoteException {
        // No arguments are written, so the request is empty. Recycling the reply after reading
        // returns it to Android's parcel pool.
        final Parcel transact = this.transact(3, this.obtainParcel());
        final VisibleRegion visibleRegion = ParcelHelper.readParcelable(transact, VisibleRegion.CREATOR);
        transact.recycle();
        return visibleRegion;
    }
}
