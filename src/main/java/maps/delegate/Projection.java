/*
 * Declares conversions between map coordinates and screen positions, with screen points passed as
 * ActivityCallbacks wrappers, plus the visible region; ProjectionProxy implements it over a
 * binder.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import dynamic.ActivityCallbacks;

public interface Projection extends IInterface
{
    LatLng fromScreenLocation(final ActivityCallbacks p0) throws RemoteException;
    
    ActivityCallbacks toScreenLocation(final LatLng p0) throws RemoteException;
    
    VisibleRegion getVisibleRegion() throws RemoteException;
}
