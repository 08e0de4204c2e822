package com.google.android.gms.maps;

import D0.n_2;

import com.google.android.gms.maps.model.Marker;

/**
 * Forwards remote info-window clicks to the listener, wrapping the raw marker in a Marker.
 */
final class z_2 extends n_2 {
    final GoogleMap.OnInfoWindowClickListener listener;

    z_2(GoogleMap googleMap, GoogleMap.OnInfoWindowClickListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void g(mapsbase.Marker marker) {
        listener.onInfoWindowClick(new Marker(marker));
    }
}
