// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Dash (Google Play services is
// not served here): a dash of a polyline's stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public Dash(float length) {
        super(length);
    }
}
