// Stand-in for the Maps SDK's com.google.android.gms.maps.UiSettings (Google Play services is
// not served here): turns the map's controls and gestures on and off. The stand-in map has no
// controls and no gestures (touches reach it only as handed clicks), so these change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
