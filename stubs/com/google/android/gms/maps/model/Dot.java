// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Dot (Google Play services is
// not served here): a dot of a polyline's stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(0);
    }
}
