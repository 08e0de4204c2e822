// Stand-in for the Maps SDK's com.google.android.gms.maps.StreetViewPanorama (Google Play
// services is not served here): the public face of a panorama over its remote delegate.
package com.google.android.gms.maps;

import maps.delegate.StreetViewPanoramaDelegate;

public final class StreetViewPanorama {
    final StreetViewPanoramaDelegate delegate;

    StreetViewPanorama(StreetViewPanoramaDelegate delegate) {
        this.delegate = delegate;
    }
}
