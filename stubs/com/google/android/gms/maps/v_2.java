// Stand-in for the Maps SDK's ready callback of a street view fragment (com.google.android.gms.
// maps, named v_2 by its caller w_2): receives the panorama delegate over the binder and gives
// the app's callback the panorama over it.
package com.google.android.gms.maps;

import maps.delegate.StreetViewPanoramaDelegate;
import maps.delegate.StreetViewReadyCallbackStub;

final class v_2 extends StreetViewReadyCallbackStub {
    private final OnStreetViewPanoramaReadyCallback callback;

    v_2(w_2 fragmentDelegate, OnStreetViewPanoramaReadyCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStreetViewPanoramaReady(StreetViewPanoramaDelegate delegate) {
        callback.onStreetViewPanoramaReady(new StreetViewPanorama(delegate));
    }
}
