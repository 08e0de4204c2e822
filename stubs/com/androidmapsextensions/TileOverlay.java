// Stand-in for android-maps-extensions' com.androidmapsextensions.TileOverlay (not served here):
// a tile layer kept by the stand-in GoogleMap, which asks its provider for no tiles as it draws
// nothing.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.TileProvider;

public class TileOverlay {
    private final GoogleMap map;
    private final TileProvider tileProvider;

    TileOverlay(GoogleMap map, TileOverlayOptions options) {
        this.map = map;
        this.tileProvider = options.tileProvider;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public void remove() {
        map.tileOverlays.remove(this);
    }
}
