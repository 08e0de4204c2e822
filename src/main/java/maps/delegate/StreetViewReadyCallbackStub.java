/*
 * Receives the panorama-ready call from the remote side, turns the binder it carries into a
 * StreetViewPanoramaDelegate and passes that to the subclass's onStreetViewPanoramaReady.
 */
package maps.delegate;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import mapsbase.RemoteStub;

public abstract class StreetViewReadyCallbackStub extends RemoteStub implements StreetViewReadyCallback
{
    public StreetViewReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.IOnStreetViewPanoramaReadyCallback");
    }
    
    @Override
    protected final boolean dispatchTransaction(final int code, final Parcel parcel, final Parcel reply, final int flags) {
        switch (code) {
            default: {
                // Any code other than 1 returns false and writes no reply.
                return false;
            }
            case 1: {
                final IBinder strongBinder = parcel.readStrongBinder();
                StreetViewPanoramaDelegate delegate;
                // A null binder is passed on as a null delegate rather than rejected, so
                // implementations of onStreetViewPanoramaReady must accept null.
                if (strongBinder == null) {
                    delegate = null;
                } else {
                    // Use the in-process delegate when available, otherwise wrap the binder in a proxy
                    final IInterface queryLocalInterface = strongBinder.queryLocalInterface("com.google.android.gms.maps.internal.IStreetViewPanoramaDelegate");
                    // If the local object found for the descriptor is not a
                    // StreetViewPanoramaDelegate, the instanceof check sends the binder down the
                    // proxy path.
                    delegate = queryLocalInterface instanceof StreetViewPanoramaDelegate ? (StreetViewPanoramaDelegate) queryLocalInterface : new StreetViewPanoramaProxy(strongBinder);
                }
                this.onStreetViewPanoramaReady(delegate);
                // The no-exception header is written only after the subclass method returns, so an
                // exception thrown there skips it.
                reply.writeNoException();
                return true;
            }
        }
    }
}
