// Stand-in for android-maps-extensions' com.androidmapsextensions.OnMapReadyCallback (not served
// here): told the map once it is ready.
package com.androidmapsextensions;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
