package com.google.android.gms.maps;

import D0.F_2;

import com.google.android.gms.maps.model.Marker;

/**
 * Forwards remote marker drag events to the listener, wrapping each raw marker in a Marker.
 */
final class y_2 extends F_2 {
    final GoogleMap.OnMarkerDragListener listener;

    y_2(GoogleMap googleMap, GoogleMap.OnMarkerDragListener listener) {
        super();
        this.listener = listener;
    }

    /**
     * X maps to drag end, g to drag, and n1 to drag start.
     */
    @Override
    public final void X(mapsbase.Marker marker) {
        listener.onMarkerDragEnd(new Marker(marker));
    }

    @Override
    public final void g(mapsbase.Marker marker) {
        listener.onMarkerDrag(new Marker(marker));
    }

    @Override
    public final void n1(mapsbase.Marker marker) {
        listener.onMarkerDragStart(new Marker(marker));
    }
}
