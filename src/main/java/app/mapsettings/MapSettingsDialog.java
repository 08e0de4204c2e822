/*
 * Shows a list of map layers and applies the user's choices to the map. init must run before the
 * dialog is shown: it builds rows for the two Google base types, the tile configs and the display
 * toggles, restores the base layer saved per username (falling back to hybrid), and re-adds the
 * overlays kept in the static activeLayers. A row click updates checked flags, then onItemToggled
 * applies the change through activateBase, activateCustom, toggleOverlay or a display toggle. Base
 * changes are saved and announced by a local MAP_LAYER_CHANGED broadcast. Overlays outlive a
 * dialog instance until clearOverlays removes them.
 */
package app.mapsettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.TileOverlay;
import com.androidmapsextensions.TileOverlayOptions;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.map.ConfigTileProvider;
import com.lanmelia.androidapp.map.MapHandler;
import com.lanmelia.androidapp.mapdrawtools.MapDrawingManager;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;

public class MapSettingsDialog extends DialogFragment {

    private MapHandler mapController = null;
    private GoogleMap map = null;
    /**
     * TileConfig elements handed in by init.
     */
    private ArrayList tileConfigs = null;
    /**
     * LayerItem rows; null until init runs, which onCreateDialog uses to tell an instance
     * recreated without init.
     */
    private ArrayList items = null;
    private Activity activity = null;
    private LayerAdapter adapter = null;
    /**
     * The base layer last activated, Google or custom.
     */
    private LayerItem selectedItem = null;
    /**
     * Overlay items now on the map, shared by all instances; created by the first init.
     */
    private static ArrayList activeLayers;
    private MapDrawingManager drawTools = null;
    /** Static like activeLayers, so a new instance removes the custom base an older one added. */
    private static TileOverlay tileOverlay = null;

    /**
     * Type codes for LayerItem.type; compared with int fields, so == unboxes and compares values.
     */
    public static final Integer typeBase = 1;
    public static final Integer typeToggle = 2;
    public static final Integer typeOverlay = 3;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (items == null) {
            // Recreated by the system when the screen restarts, so init never ran: it closes, and
            // the new screen's own dialog opens from the settings button.
            setShowsDialog(false);
            dismiss();
            return null;
        }
        // The close button needs no action because every click is applied at once.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setView(createListView(items));
        builder.setPositiveButton(R.string.dialog_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // Runs after the adapter is attached but before the dialog is shown, so the first drawing
        // already shows the live map state.
        syncCheckStates();

        Dialog dlg = builder.create();
        Window w = dlg.getWindow();
        if (w != null) {
            w.setGravity(Gravity.TOP | Gravity.LEFT);
        }
        return dlg;
    }

    /**
     * The map type comes from substrings of layerId: ids containing google_hybrid get hybrid,
     * google_normal gets normal, and every other id keeps -1, which init uses to send it to
     * activateCustom.
     */
    private LayerItem createItem(final String title, final String layerId, final int type, final long unique, final TileConfig config) {
        final LayerItem item = new LayerItem();
        item.title = title;
        item.layerId = layerId;
        item.type = type;
        item.key = unique;
        item.tileConfig = config;

        if (item.layerId.contains("google_hybrid")) {
            item.mapType = GoogleMap.MAP_TYPE_HYBRID;
        }
        if (item.layerId.contains("google_normal")) {
            item.mapType = GoogleMap.MAP_TYPE_NORMAL;
        }
        return item;
    }

