// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Gap (Google Play services is
// not served here): a gap of a polyline's stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public Gap(float length) {
        super(length);
    }
}
