// Stand-in for android-maps-extensions' com.androidmapsextensions.TileOverlayOptions (not served
// here): what a new tile layer gets. The z-index only changes the drawing, which the stand-in
// does not do, so it is accepted and dropped.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.TileProvider;

public class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileOverlayOptions zIndex(float zIndex) {
        return this;
    }
}
