// Stand-in for the Maps SDK's com.google.android.gms.maps.model.PatternItem (Google Play
// services is not served here): one piece of a polyline's stroke pattern (Dash, Dot or Gap).
package com.google.android.gms.maps.model;

public class PatternItem {
    /** Length of the piece in pixels (0 for a dot). */
    public final float length;

    PatternItem(float length) {
        this.length = length;
    }
}
