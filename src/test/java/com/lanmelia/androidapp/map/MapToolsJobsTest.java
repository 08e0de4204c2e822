/*
 * Robolectric tests of the main screen's map tools against TestServer: layer choice and tile
 * caching, notes pinned as markers, location services reconnecting, parcel tile download, drawing
 * with upload and deletion, drawings synced from the server, and trail recording. Most tests open
 * the main screen through openMainScreen, which grants location permissions and logs in before
 * building MainActivity. They then act on its GoogleMap and read results from the map, dialogs,
 * files under the app's files folder and the SendQueueStorage preferences. Background work is
 * waited on with TestServer.await, and posted main-thread work is run by idling the main looper,
 * sometimes for a set time so delayed tasks fire. The fix helper feeds GPS positions through the
 * shadowed LocationManager.
 */
package com.lanmelia.androidapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import apiclient.ApiClient;

import app.dynamicui.InputsStore;
import app.mapsettings.CustomTileCache;
import app.mapsettings.LayerItem;
import app.mapsettings.MapSettingsDialog;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.TestServer;
import com.lanmelia.androidapp.mapdrawtools.Drawing;
import com.lanmelia.androidapp.mapdrawtools.DrawToolbar;
import com.lanmelia.androidapp.mapdrawtools.DrawingView;
import com.lanmelia.androidapp.parcelfetch.ParcelFetchActivity;
import com.lanmelia.androidapp.parcelfetch.ParcelItem;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Map layers and tile download, sketching and geometry sync, GPS trails. */
@RunWith(RobolectricTestRunner.class)
public class MapToolsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity mainScreen(String user, String password) throws Exception {
        return openMainScreen(user, password).get();
    }

    private ActivityController<MainActivity> openMainScreen(String user, String password) throws Exception {
        // Granting both location permissions up front keeps the screen from asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Logs in before the screen is built so the screen starts with the user's data.
        TestServer.login(app, user, password);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks the screen posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /**
     * Depth-first search: returns the view itself when it matches, otherwise the first match among
     * its children in order, or null.
     */
    private static <T> T find(View v, Class<T> type) {
        T t = type.isInstance(v) ? type.cast(v) : null;
        for (int i = 0; t == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            t = find(((ViewGroup) v).getChildAt(i), type);
        }
        return t;
    }

    /**
     * Every row whose title matches is clicked, so duplicate titles are each clicked; the looper
     * is idled once at the end.
     */
    private static void clickLayer(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((LayerItem) list.getItemAtPosition(i)).title.equals(title)) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void customLayerFromSettingsGivesCachedTilesAndTheLabel() throws Exception {
        MainActivity main = mainScreen("forester", "pine-2024");
        GoogleMap map = main.mapManager.getMap();
        // A user with no saved choice starts on the hybrid base layer.
        assertEquals("Google hybrid", text(main.findViewById(R.id.mapLayerLabel)));
        main.findViewById(R.id.map_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(6, list.getCount()); // hybrid, normal, the server's grid layer, colours, guide points, drawings

        clickLayer(list, "Stand-in grid");
        assertEquals("Stand-in grid", text(main.findViewById(R.id.mapLayerLabel)));
        // The choice is stored in the user's own mapSettings preferences under the id custom_0.
        assertEquals("custom_0", main.getSharedPreferences("forester_mapSettings", 0).getString("mapLayerLogicalId", ""));
        // Choosing the custom layer opens its licence dialog.
        Dialog licence = ShadowDialog.getLatestDialog();
        assertEquals("Tiles drawn by the measurement server stand-in.", text(licence.findViewById(R.id.textView1)).trim());
        assertEquals(1, map.getTileOverlays().size());
        // Tile 9278, 4624 at zoom 14 is fetched from the server, then found in the cache both as a
        // file and as a 256 by 256 tile.
        assertNotNull(map.getTileOverlays().get(0).getTileProvider().getTile(9278, 4624, 14)); // from the server
        assertNotNull(CustomTileCache.getTileFile("grid", 9278, 4624, 14));
        assertNotNull(CustomTileCache.loadTile("grid", 9278, 4624, 14, 256, 256));

        clickLayer(list, "Google normal");
        clickLayer(list, "Stand-in grid"); // the licence shows once
        // Choosing the layer again opens no new dialog, so the latest dialog is still the first
        // licence.
        assertEquals(licence, ShadowDialog.getLatestDialog());
        clickLayer(list, "Google normal");
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
        // Back on a built-in layer the custom overlay is taken off the map, leaving the overlay
        // list empty.
        assertEquals(0, map.getTileOverlays().size());
        assertEquals("Google normal", text(main.findViewById(R.id.mapLayerLabel)));
    }

    @Test
    public void noteTakenWestOfGreenwichIsPinnedOnTheOpenMainScreenOnly() throws Exception {
        // A first screen is opened and destroyed so the test can check that a closed screen's map
        // receives nothing.
        ActivityController<MainActivity> closed = openMainScreen("visitor", "birch-2024");
        GoogleMap closedMap = closed.get().mapManager.getMap();
        closed.pause().stop().destroy();
        MainActivity main = mainScreen("visitor", "birch-2024");
        // Gives the open screen a position with a negative longitude, where the note should be
        // placed.
        TestServer.fix(main, 45.5, -73.6);
        // The note is added through InputsStore, not through the screen, so the open screen must
        // react to the store.
        InputsStore.addInput(AppUtils.buildNoteParams("", new JSONArray("[{\"path\":\"observation\"}]"), "0", "0", "0"),
                "observation", InputsStore.CATEGORY_NOTES);
        shadowOf(Looper.getMainLooper()).idle();
        LatLng west = new LatLng(45.5, -73.6);
        // Exactly one marker sits at the fix and carries the icon for sample type 8.
        assertEquals(1, main.mapManager.getMap().getMarkers().stream()
                .filter(m -> m.getPosition().equals(west) && m.getIcon().resourceId == AppUtils.getSampleTypeIcon(8)).count());
        assertTrue(closedMap.getMarkers().stream().noneMatch(m -> m.getPosition().equals(west)));
    }

    @Test
    public void locationServicesConnectAgainAfterAFailedConnection() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The location manager already has a fix before any service starts.
        fix(60.1701, 24.9401, 10); // the phone's last known fix
        // A one-element array lets the anonymous receiver count broadcasts.
        int[] sent = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0]++;
            }
        }, new IntentFilter("com.lanmelia.androidapp.action.LOCATION_CHANGED"));
        // The same failure and restart is run on each of the three location services.
        for (Class<? extends Service> type : Arrays.asList(LocProvider.class, LocProviderBackground.class, LocProviderTrails.class)) {
            ServiceController<? extends Service> service = Robolectric.buildService(type).create().startCommand(0, 1);
            ((ApiClient.ConnectionFailedListener) service.get()).onConnectionFailed(new ConnectionResult());
            int before = sent[0];
            // The second start must send exactly one LOCATION_CHANGED broadcast; the service's
            // name labels a failing assertion.
            service.startCommand(0, 2); // connects again and sends the last fix
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(type.getSimpleName(), before + 1, sent[0]);
            // Destroying each service before the next keeps their broadcasts apart.
            service.destroy();
        }
    }

    @Test
    public void tileButtonDownloadsTheParcelsTiles() throws Exception {
        MainActivity main = mainScreen("visitor", "birch-2024"); // forester's log stack mode loads no parcels
        main.findViewById(R.id.load_parcel_button).performClick();
        // The parcel picker is started for a result, which the test hands back by hand below.
        Intent fetch = shadowOf(main).getNextStartedActivityForResult().intent;
        ParcelFetchActivity parcels = Robolectric.buildActivity(ParcelFetchActivity.class, fetch).setup().get();
        ListView parcelList = parcels.findViewById(R.id.listView1);
        // Waits until the server's parcel list has loaded with demo-1 as its first entry.
        TestServer.await(() -> parcelList.getCount() > 0 && ((ParcelItem) parcelList.getItemAtPosition(0)).parcelId.equals("demo-1"));
        shadowOf(parcelList).performItemClick(0);
        TestServer.await(parcels::isFinishing);
        // Request code 100 with the picker's result, as if the picker had returned to the main
        // screen.
        shadowOf(main).callOnActivityResult(100, Activity.RESULT_OK, shadowOf(parcels).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // With a parcel chosen, the tile download button appears.
        assertEquals(View.VISIBLE, main.findViewById(R.id.mapTileLoadingButton).getVisibility());
        main.findViewById(R.id.mapTileLoadingButton).performClick();
        MapTileDownloadActivity tiles = Robolectric.buildActivity(MapTileDownloadActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Tiles drawn by the measurement server stand-in.", text(tiles.findViewById(R.id.txt_maptiles_title)));
        // Each tile layer is offered as a checkbox, the first being the server's grid layer.
        CheckBox box = (CheckBox) ((ViewGroup) tiles.findViewById(R.id.layout_tiles)).getChildAt(0);
        assertEquals("Stand-in grid", box.getText().toString());
        box.performClick();
        tiles.findViewById(R.id.button_download).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The download runs in the background behind a progress dialog that closes when it is
        // done.
        TestServer.await(() -> !progress.isShowing());
        // A further second lets delayed work mark the box as downloaded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(box.getText().toString().endsWith("(downloaded)"));
        // the demo parcel at 61.438 N, 23.881 E, at zoom 13 and 18
        assertNotNull(CustomTileCache.getTileFile("grid", 4639, 2312, 13));
        assertNotNull(CustomTileCache.getTileFile("grid", 148461, 73984, 18));
    }

    private static void touch(View v, int action, float x, float y) {
        // A single-pointer event at time 0, recycled after dispatch because obtain takes it from a
        // shared pool.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private File drawingFile(String id) {
        // Drawings are saved per user, one file per drawing id with the .drawing suffix.
        return new File(app.getFilesDir(), "drawtool_forester/" + id + ".drawing");
    }

    private JSONObject queued(String noteId) throws Exception {
        // Queued uploads are JSON strings keyed by note id, so queueing the same id again replaces
        // the entry.
        return new JSONObject(app.getSharedPreferences("SendQueueStorage", 0).getString(noteId, null));
    }

    @Test
    public void drawnPathIsSavedQueuedShownAndRemoved() throws Exception {
        MainActivity main = mainScreen("forester", "pine-2024");
        GoogleMap map = main.mapManager.getMap();
        main.findViewById(R.id.drawing_panel_button).performClick();
        DrawingView canvas = find(main.getWindow().getDecorView(), DrawingView.class);
        DrawToolbar toolbar = find(main.getWindow().getDecorView(), DrawToolbar.class);
        ViewGroup tools = (ViewGroup) toolbar.getChildAt(0); // draw, point by point, pan, undo
        // Undo with nothing drawn must neither fail nor leave anything behind.
        tools.getChildAt(3).performClick(); // undo with nothing drawn
        tools.getChildAt(0).performClick();
        touch(canvas, MotionEvent.ACTION_DOWN, 200, 300); // a single point: neither kept nor uploaded
        touch(canvas, MotionEvent.ACTION_UP, 200, 300);
        toolbar.getChildAt(2).performClick(); // the colour #00FFFF
        // A down, two moves and an up give three points: 50,50, 100,60 and 150,100.
        touch(canvas, MotionEvent.ACTION_DOWN, 50, 50);
        touch(canvas, MotionEvent.ACTION_MOVE, 100, 60);
        touch(canvas, MotionEvent.ACTION_MOVE, 150, 100);
        touch(canvas, MotionEvent.ACTION_UP, 150, 100);
        java.util.ArrayList<View> ok = new java.util.ArrayList<>();
        // Confirms the drawing with the dialog button that shows the platform's yes text.
        main.getWindow().getDecorView().findViewsWithText(ok, main.getString(android.R.string.yes), View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();

        String[] ids = new File(app.getFilesDir(), "drawtool_forester").list();
        // Only the three-point drawing is on disk, so the single tap left no file.
        assertEquals(1, ids.length);
        String id = ids[0].replace(".drawing", "");
        JSONArray saved = new JSONObject(new String(java.nio.file.Files.readAllBytes(drawingFile(id).toPath()))).getJSONArray("points");
        assertEquals(3, saved.length());
        assertEquals("#00FFFF", saved.getJSONObject(0).getString("color"));
        // One upload is queued, holding the same three points as the file.
        assertEquals(1, app.getSharedPreferences("SendQueueStorage", 0).getAll().size());
        assertEquals(3, new JSONArray(queued(id).getString("note")).getJSONObject(0).getJSONArray("drawing").length());

        // The API client's queue empties once the upload has gone through.
        TestServer.await(() -> LanmeliaApp.appState.apiClient.size() == 0); // uploaded
        // One more second lets the map draw the saved polyline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Polyline line = map.getPolylines().get(0);
        // The polyline carries its Drawing, whose id ties it to the file and the queue entry.
        assertEquals(id, ((Drawing) line.getData()).getId());
        map.clickPolyline(line);
        // Tapping the line asks for confirmation; accepting removes the line and the file and
        // queues the same note id again, marked as a delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonPositive).performClick();
        assertEquals(0, map.getPolylines().size());
        assertFalse(drawingFile(id).exists());
        assertTrue(queued(id).getString("note").contains("\"delete\":true"));
    }

    @Test
    public void geometrySyncBringsTheServersDrawingsInView() throws Exception {
        // a drawing of forester's that another phone uploaded
        String id = UUID.randomUUID().toString();
        String note = "[{\"drawing\":[{\"lat\":60.2051,\"long\":24.9052,\"color\":\"#FF00FF\"},{\"lat\":60.2055,\"long\":24.9061,\"color\":\"#FF00FF\"}]}]";
        HttpURLConnection c = (HttpURLConnection) new URL(TestServer.use(app) + "/trest/estima/upload/").openConnection();
        c.setDoOutput(true);
        // Posts the note to the upload path as forester, as another phone would, before this phone
        // logs in.
        c.getOutputStream().write(("username=forester&note_id=" + id + "&note=" + URLEncoder.encode(note, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());

        MainActivity main = mainScreen("forester", "pine-2024");
        GoogleMap map = main.mapManager.getMap();
        // Centres on the midpoint of the two points at zoom 16 so the drawing is in view for the
        // sync.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(60.2053, 24.9056), 16));
        // The synced drawing is written to disk, then drawn on the map.
        TestServer.await(() -> drawingFile(id).exists());
        TestServer.await(() -> map.getPolylines().size() == 1);
        assertEquals(id, ((Drawing) map.getPolylines().get(0).getData()).getId());
        // #FF00FF becomes the opaque map colour 0xFFFF00FF.
        assertEquals(0xFFFF00FF, map.getPolylines().get(0).getColor());
    }

    private static void fix(double lat, double lng, float accuracy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the providers' update interval
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        loc.setAccuracy(accuracy);
        // Stamped with the current elapsed time so the fix is fresh.
        loc.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        // Robolectric hands the fix to the location listeners registered with the manager.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordedTrailIsQueuedAsAWaypointsNote() throws Exception {
        MainActivity main = mainScreen("forester", "pine-2024");
        GoogleMap map = main.mapManager.getMap();
        // The main screen started the basic background provider; the test builds that service from
        // the started intent.
        ServiceController<LocProviderBackground> basic = Robolectric.buildService(LocProviderBackground.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        View record = main.findViewById(R.id.mapRecordTrailButton);
        fix(60.1701, 24.9401, 10);
        // Recording is enabled once a fix is known.
        assertTrue(record.isEnabled());
        record.performClick();
        basic.destroy(); // stopped by the app
        // Recording starts the trails provider, which must run in the foreground with a
        // notification.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocProviderTrails.class.getName(), started.getComponent().getClassName());
        ServiceController<LocProviderTrails> trails = Robolectric.buildService(LocProviderTrails.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(trails.get()).getLastForegroundNotification());

        // Counts lines already on the map so only new trail segments are compared.
        int lines = map.getPolylines().size();
        fix(60.1702, 24.9401, 10);
        fix(60.1703, 24.9401, 100); // less accurate than max_inaccuracy 75: skipped
        fix(60.1704, 24.9401, 10);
        // The two accurate fixes after recording starts add two segments, and the 100 m one adds
        // none.
        assertEquals(2, map.getPolylines().size() - lines);
        // Stopping the recording queues the trail as a note.
        record.performClick();
        JSONObject packet = null;
        // With one queued entry, the loop leaves packet holding it.
        for (Object v : app.getSharedPreferences("SendQueueStorage", 0).getAll().values()) {
            packet = new JSONObject((String) v);
        }
        trails.destroy();
        JSONArray points = new JSONArray(packet.getString("note")).getJSONObject(0).getJSONArray("waypoints");
        // Three waypoints, the last at 60.1704.
        assertEquals(3, points.length());
        assertEquals(60.1704, points.getJSONObject(2).getDouble("lat"), 1e-5);
        // The trail is also kept in preferences named from the user, the server address with every
        // slash turned into an underscore, and waypoints, under the note id.
        String stored = app.getSharedPreferences("forester_" + TestServer.use(app).replace('/', '_') + "waypoints", 0)
                .getString(packet.getString("note_id"), "");
        assertEquals(3, new JSONObject(stored).getJSONArray("waypoints").length());

        // the stored trail is drawn again, with its start and end markers, on the next main screen
        GoogleMap next = Robolectric.buildActivity(MainActivity.class).setup().get().mapManager.getMap();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, next.getPolylines().size());
        assertEquals(3, next.getPolylines().get(0).getPoints().size());
        // The start and end markers are titled fromDisk.
        assertEquals(2, next.getMarkers().stream().filter(m -> "fromDisk".equals(m.getTitle())).count());
    }

    @Test
    public void newSettingsDialogReplacesTheCustomBaseAnOlderOneAdded() throws Exception {
        MainActivity main = mainScreen("forester", "pine-2024");
        GoogleMap map = main.mapManager.getMap();
        main.findViewById(R.id.map_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        clickLayer(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "Stand-in grid");
        // One overlay for the chosen grid layer.
        assertEquals(1, map.getTileOverlays().size());

        MapSettingsDialog again = new MapSettingsDialog(); // restores the saved grid layer on the same map
        // Initialising a second dialog on the same map manager restores the saved layer without
        // adding a second overlay.
        again.init(main.mapManager, LanmeliaApp.appState.mapTileConfigs, null, main);
        assertEquals(1, map.getTileOverlays().size());
        again.show(main.getFragmentManager(), "again");
        shadowOf(Looper.getMainLooper()).idle();
        clickLayer(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class), "Google normal");
        // Choosing the normal layer in the new dialog removes the overlay the first dialog added.
        assertEquals(0, map.getTileOverlays().size());
    }

    @Test
    public void settingsOpenWhileTheScreenRestartsOpensAgainOnTheNewScreen() throws Exception {
        ActivityController<MainActivity> screen = openMainScreen("forester", "pine-2024");
        screen.get().findViewById(R.id.map_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        screen.recreate(); // e.g. the phone turned
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().findViewById(R.id.map_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After recreation, pressing settings on the new screen still shows a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
