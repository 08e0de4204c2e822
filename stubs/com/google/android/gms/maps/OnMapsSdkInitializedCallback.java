// Stand-in for the Maps SDK's com.google.android.gms.maps.OnMapsSdkInitializedCallback (Google
// Play services is not served here): told which renderer the map uses.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
