/*
 * Implements StreetViewPanoramaDelegate over a binder on the descriptor given to RemoteProxy.
 * Setters and listener registrations write their arguments into a request parcel and send it with
 * transactOneway, reading nothing back. Getters and the two orientation conversions use transact,
 * read a typed reply and then recycle it. Every method has its own fixed code, and the codes do
 * not follow declaration order, so they must be copied from the remote table rather than inferred
 * from neighbouring methods.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.google.android.gms.maps.model.StreetViewSource;

import mapsbase.ParcelHelper;
import mapsbase.RemoteProxy;
import dynamic.ActivityCallbacks;

public final class StreetViewPanoramaProxy extends RemoteProxy implements StreetViewPanoramaDelegate
{
    /**
     * Package-private; StreetViewReadyCallbackStub builds one when the binder it receives has no
     * local StreetViewPanoramaDelegate.
     */
    StreetViewPanoramaProxy(final IBinder binder) {
        super(binder, "com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
    }
    
    @Override
    public final void enablePanning(final boolean enabled) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        // The flag goes out through ParcelHelper.writeBoolean, which the getters mirror with
        // ParcelHelper.readBoolean on their replies.
        ParcelHelper.writeBoolean(obtainParcel, enabled);
        this.transactOneway(1, obtainParcel);
    }
    
    @Override
    public final void enableZoom(final boolean enabled) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeBoolean(obtainParcel, enabled);
        this.transactOneway(2, obtainParcel);
    }
    
    @Override
    public final void enableUserNavigation(final boolean enabled) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeBoolean(obtainParcel, enabled);
        // Codes 1 to 4 cover the four enable setters in declaration order: panning, zoom, user
        // navigation, street names.
        this.transactOneway(3, obtainParcel);
    }
    
    @Override
    public final void enableStreetNames(final boolean enabled) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeBoolean(obtainParcel, enabled);
        this.transactOneway(4, obtainParcel);
    }
    
    @Override
    public final boolean isPanningGesturesEnabled() throws RemoteException {
        // The getter codes do not mirror the setters: panning is read with code 7, zoom with 5,
        // street names with 6 and user navigation with 8.
        final Parcel transact = this.transact(7, this.obtainParcel());
        final boolean enabled = ParcelHelper.readBoolean(transact);
        // The value is read before recycle, because a recycled parcel goes back to Android's pool
        // and must not be read again.
        transact.recycle();
        return enabled;
    }
    
    @Override
    public final boolean isZoomGesturesEnabled() throws RemoteException {
        final Parcel transact = this.transact(5, this.obtainParcel());
        final boolean enabled = ParcelHelper.readBoolean(transact);
        transact.recycle();
        return enabled;
    }
    
    @Override
    public final boolean isUserNavigationEnabled() throws RemoteException {
        final Parcel transact = this.transact(8, this.obtainParcel());
        final boolean enabled = ParcelHelper.readBoolean(transact);
        transact.recycle();
        return enabled;
    }
    
    @Override
    public final boolean isStreetNamesEnabled() throws RemoteException {
        final Parcel transact = this.transact(6, this.obtainParcel());
        final boolean enabled = ParcelHelper.readBoolean(transact);
        transact.recycle();
        return enabled;
    }
    
    @Override
    public final void animateTo(final StreetViewPanoramaCamera streetViewPanoramaCamera, final long duration) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, streetViewPanoramaCamera);
        // The duration follows the camera in the same order the remote side reads them; swapping
        // the two writes would make both values misread.
        obtainParcel.writeLong(duration);
        this.transactOneway(9, obtainParcel);
    }
    
    @Override
    public final StreetViewPanoramaCamera getPanoramaCamera() throws RemoteException {
        // Sends an empty request under code 10 and parses the reply with
        // StreetViewPanoramaCamera.CREATOR.
        final Parcel transact = this.transact(10, this.obtainParcel());
        final StreetViewPanoramaCamera streetViewPanoramaCamera = ParcelHelper.readParcelable(transact, StreetViewPanoramaCamera.CREATOR);
        transact.recycle();
        return streetViewPanoramaCamera;
    }
    
    @Override
    public final void setPanoramaId(final String panoramaId) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        // The id is written with Parcel.writeString, which also accepts null.
        obtainParcel.writeString(panoramaId);
        this.transactOneway(11, obtainParcel);
    }
    
    @Override
    public final void setPosition(final LatLng latLng) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, latLng);
        this.transactOneway(12, obtainParcel);
    }
    
    @Override
    public final void setPositionWithRadius(final LatLng latLng, final int radius) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, latLng);
        // The radius follows the LatLng as a raw int; for example, setPositionWithRadius(p, 50)
        // sends p and then 50 under code 13.
        obtainParcel.writeInt(radius);
        this.transactOneway(13, obtainParcel);
    }
    
    @Override
    public final void setPositionWithSource(final LatLng latLng, final StreetViewSource streetViewSource) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, latLng);
        ParcelHelper.writeParcelable(obtainParcel, streetViewSource);
        // The source forms use codes 21 and 22, well apart from the 12 and 13 used by the forms
        // without a source.
        this.transactOneway(21, obtainParcel);
    }
    
    @Override
    public final void setPositionWithRadiusAndSource(final LatLng latLng, final int radius, final StreetViewSource streetViewSource) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, latLng);
        // The order is LatLng, radius, source; it differs from setPositionWithSource only by the
        // int in the middle.
        obtainParcel.writeInt(radius);
        ParcelHelper.writeParcelable(obtainParcel, streetViewSource);
        this.transactOneway(22, obtainParcel);
    }
    
    @Override
    public final StreetViewPanoramaLocation getStreetViewPanoramaLocation() throws RemoteException {
        // Code 14 reads the current location from the reply with
        // StreetViewPanoramaLocation.CREATOR.
        final Parcel transact = this.transact(14, this.obtainParcel());
        final StreetViewPanoramaLocation streetViewPanoramaLocation = ParcelHelper.readParcelable(transact, StreetViewPanoramaLocation.CREATOR);
        transact.recycle();
        return streetViewPanoramaLocation;
    }
    
    @Override
    public final ActivityCallbacks orientationToPoint(final StreetViewPanoramaOrientation streetViewPanoramaOrientation) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeParcelable(obtainParcel, streetViewPanoramaOrientation);
        // Orientation to point uses code 19, and the reverse, orientationFromPoint, uses code 18.
        final Parcel transact = this.transact(19, obtainParcel);
        final ActivityCallbacks asInterface = ActivityCallbacks.Stub.asInterface(transact.readStrongBinder());
        transact.recycle();
        return asInterface;
    }
    
    @Override
    public final StreetViewPanoramaOrientation orientationFromPoint(final ActivityCallbacks wrappedPoint) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeStrongInterface(obtainParcel, wrappedPoint);
        // The point goes out as a strong binder, and the answer comes back as a parcelable
        // orientation.
        final Parcel transact = this.transact(18, obtainParcel);
        final StreetViewPanoramaOrientation streetViewPanoramaOrientation = ParcelHelper.readParcelable(transact, StreetViewPanoramaOrientation.CREATOR);
        transact.recycle();
        return streetViewPanoramaOrientation;
    }
    
    @Override
    public final void setOnStreetViewPanoramaCameraChangeListener(final OnStreetViewPanoramaCameraChangeListener onStreetViewPanoramaCameraChangeListener) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        // Each listener is sent as a strong binder so the remote side can call it. Codes 15, 16,
        // 17 and 20 cover click, long click, camera change and orientation change.
        ParcelHelper.writeStrongInterface(obtainParcel, onStreetViewPanoramaCameraChangeListener);
        this.transactOneway(17, obtainParcel);
    }
    
    @Override
    public final void setOnStreetViewPanoramaClickListener(final OnStreetViewPanoramaClickListener onStreetViewPanoramaClickListener) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeStrongInterface(obtainParcel, onStreetViewPanoramaClickListener);
        this.transactOneway(15, obtainParcel);
    }
    
    @Override
    public final void setOnStreetViewPanoramaLongClickListener(final OnStreetViewPanoramaLongClickListener onStreetViewPanoramaLongClickListener) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeStrongInterface(obtainParcel, onStreetViewPanoramaLongClickListener);
        this.transactOneway(16, obtainParcel);
    }
    
    @Override
    public final void setOnStreetViewPanoramaOrientationChangeListener(final StreetViewOrientationCallback streetViewOrientationCallback) throws RemoteException {
        final Parcel obtainParcel = this.obtainParcel();
        ParcelHelper.writeStrongInterface(obtainParcel, streetViewOrientationCallback);
        this.transactOneway(20, obtainParcel);
    }
}
