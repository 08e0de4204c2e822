/*
 * Lets the user pick map tile sources and preload their tiles for the current map group, with one
 * checkbox per tile configuration. onCreate fills the license text from the first configuration,
 * adds a checkbox per configuration with its TileConfig as tag, and calls updateUI. updateUI marks
 * a configuration as downloaded when a check-only run of downloadTiles finds zero tiles for it. It
 * enables the download button only while some configuration is incomplete and at least one box is
 * checked. The button runs downloadTiles for real, which hands the tiles to a TileDownloadManager;
 * onFinished clears that manager and refreshes the UI, and back cancels it.
 */
package com.lanmelia.androidapp.map;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mapsettings.TileConfig;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.dynamicui.ThemedButton;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;

import org.json.JSONException;

// Activity class for preloading map tiles
public class MapTileDownloadActivity extends Activity implements View.OnClickListener, TileDownloadManager.TileDownloadListener {

    private LinearLayout tileContainer = null;
    private ThemedButton downloadButton = null;
    private TextView progressText = null;
    /**
     * Non-null only while a real download runs: set by downloadTiles, cleared in onFinished and
     * cancelled on back.
     */
    private TileDownloadManager downloader = null;

    private TextView titleText = null;
    private TextView licenseText = null;

    /**
     * Walks the container's children and skips any that are not a CheckBox. Returns the tags of
     * the checked ones in on-screen order, and an empty list when nothing is checked.
     */
    private ArrayList<TileConfig> getSelectedTiles() {
        ArrayList<TileConfig> ret = new ArrayList<TileConfig>();

        for (int x = 0; x < tileContainer.getChildCount(); x++) {
            if (tileContainer.getChildAt(x) instanceof CheckBox) {
                CheckBox box = (CheckBox)tileContainer.getChildAt(x);
                if (box.isChecked()) {
                    TileConfig conf = (TileConfig) box.getTag();
                    ret.add(conf);
                }
            }
        }

        return ret;
    }

    // Is tile cache full for the tile provider
    private boolean isFullyDownloaded(TileConfig conf) {
        // use downloadTiles method in the "don't actually download" mode and check the amount of tiles
        ArrayList<TileConfig> tmp = new ArrayList<>();
        tmp.add(conf);

        // Zero also comes back when the map group is null or no tile configurations exist. In that
        // case every box reads as downloaded.
        if (downloadTiles(true, tmp) == 0) {
            return true;
        } else {
            return false;
        }
    }

    // Preload the tiles of selected tile server
    private int downloadTiles(boolean checkOnly, ArrayList<TileConfig> tileConfs) {
        // This log line is sent on every call, including the check-only runs that updateUI makes
        // once per checkbox.
        LogSender.logMessage("startDownload() for map tiles called (preload tiles)");

        ArrayList tiles = new ArrayList<>(48);

        // A manager is created even in check-only mode; only a real download keeps it as the
        // current downloader.
        TileDownloadManager manager = new TileDownloadManager();

        FigureGroup group  = LanmeliaApp.appState.getMapState();
        ArrayList<TileConfig> configs = LanmeliaApp.appState.mapTileConfigs;

        // Tiles are gathered per selected configuration per figure of the current group. With 2
        // configurations and 3 figures, collectTiles runs 6 times, and its results are appended
        // without merging.
        if (configs != null && configs.size() > 0 && group != null) {
            for (TileConfig conf: tileConfs) {
                // get a tile provider for the tile configuration
                ConfigTileProvider tileProv = new ConfigTileProvider(conf);

                for (MapFigure fig: group.getFigures()) {
                    ArrayList locations = fig.getVertices();
                    // Adds the figure centre to the bounding-box corners; getVertices returns a new
                    // list on every call.
                    locations.add(fig.center);

                    // zoom levels 13 to 18
                    tiles.addAll(tileProv.collectTiles(locations, 13, 18, conf.layerId, manager));
                }
            }
        }

        // Only a real run that found at least one tile replaces the downloader and shows it;
        // check-only runs just return the count.
        if (tiles.size() > 0 && !checkOnly) {

            LogSender.logMessage("user:" + LanmeliaApp.getLoginManager().getUsername() + " loading map tiles:" + tiles.size());
            downloader = manager;
            downloader.init(tiles, this, this);
            downloader.show();
        }

        return tiles.size();
    }

