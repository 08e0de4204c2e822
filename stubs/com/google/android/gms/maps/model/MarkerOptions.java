// Stand-in for the Maps SDK's com.google.android.gms.maps.model.MarkerOptions (Google Play services is
// not served here): only a parameter type of maps.delegate.MapDelegate, which nothing calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
}
