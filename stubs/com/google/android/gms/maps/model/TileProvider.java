// Stand-in for the Maps SDK's com.google.android.gms.maps.model.TileProvider (Google Play
// services is not served here): gives the tile image at tile x, y of a zoom level.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned where no tile exists, so the map does not ask again. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
