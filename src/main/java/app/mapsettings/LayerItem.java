/*
 * One row of the map settings list, plus the tile overlay it may own. addOverlay adds a z-index 10
 * overlay built from tileConfig only if none is held, and removeOverlay clears it, so repeated
 * calls never stack overlays.
 */
package app.mapsettings;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.lanmelia.androidapp.map.ConfigTileProvider;

public class LayerItem {
    public String layerId ;
    public String title;
    public int type ;
    public long key ;
    public boolean checked = false;
    /**
     * -1 marks a row with no Google map type.
     */
    public int mapType = -1;
    public TileConfig tileConfig = null;
    public TileOverlay overlay = null;
    public void addOverlay(final GoogleMap map) {
        if(overlay == null){
            final TileOverlayOptions options = new TileOverlayOptions();
            options.zIndex(10f);
            final ConfigTileProvider tileProvider = new ConfigTileProvider(tileConfig);
            options.tileProvider(tileProvider);
            overlay = map.addTileOverlay(options);
        }
    }
    public void removeOverlay() {
        if (overlay != null) {
            overlay.remove();
            overlay = null;
        }
    }
}
