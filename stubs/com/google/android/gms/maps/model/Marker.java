// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Marker (Google Play services is
// not served here; the app's markers are com.androidmapsextensions'): the public face of a
// marker over its remote delegate.
package com.google.android.gms.maps.model;

public final class Marker {
    public final mapsbase.Marker delegate;

    public Marker(mapsbase.Marker delegate) {
        this.delegate = delegate;
    }
}
