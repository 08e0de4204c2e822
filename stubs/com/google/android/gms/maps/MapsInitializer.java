// Stand-in for the Maps SDK's com.google.android.gms.maps.MapsInitializer (Google Play services
// is not served here): readies the map renderer and reports it; the stand-in's is LATEST.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LATEST, LEGACY }

    private MapsInitializer() {
    }

    /** Readies the map; the stand-in map has nothing to ready. */
    public static void initialize(Context context) {
    }

    public static void initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        callback.onMapsSdkInitialized(Renderer.LATEST);
    }
}
