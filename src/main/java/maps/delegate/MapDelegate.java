/*
 * Declares the binder-backed controls for one map: camera moves, adding shapes and overlays, map
 * type and layer toggles, zoom limits, padding, style, snapshots and registration of event
 * listeners. Results that need further calls come back as other interfaces from this package, such
 * as UiSettingsDelegate from getUiSettings and Projection from getProjection, so a caller reaches
 * most map state by starting here. Every method declares RemoteException, so each call can fail
 * when the other side is gone and callers must handle it. Each listener setter takes a single
 * listener, and the interface itself keeps no state.
 */
package maps.delegate;

import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import mapsbase.Circle;
import mapsbase.GroundOverlay;
import mapsbase.IndoorBuilding;
import mapsbase.Marker;
import mapsbase.Polygon;
import mapsbase.Polyline;
import mapsbase.TileOverlay;
import dynamic.ActivityCallbacks;

public interface MapDelegate extends IInterface
{
    CameraPosition getCameraPosition() throws RemoteException;
    
    /**
     * Of the three camera methods, only this one also takes an int and a CancelableCallback
     * alongside the ActivityCallbacks argument; moveCamera and animateCameraUpdate take the
     * ActivityCallbacks alone.
     */
    void animateCamera(final ActivityCallbacks activityCallbacks, final int n, final CancelableCallback cancelableCallback) throws RemoteException;
    
    void moveCamera(final ActivityCallbacks activityCallbacks) throws RemoteException;
    
    void animateCameraUpdate(final ActivityCallbacks activityCallbacks) throws RemoteException;
    
    void stopAnimation() throws RemoteException;
    
    /**
     * Each add method takes an options object from the model package and returns the mapsbase
     * handle type that matches it, for example Polyline for PolylineOptions and Circle for
     * CircleOptions.
     */
    Polyline addPolyline(final PolylineOptions polylineOptions) throws RemoteException;
    
    Polygon addPolygon(final PolygonOptions polygonOptions) throws RemoteException;
    
    Marker addMarker(final MarkerOptions markerOptions) throws RemoteException;
    
    GroundOverlay addGroundOverlay(final GroundOverlayOptions groundOverlayOptions) throws RemoteException;
    
    TileOverlay addTileOverlay(final TileOverlayOptions tileOverlayOptions) throws RemoteException;
    
    Circle addCircle(final CircleOptions circleOptions) throws RemoteException;
    
    void clear() throws RemoteException;
    
    int getMapType() throws RemoteException;
    
    void setMapType(final int p0) throws RemoteException;
    
    boolean isTrafficEnabled() throws RemoteException;
    
    void setTrafficEnabled(final boolean p0) throws RemoteException;
    
    boolean isIndoorEnabled() throws RemoteException;
    
    /**
     * Unlike setTrafficEnabled, setMyLocationEnabled and setBuildingsEnabled, this setter returns
     * a boolean, so callers get a result back from it.
     */
    boolean setIndoorEnabled(final boolean p0) throws RemoteException;
    
    boolean isMyLocationEnabled() throws RemoteException;
    
    void setMyLocationEnabled(final boolean p0) throws RemoteException;
    
    Location getMyLocation() throws RemoteException;
    
    /**
     * The location source is passed as an ActivationListener, whose activate and deactivate
     * methods form its whole contract.
     */
    void setLocationSource(final ActivationListener p0) throws RemoteException;
    
    /**
     * UI settings and the projection come back as separate delegates rather than being exposed
     * here; Projection converts between LatLng and screen points carried as ActivityCallbacks
     * wrappers.
     */
    UiSettingsDelegate getUiSettings() throws RemoteException;
    
    Projection getProjection() throws RemoteException;
    
    void setOnCameraChangeListener(final OnCameraChangeListener p0) throws RemoteException;
    
    void setOnMapLoadedCallback(final OnMapLoadedCallback p0) throws RemoteException;
    
    void setOnMapClickListener(final OnMapClickListener p0) throws RemoteException;
    