    private void updateUI() {

        // finish does not stop this method, hence the return right after logging.
        if (LanmeliaApp.appState.getMapState() == null) {
            // the parcel has been potentially deleted
            finish();
            LogSender.logMessage("MapTileDownloadActivity detected deleted parcel in updateUI()");
            return;
        }

        progressText.setText("");

        progressText.append(AppUtils.getLocalizedString(R.string.tiles_progress_info));

        progressText.append(" / "+LanmeliaApp.appState.getMapState().getGroupName());

        int amountFullyDownloaded = 0;

        for (int x = 0; x < tileContainer.getChildCount(); x++) {
            if (tileContainer.getChildAt(x) instanceof CheckBox) {
                CheckBox box = (CheckBox)tileContainer.getChildAt(x);
                TileConfig conf = (TileConfig) box.getTag();
                String boxTxt = conf.displayName;

                if (isFullyDownloaded(conf)) {
                    boxTxt += " ("+AppUtils.getLocalizedString(R.string.tiles_checkbox_info_downloaded)+")";
                    amountFullyDownloaded++;
                }

                box.setText(boxTxt);
            }
        }

        // Example: with 3 configurations all downloaded, the button is disabled even with boxes
        // checked. With 2 downloaded and one box checked, it is enabled even if that box is an
        // already downloaded one; the download then collects no tiles and does nothing.
        if (amountFullyDownloaded != LanmeliaApp.appState.mapTileConfigs.size() && getSelectedTiles().size() != 0) {
            downloadButton.setEnabled(true);
            downloadButton.setBackground(false);
        } else {
            downloadButton.setEnabled(false);
            downloadButton.setBackgroundColor(Color.GRAY);
        }
    }

    @Override
    public void onFinished() {
        downloader = null;

        // update the UI after a short delay
        Handler han = new Handler();
        // The refresh is posted to run 750 ms later on the Handler's looper rather than
        // immediately.
        han.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, 750);
    }

    @Override
    public void onBackPressed() {
        // A running download is cancelled before the activity finishes.
        if (downloader != null) {
            downloader.cancel();
        }
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maptile_downloader_dialog);

        progressText = (TextView) findViewById(R.id.txt_progress);

        titleText = (TextView) findViewById(R.id.txt_maptiles_title);
        licenseText = (TextView) findViewById(R.id.txt_maptiles_license_link);

        // Title and license links come only from the first configuration. With no configurations,
        // both texts stay as the layout set them, and updateUI later disables the button because 0
        // of 0 are downloaded.
        if (LanmeliaApp.appState.mapTileConfigs.size() > 0) {
            titleText.setText(LanmeliaApp.appState.mapTileConfigs.get(0).licenseText);
            String licenseLinks = "";
            if (LanmeliaApp.appState.mapTileConfigs.get(0).licenseLinks != null) {
                for (int i = 0; i < LanmeliaApp.appState.mapTileConfigs.get(0).licenseLinks.length(); i++) {
                    try {
                        // A link that fails to parse is logged and skipped; the rest are still
                        // joined one per line.
                        licenseLinks += LanmeliaApp.appState.mapTileConfigs.get(0).licenseLinks.get(i).toString() + "\n";
                    } catch (JSONException exc) {
                        LogSender.logMessage("Map license data link parsing failed");
                    }
                }
            }
            licenseText.setText(licenseLinks);
        }

        // tileContainer, progressText and downloadButton must be assigned before the checkbox loop
        // and the final updateUI call, which both use them.
        tileContainer = (LinearLayout)findViewById(R.id.layout_tiles);

        downloadButton = findViewById(R.id.button_download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadTiles(false, getSelectedTiles());
            }
        });

        for (final TileConfig conf: LanmeliaApp.appState.mapTileConfigs ) {
            CheckBox box = new CheckBox(this);

            // Each checkbox is a third of the screen width.
            box.setWidth(AppUtils.getScreenSize().x / 3);

            box.setText(conf.displayName);
            box.setTag(conf);

            tileContainer.addView(box);

            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each checkbox click reruns updateUI, which re-checks every configuration and
                    // recomputes the button state.
                    updateUI();
                }
            });
        }

        updateUI();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The focus and camera keys are consumed by returning true, so they never reach the
        // default handling; other keys go to the superclass.
        switch (keyCode) {
            // consume the focus and camera keys
            case KeyEvent.KEYCODE_FOCUS:
                return true;
            case KeyEvent.KEYCODE_CAMERA:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
}
