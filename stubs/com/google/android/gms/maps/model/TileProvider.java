// Stand-in for the Maps SDK's com.google.android.gms.maps.model.TileProvider (Google Play
// services is not served here): gives the tile image at tile x, y of a zoom level.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile getTile(int x, int y, int zoom);
}
