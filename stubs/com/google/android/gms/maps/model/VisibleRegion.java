// Stand-in for the Maps SDK's com.google.android.gms.maps.model.VisibleRegion (Google Play
// services is not served here): the part of the earth that the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