    void setOnMapLongClickListener(final OnMapLongClickListener p0) throws RemoteException;
    
    void setOnMarkerClickListener(final OnMarkerClickListener p0) throws RemoteException;
    
    void setOnMarkerDragListener(final OnMarkerDragListener p0) throws RemoteException;
    
    void setOnInfoWindowClickListener(final OnInfoWindowClickListener p0) throws RemoteException;
    
    void setOnInfoWindowLongClickListener(final OnInfoWindowLongClickListener p0) throws RemoteException;
    
    void setOnInfoWindowCloseListener(final OnInfoWindowCloseListener p0) throws RemoteException;
    
    /**
     * The info window adapter travels as an ActivityCallbacks plus a CancelableCallback, not as a
     * dedicated listener type like the setters around it.
     */
    void setInfoWindowAdapter(final ActivityCallbacks activityCallbacks, final CancelableCallback cancelableCallback) throws RemoteException;
    
    /**
     * The zoom range is read as floats, the same type that setMinZoomPreference and
     * setMaxZoomPreference take.
     */
    float getMinZoomLevel() throws RemoteException;
    
    float getMaxZoomLevel() throws RemoteException;
    
    void resetMinMaxZoomPreference() throws RemoteException;
    
    void setMinZoomPreference(final float p0) throws RemoteException;
    
    void setMaxZoomPreference(final float p0) throws RemoteException;
    
    void setLatLngBoundsForCameraTarget(final LatLngBounds p0) throws RemoteException;
    
    void setOnCameraMoveStartedListener(final OnCameraMoveStartedListener p0) throws RemoteException;
    
    void setOnCameraMoveListener(final OnCameraMoveListener p0) throws RemoteException;
    
    void setOnCameraMoveCanceledListener(final OnCameraMoveCanceledListener p0) throws RemoteException;
    
    void setOnCameraIdleListener(final OnCameraIdleListener p0) throws RemoteException;
    
    /**
     * The four padding ints carry no meaningful names, so callers must keep the parameter order p0
     * to p3 exactly as the implementation expects.
     */
    void setPadding(final int p0, final int p1, final int p2, final int p3) throws RemoteException;
    
    boolean isBuildingsEnabled() throws RemoteException;
    
    void setBuildingsEnabled(final boolean p0) throws RemoteException;
    
    /**
     * Returns a boolean, unlike setMapId below, which returns nothing.
     */
    boolean setMapStyle(final MapStyleOptions p0) throws RemoteException;
    
    void setOnMyLocationChangeListener(final OnMyLocationChangeListener p0) throws RemoteException;
    
    void setOnMyLocationButtonClickListener(final OnMyLocationButtonClickListener p0) throws RemoteException;
    
    void setOnMyLocationClickListener(final OnMyLocationClickListener p0) throws RemoteException;
    
    /**
     * The SnapshotReadyCallback passed here has two delivery methods, one taking a Bitmap and one
     * taking an ActivityCallbacks wrapper; the second argument is a separate ActivityCallbacks.
     */
    void snapshot(final SnapshotReadyCallback p0, final ActivityCallbacks activityCallbacks) throws RemoteException;
    
    void setOnPoiClickListener(final OnPoiClickListener p0) throws RemoteException;
    
    IndoorBuilding getFocusedBuilding() throws RemoteException;
    
    void setOnGroundOverlayClickListener(final OnGroundOverlayClickListener p0) throws RemoteException;
    
    void setOnCircleClickListener(final OnCircleClickListener p0) throws RemoteException;
    
    void setOnIndoorStateChangeListener(final OnIndoorStateChangeListener p0) throws RemoteException;
    
    void setOnTileOverlayClickListener(final OnTileOverlayClickListener p0) throws RemoteException;
    
    void setOnPolylineClickListener(final OnPolylineClickListener p0) throws RemoteException;
    
    void setOnPolygonClickListener(final OnPolygonClickListener p0) throws RemoteException;
    
    void setMapId(final String p0) throws RemoteException;
}
