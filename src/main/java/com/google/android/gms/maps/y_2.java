package com.google.android.gms.maps;

import A0.E_2;
import D0.F_2;
import E0.e_2;

/**
 * Forwards remote marker drag events to the listener, wrapping each raw marker in e_2.
 */
final class y_2 extends F_2 {
    final GoogleMap.OnMarkerDragListener b;

    y_2(GoogleMap googleMap, GoogleMap.OnMarkerDragListener listener) {
        super();
        this.b = listener;
    }

    /**
     * X maps to drag end, g to drag, and n1 to drag start.
     */
    @Override
    public final void X(E_2 marker) {
        b.onMarkerDragEnd(new e_2(marker));
    }

    @Override
    public final void g(E_2 marker) {
        b.onMarkerDrag(new e_2(marker));
    }

    @Override
    public final void n1(E_2 marker) {
        b.onMarkerDragStart(new e_2(marker));
    }
}