    private void onItemToggled(LayerItem item) {
        if (item.type == typeBase) {
            // Google ids must match exactly; an id that only contains google_ does nothing.
            if (item.layerId.contains("google_")) {
                if (item.layerId.equals("google_hybrid")) {
                    activateBase(item);
                } else if (item.layerId.equals("google_normal")) {
                    activateBase(item);
                }
            } else if (item.layerId.contains("custom_")) {
                activateCustom(item);
            }
        } else if (item.type == typeToggle) {
            // Toggles flip the live state held by MapHandler or drawTools rather than copying
            // item.checked.
            if (item.layerId.equals("toggle_fill_colors")) {
                mapController.setPersistFigures(!MapHandler.isPersistFigures());
            } else if (item.layerId.equals("toggle_drawings")) {
                //toggle drawings display
                if (drawTools != null) {
                    drawTools.setDrawingsVisible(!drawTools.isDrawingsVisible());
                }
            } else if (item.layerId.equals("toggle_guide_points")) {
                mapController.setFiguresEnabled(!MapHandler.isFiguresEnabled());
            }
        } else if (item.type == typeOverlay) {
            toggleOverlay(item);
        }
    }

    /**
     * Matches by key rather than identity, because each init builds new LayerItem objects while
     * activeLayers keeps the ones that hold the map overlays. Needs activeLayers, so init must
     * have run.
     */
    private LayerItem findActive(LayerItem item) {
        for (final LayerItem existingLayer : (ArrayList<LayerItem>) activeLayers) {
            if (existingLayer.key == item.key) {
                return existingLayer;
            }
        }
        return null;
    }

    /**
     * Row order is the Google bases (keys 1 and 2), custom bases (100 + i), overlays (300 + i),
     * then toggles 200, 203 and, only with drawTools, 201. Index i is the position in tileConfigs,
     * so with three configs where the second is an overlay the keys are 1, 2, 100, 102, 301, 200,
     * 203.
     */
    private ArrayList buildItems() {
        final ArrayList result = new ArrayList(12);
        try {
            result.add(createItem("Google hybrid", "google_hybrid", typeBase, 1, null));
            result.add(createItem("Google normal", "google_normal", typeBase, 2, null));

            if (tileConfigs != null) {
                //add custom layer items
                for (int i = 0; i < tileConfigs.size(); i++) {
                    try {
                        final TileConfig conf = (TileConfig) tileConfigs.get(i);
                        LayerItem item = null;
                        // Any type other than overlay, including the empty default, becomes a base
                        // layer.
                        if (!conf.tileType.equals("overlay")) {
                            item = createItem(conf.displayName, "custom_" + i, typeBase, 100 + i, conf);
                        }
                        if (item != null) {
                            result.add(item);
                        }
                    } catch (Exception e) {
                        // A bad config is logged and skipped; the other rows are still built.
                        LogSender.logMessage("error:map layer settings item creation failed:" + e.toString());
                    }
                }
                //add overlay configs
                for (int i = 0; i < tileConfigs.size(); i++) {
                    try {
                        final TileConfig conf = (TileConfig) tileConfigs.get(i);
                        LayerItem item = null;
                        if (conf.tileType.equals("overlay")) {
                            item = createItem(conf.displayName, "overlaycustom_" + i, typeOverlay, 300 + i, conf);
                        }
                        if (item != null) {
                            result.add(item);
                        }
                    } catch (Exception e) {
                        LogSender.logMessage("error:map overlay settings item creation failed:" + e.toString());
                    }
                }
            }
            //add toggle items
            result.add(createItem(LanmeliaApp.appState.getLocalizedString("figureColors", false), "toggle_fill_colors", typeToggle, 200, null));
            result.add(createItem(LanmeliaApp.appState.getLocalizedString("guidePoints", false), "toggle_guide_points", typeToggle, 203, null));
            if (drawTools != null) {
                result.add(createItem(LanmeliaApp.appState.getLocalizedString("drawings", false), "toggle_drawings", typeToggle, 201, null));
            }

        } catch (Exception e) {
            // On an outer failure the rows added so far are returned.
            LogSender.logMessage("MapSettingsDialog getItems() crash:" + e.toString());
        }

        return result;
    }

