// Stand-in for the Maps SDK's com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback
// (Google Play services is not served here): given the panorama once it is ready.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
