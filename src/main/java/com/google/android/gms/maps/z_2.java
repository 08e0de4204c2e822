package com.google.android.gms.maps;

import A0.E_2;
import D0.n_2;
import E0.e_2;

/**
 * Forwards remote info-window clicks to the listener, wrapping the raw marker in e_2.
 */
final class z_2 extends n_2 {
    final GoogleMap.OnInfoWindowClickListener b;

    z_2(GoogleMap googleMap, GoogleMap.OnInfoWindowClickListener listener) {
        super();
        this.b = listener;
    }

    @Override
    public final void g(E_2 marker) {
        b.onInfoWindowClick(new e_2(marker));
    }
}
