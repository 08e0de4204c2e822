// Stand-in for the Maps SDK's com.google.android.gms.maps.model.UrlTileProvider (Google Play
// services is not served here): downloads each tile from the URL that getTileUrl names.
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
    private final int width;
    private final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** The URL of the tile, or null when there is none. */
    public abstract URL getTileUrl(int x, int y, int zoom);

    /** The downloaded tile, or null when there is no URL or the download fails. */
    @Override
    public Tile getTile(int x, int y, int zoom) {
        URL url = getTileUrl(x, y, zoom);
        if (url == null) {
            // A null URL gives null here; the Maps SDK returns NO_TILE.
            return null;
        }
        try (InputStream in = url.openStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return new Tile(width, height, bytes.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }
}
