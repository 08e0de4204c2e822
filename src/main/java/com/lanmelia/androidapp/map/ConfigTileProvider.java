package com.lanmelia.androidapp.map;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import app.mapsettings.CustomTileCache;
import app.mapsettings.TemplateTileProvider;
import app.mapsettings.TileConfig;

import java.util.ArrayList;

/**
 * Tiles of one tile configuration: from the tile cache on disk, else downloaded from the
 * configuration's URL template and saved to the cache. Zoom levels under the configuration's
 * minZoom have no tiles.
 */
public class ConfigTileProvider implements TileProvider {

    private final TileConfig config;
    private final TemplateTileProvider urls;

    /**
     * Fetches one tile into the cache in the background and then reports to its listener on the
     * UI thread, whether the fetch succeeded or not.
     */
    public class MapEvent extends AsyncTask<Void, Void, Void> {
        public int x, y;
        private final int zoom;
        private final MapEventListener listener;

        MapEvent(int x, int y, int zoom, MapEventListener listener) {
            this.x = x;
            this.y = y;
            this.zoom = zoom;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // getTile saves a downloaded tile to the cache, so nothing is kept here; a failed
            // fetch still reports.
            getTile(x, y, zoom);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            listener.onEvent(this);
        }
    }

    public ConfigTileProvider(TileConfig config) {
        this.config = config;
        this.urls = new TemplateTileProvider(config);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // NO_TILE means there is nothing here, so the map does not ask again, unlike null.
        if (zoom < config.minZoom)
            return NO_TILE;

        Tile tile = CustomTileCache.loadTile(config.layerId, x, y, zoom, config.tileX, config.tileY);
        if (tile != null)
            return tile;

        // null (no tile now) lets the map ask again later
        tile = urls.getTile(x, y, zoom);
        if (tile != null)
            CustomTileCache.saveTile(config.layerId, x, y, zoom, tile);
        return tile;
    }

    /**
     * Unstarted tasks for the tiles not yet cached under cacheKey that cover the bounding box of
     * the points, on each zoom level from minZoom to maxZoom.
     */
    public ArrayList collectTiles(ArrayList points, int minZoom, int maxZoom, String cacheKey, MapEventListener listener) {
        ArrayList tasks = new ArrayList();
        // The bounds start inverted so the first point sets all four edges. With no points west
        // stays above east and no tasks are made.
        double north = -90, south = 90, west = 180, east = -180;
        for (Object p : points) {
            LatLng point = (LatLng) p;
            north = Math.max(north, point.latitude);
            south = Math.min(south, point.latitude);
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
        }

        // Levels under the configuration's minZoom are skipped because getTile has nothing for
        // them. Each level up roughly quadruples the tiles of the box.
        for (int zoom = Math.max(minZoom, config.minZoom); zoom <= maxZoom; zoom++) {
            for (int x = tileX(west, zoom); x <= tileX(east, zoom); x++) {
                // Rows count from the north, so north gives the smaller y.
                for (int y = tileY(north, zoom); y <= tileY(south, zoom); y++) {
                    if (CustomTileCache.getTileFile(cacheKey, x, y, zoom) == null)
                        tasks.add(new MapEvent(x, y, zoom, listener));
                }
            }
        }
        return tasks;
    }

    // tile column and row of a position in the web mercator tile grid of the zoom level
    private static int tileX(double longitude, int zoom) {
        // Example: longitude 0 at zoom 1 gives floor(180 / 360 * 2) = 1, the eastern column.
        return (int) Math.floor((longitude + 180) / 360 * (1 << zoom));
    }

    private static int tileY(double latitude, int zoom) {
        double lat = Math.toRadians(latitude);
        // Example: latitude 0 gives log(tan 0 + 1 / cos 0) = 0, so y = 2^zoom / 2, the middle row.
        return (int) Math.floor((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * (1 << zoom));
    }
}
