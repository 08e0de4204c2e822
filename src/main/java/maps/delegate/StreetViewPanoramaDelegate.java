/*
 * Declares control of one street view panorama: gesture and street-name toggles with matching
 * getters, camera animation and reads, and positioning by panorama id or LatLng with an optional
 * radius and source. It also converts between orientations and points in both directions and
 * registers listeners. StreetViewPanoramaProxy implements it over a binder, and a
 * StreetViewReadyCallback receives an instance when the panorama is ready.
 */
package maps.delegate;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.google.android.gms.maps.model.StreetViewPanoramaOrientation;
import com.google.android.gms.maps.model.StreetViewSource;

import dynamic.ActivityCallbacks;

public interface StreetViewPanoramaDelegate extends IInterface
{
    /**
     * The setters are named enable..., while the getters are named is...Enabled; for example,
     * enableZoom pairs with isZoomGesturesEnabled.
     */
    void enablePanning(final boolean p0) throws RemoteException;
    
    void enableZoom(final boolean p0) throws RemoteException;
    
    void enableUserNavigation(final boolean p0) throws RemoteException;
    
    void enableStreetNames(final boolean p0) throws RemoteException;
    
    boolean isPanningGesturesEnabled() throws RemoteException;
    
    boolean isZoomGesturesEnabled() throws RemoteException;
    
    boolean isUserNavigationEnabled() throws RemoteException;
    
    boolean isStreetNamesEnabled() throws RemoteException;
    
    /**
     * The long is passed through unchanged; the proxy writes it right after the camera.
     */
    void animateTo(final StreetViewPanoramaCamera p0, final long p1) throws RemoteException;
    
    StreetViewPanoramaCamera getPanoramaCamera() throws RemoteException;
    
    void setPanoramaId(final String p0) throws RemoteException;
    
    void setPosition(final LatLng p0) throws RemoteException;
    
    /**
     * There are four setPosition forms: LatLng alone, with an int radius, with a StreetViewSource,
     * or with both. Each form maps to its own transaction code in the proxy.
     */
    void setPositionWithRadius(final LatLng p0, final int p1) throws RemoteException;
    
    void setPositionWithSource(final LatLng p0, final StreetViewSource p1) throws RemoteException;
    
    void setPositionWithRadiusAndSource(final LatLng p0, final int p1, final StreetViewSource p2) throws RemoteException;
    
    StreetViewPanoramaLocation getStreetViewPanoramaLocation() throws RemoteException;
    
    void setOnStreetViewPanoramaCameraChangeListener(final OnStreetViewPanoramaCameraChangeListener p0) throws RemoteException;
    
    void setOnStreetViewPanoramaClickListener(final OnStreetViewPanoramaClickListener p0) throws RemoteException;
    
    void setOnStreetViewPanoramaLongClickListener(final OnStreetViewPanoramaLongClickListener p0) throws RemoteException;
    
    /**
     * Points travel as ActivityCallbacks wrappers, as they do in Projection.
     */
    ActivityCallbacks orientationToPoint(final StreetViewPanoramaOrientation p0) throws RemoteException;
    
    StreetViewPanoramaOrientation orientationFromPoint(final ActivityCallbacks p0) throws RemoteException;
    
    void setOnStreetViewPanoramaOrientationChangeListener(final StreetViewOrientationCallback p0) throws RemoteException;
}
