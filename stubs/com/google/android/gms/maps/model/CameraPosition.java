// Stand-in for the Maps SDK's com.google.android.gms.maps.model.CameraPosition (Google Play
// services is not served here): where the map camera looks and at which zoom level.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
