/*
 * Declares a map's UI toggles, each a boolean sent over a binder: zoom controls, compass,
 * my-location button, map toolbar, indoor level picker, and the scroll, zoom, tilt and rotate
 * gestures. Most setters have a matching is...Enabled getter. MapDelegate.getUiSettings returns
 * the instance, and every method declares RemoteException.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

public interface UiSettingsDelegate extends IInterface
{
    void setZoomControlsEnabled(final boolean p0) throws RemoteException;
    
    void setCompassEnabled(final boolean p0) throws RemoteException;
    
    boolean isCompassEnabled() throws RemoteException;
    
    boolean isMyLocationButtonEnabled() throws RemoteException;
    
    void setMyLocationButtonEnabled(final boolean p0) throws RemoteException;
    
    void setScrollGesturesEnabled(final boolean p0) throws RemoteException;
    
    /**
     * This is a separate flag from setScrollGesturesEnabled and has its own getter,
     * isScrollGesturesEnabledDuringRotateOrZoom.
     */
    void setScrollGesturesEnabledDuringRotateOrZoom(final boolean p0) throws RemoteException;
    
    void setZoomGesturesEnabled(final boolean p0) throws RemoteException;
    
    void setTiltGesturesEnabled(final boolean p0) throws RemoteException;
    
    void setRotateGesturesEnabled(final boolean p0) throws RemoteException;
    
    boolean isScrollGesturesEnabled() throws RemoteException;
    
    boolean isScrollGesturesEnabledDuringRotateOrZoom() throws RemoteException;
    
    boolean isZoomGesturesEnabled() throws RemoteException;
    
    boolean isTiltGesturesEnabled() throws RemoteException;
    
    boolean isRotateGesturesEnabled() throws RemoteException;
    
    /**
     * Unlike the single-gesture setters, setAllGesturesEnabled has no matching getter in this
     * interface.
     */
    void setAllGesturesEnabled(final boolean p0) throws RemoteException;
    
    boolean isZoomControlsEnabled() throws RemoteException;
    
    boolean isMapToolbarEnabled() throws RemoteException;
    
    void setMapToolbarEnabled(final boolean p0) throws RemoteException;
    
    /**
     * setIndoorLevelPickerEnabled also has no getter here.
     */
    void setIndoorLevelPickerEnabled(final boolean p0) throws RemoteException;
}