    /**
     * Builds a new row with the same key (1 or 2) as the list row, so syncCheckStates still checks
     * the matching row. Map types other than hybrid or normal change nothing.
     */
    private void restoreDefault(int mapType) {
        LayerItem item = null;
        if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
            item = createItem("Google hybrid", "google_hybrid", typeBase, 1, null);
        }
        if (mapType == GoogleMap.MAP_TYPE_NORMAL) {
            item = createItem("Google normal", "google_normal", typeBase, 2, null);
        }
        if (item != null) {
            activateBase(item);
        }
    }

    /**
     * Decides from activeLayers, not item.checked: a row already active by key loses its overlay
     * and leaves the list, otherwise this row adds its overlay and is stored.
     */
    private void toggleOverlay(final LayerItem item) {
        final LayerItem activeLayer = findActive(item);
        if (activeLayer != null) {
            activeLayer.removeOverlay();
            activeLayers.remove(activeLayer);
        } else {
            item.addOverlay(map);
            activeLayers.add(item);
        }
    }

    /**
     * Reads a preferences file named after the current username; returns the empty default when
     * nothing was saved.
     */
    private String loadSavedLayerId() {
        final SharedPreferences prefs = activity.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "_mapSettings", Activity.MODE_PRIVATE);
        return prefs.getString("mapLayerLogicalId", "");
    }

    private void saveLayerId(final String id) {
        final SharedPreferences prefs = activity.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "_mapSettings", Activity.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString("mapLayerLogicalId", id);
        // commit writes synchronously, so the id is stored before the activate methods send their
        // broadcast.
        editor.commit();
    }

    /**
     * Replaces any earlier custom base overlay with one at z-index 1, below the z-index 10
     * overlays from LayerItem, over whatever Google map type is set. A missing config is logged
     * and changes nothing.
     */
    private void activateCustom(final LayerItem item) {
        final TileOverlayOptions options = new TileOverlayOptions();
        options.zIndex(1f);
        ConfigTileProvider tileProvider;

        final TileConfig conf = item.tileConfig;
        if (conf != null) {
            DebugLog.log("", "now activating MapTileConfig:" + conf.displayName);
            //enforce min zoom for this tile provider
            if (conf.minZoom > 0) {
                // The -1 default from TileConfig, or 0, clears zoom limits instead.
                map.setMinZoomPreference(conf.minZoom);
            } else {
                map.resetMinMaxZoomPreference();
            }
            if (this.tileOverlay != null) {
                this.tileOverlay.remove();
                this.tileOverlay = null;
            }

            tileProvider = new ConfigTileProvider(conf);
            options.tileProvider(tileProvider);
            this.tileOverlay = map.addTileOverlay(options);
        } else {
            LogSender.logMessage("ERROR:MapSettingsDialog handleItemSelectedChanged config is null!");
            return;
        }
        this.selectedItem = item;
        saveLayerId(item.layerId);

        final Intent intent = new Intent("com.lanmelia.androidapp.action.MAP_LAYER_CHANGED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    /**
     * Removing the custom overlay lets the Google type show again, and zoom limits a custom layer
     * set are dropped.
     */
    private void activateBase(final LayerItem selectedItem) {
        if (this.tileOverlay != null) {
            this.tileOverlay.remove();
            this.tileOverlay = null;
        }
        map.setMapType(selectedItem.mapType);//e.g. GoogleMap.MAP_TYPE_HYBRID
        map.resetMinMaxZoomPreference();
        this.selectedItem = selectedItem;
        saveLayerId(selectedItem.layerId);

        final Intent intent = new Intent("com.lanmelia.androidapp.action.MAP_LAYER_CHANGED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    private View createListView(final ArrayList items) {
        final ListView list = new ListView(activity);
        // Blocks focus on the row's CheckBox so taps arrive as row clicks.
        list.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
        final ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        list.setLayoutParams(params);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // adapter is assigned below; clicks can only come after setAdapter, so it is set
                // by then.
                final LayerItem item = (LayerItem) adapter.getItem(pos);

                // Base rows act as radio buttons: every other base row is unchecked and the
                // clicked one checked. Flags change before notifyDataSetChanged redraws them.
                if (item.type == typeBase) {
                    //uncheck other items
                    for (final LayerItem anItem : (ArrayList<LayerItem>) adapter.items) {
                        if (anItem.key != item.key && anItem.type == typeBase) {
                            anItem.checked = false;
                        }
                    }
                    if (item.layerId.contains("custom_")) {
                        // Custom base layers also call AppUtils.showStartupMessage.
                        AppUtils.showStartupMessage();
                    }
                    //check clicked item
                    item.checked = true;
                } else if (item.type == typeToggle) {
                    //toggle clicked item
                    item.checked = !item.checked;
                } else if (item.type == typeOverlay) {
                    item.checked = !item.checked;
                }
                onItemToggled(item);
                adapter.notifyDataSetChanged();
            }
        });
        adapter = new LayerAdapter();
        adapter.setData(items, activity);
        list.setAdapter(adapter);
        return list;
    }

    public void init(MapHandler mapController, final ArrayList tileConfigs, final MapDrawingManager drawTools, final Activity activity) {
        if (activeLayers == null) {
            activeLayers = new ArrayList();
        }
        map = mapController.getMap();
        this.drawTools = drawTools;
        this.mapController = mapController;
        this.tileConfigs = tileConfigs;
        this.activity = activity;

        final String layerId = loadSavedLayerId();

        // Rows are rebuilt on every init, so their checked flags start false until syncCheckStates
        // sets them.
        items = buildItems();
        //activate previously active base map on init
        try {
            // Only base rows are restored. A saved id that matches no row, such as a removed
            // config, leaves selectedItem null, and hybrid is used.
            if (!layerId.isEmpty()) {
                for (final LayerItem item : (ArrayList<LayerItem>) items) {
                    if (item.type == typeBase && item.layerId.equals(layerId)) {
                        // Google rows carry a non-negative map type; custom rows keep -1.
                        if (item.mapType >= 0) {
                            activateBase(item);
                        } else if (item.layerId.contains("custom_")) {
                            activateCustom(item);
                        }
                    }
                }
            }
            if (selectedItem == null) {
                restoreDefault(GoogleMap.MAP_TYPE_HYBRID);
            }

            // addOverlay skips rows that still hold an overlay, so only overlays removed by
            // clearOverlays are put back.
            if (activeLayers != null) {
                for (final LayerItem activeItem : (ArrayList<LayerItem>) activeLayers) {
                    activeItem.addOverlay(map);
                }
            }
        } catch (Exception e) {
            LogSender.logMessage("restoring old map layer failed:" + e.toString());
        }
    }

    /**
     * Base rows are only ever set true, relying on new rows starting false. Overlay rows mirror
     * activeLayers, and toggle rows read the live state but keep their flag when figures or
     * drawTools are absent.
     */
    private void syncCheckStates() {
        for (final LayerItem item : (ArrayList<LayerItem>) items) {
            if (selectedItem != null && selectedItem.key == item.key) {
                item.checked = true;
            }
            if (item.type == typeOverlay) {
                LayerItem active = findActive(item);
                if (active != null) {
                    item.checked = true;
                } else {
                    item.checked = false;
                }
            }
            if (item.layerId.equals("toggle_fill_colors")) {
                if (mapController.getFigures() != null) {
                    item.checked = MapHandler.isPersistFigures();
                }
            }
            if (item.layerId.equals("toggle_guide_points")) {
                if (mapController.getFigures() != null) {
                    item.checked = MapHandler.isFiguresEnabled();
                }
            }
            if (item.layerId.equals("toggle_drawings")) {
                if (drawTools != null) {
                    item.checked = drawTools.isDrawingsVisible();
                }
            }
        }
    }

    /**
     * Takes overlays off the map but leaves their rows in activeLayers, so the next init adds them
     * again. Also removes the static custom base overlay.
     */
    public void clearOverlays() {
        if (activeLayers != null) {
            for (final LayerItem activeItem : (ArrayList<LayerItem>) activeLayers) {
                activeItem.removeOverlay();
            }
        }
        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
    }
    public LayerItem getSelectedItem() {
        return selectedItem;
    }
}
