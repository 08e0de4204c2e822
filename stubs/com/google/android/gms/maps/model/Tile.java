// Stand-in for the Maps SDK's com.google.android.gms.maps.model.Tile (Google Play services is
// not served here): one map tile image, its size in pixels and its encoded bytes.
package com.google.android.gms.maps.model;

public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
