/*
 * Connects the map's drawings to local storage, to the server and to a full-screen overlay for
 * drawing new ones. loadDrawings replaces the drawings on the map with the store's list, reapplies
 * the visibility flag and may ask the server for the visible area; a successful reply is saved to
 * the store and reloaded without another fetch. On the overlay, OK stores each canvas drawing and
 * queues it for upload, and both buttons close the overlay and schedule a reload. Loads and sync
 * requests run through Handler posts on the calling thread. map and the visibility flag are static
 * and shared by every instance.
 */
package com.lanmelia.androidapp.mapdrawtools;

import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.FullScreenAnimator;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.dynamicui.ThemedButton;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.ArrayList;
import java.util.Map;

/* The main class responsible for connecting standalone map drawing classes to others, like storing, loading, getting data from the server... */
public class MapDrawingManager {

    /**
     * Static: each new manager overwrites it, and getMap and all instances use the latest one.
     */
    private static GoogleMap map = null;
    private MainActivity activity = null;
    private RelativeLayout mapLayout = null;
    private FullScreenAnimator selection = null;
    private ThemedButton okButton = null;
    private ThemedButton cancelButton = null;
    private RelativeLayout drawingOverlay = null;
    private DrawingView canvas = null;
    private DrawToolbar controls = null;
    DrawingStorage store = null;
    private ArrayList<Drawing> drawings = null;
    private static boolean drawingsVisible = true; // has the user hidden the drawings?
    LatLngBounds lastSyncedBounds = null;            // what area was the geometry fetch lastly done
    /**
     * Kilometres. A non-forced sync is skipped while the view centre lies closer than syncRadius /
     * 2.2 to the last synced centre, about 4.5 km for 10. The value is also sent to the server.
     */
    static float syncRadius = 10;

    private void drawAllDrawings() {
        for (Drawing drawing : drawings) {
            drawing.addToMap(MapDrawingManager.map);
        }
    }

    /**
     * Needs openOverlay to have run first, since selection is created there.
     */
    private void closeOverlay() {
        selection.slideOutAll();
        drawingOverlay.setVisibility(View.GONE);
        canvas.clear();
        scheduleLoad(true, false, 0);
    }

    /* returns the (approximate) distance between the centers of two provided regions */
    public static float distanceKm(LatLngBounds region1, LatLngBounds region2) {
        if ((region1 == null) || (region2 == null))
            return 0;
        LatLng center1 = region1.getCenter();
        LatLng center2 = region2.getCenter();
        float[] dist = new float[2];
        // distanceBetween writes metres to dist[0] and the initial bearing to dist[1], so 4500 m
        // becomes 4.5 km.
        Location.distanceBetween(center1.latitude, center1.longitude, center2.latitude, center2.longitude, dist);
        return dist[0] / 1000.0f;
    }

    /* syncs geometries from the server for the visible map area, unless the area is close to the
    previously synced one (and the sync is not forced) or the upload queue is not empty */
    private void requestGeometrySync(boolean forced) {
        if (map == null) {
            LogSender.logMessage("error:geometrySyncFromServer map is null");
            return;
        }

        // The area is taken now, from what the camera shows, not when the request is sent 100 ms
        // later.
        LatLngBounds vr = map.getProjection().getVisibleRegion().latLngBounds;

        if ((lastSyncedBounds != null) && !forced) {
            float distance = distanceKm(vr, lastSyncedBounds);
            // Example: with syncRadius 10 the threshold is about 4.55 km, so a centre 3 km from
            // the last synced one is skipped and one 5 km away is synced.
            if (distance < (syncRadius / 2.2)) {
                DebugLog.log("GEOMSYNC", "Not syncing since distance to previous fetch center only:" + distance);
                return;
            }
        }
        // This check applies to forced syncs too: while the api client holds any queued packet, no
        // sync is sent.
        int queueCount = LanmeliaApp.appState.apiClient.size();
        if (queueCount > 0) {
            LogSender.logMessage("Not doing geometrySyncFromServer since queue count is:" + queueCount);
            return;
        }

        Runnable syncRequest = new GeometrySyncRequestRunnable(this, vr);
        Handler h = new Handler();
        // The request runs 100 ms later on this Handler's thread. lastSyncedBounds changes only
        // once a successful reply arrives.
        h.postDelayed(syncRequest, 100);
    }

    public static GoogleMap getMap() {
        return map;
    }

    /**
     * Takes every drawing with a matching id off the map but leaves it in the list. deleteDrawing
     * then schedules a reload that replaces the list.
     */
    private void removeDrawingById(String uuid) {
        if (drawings == null)
            return;
        for (Drawing drawing : drawings) {
            if (drawing.getId().equals(uuid)) {
                drawing.removeFromMap();
            }
        }
    }

    private void removeAllDrawings() {
        if (drawings != null) {
            for (Drawing drawing : drawings) {
                drawing.removeFromMap();
            }
            // With drawings null, setDrawingsVisible and removeDrawingById do nothing until the
            // next load assigns a list.
            drawings = null;
        }
    }

    final void loadDrawings(boolean doRedraw, boolean fetchFromServer, boolean forceFetch) {
        ArrayList<Drawing> newDrawings = store.loadDrawings(doRedraw);
        // A null list from the store leaves the old drawings on the map and also skips the sync.
        if (newDrawings != null) {
            removeAllDrawings();
            drawings = newDrawings;
            drawAllDrawings();
            setDrawingsVisible(drawingsVisible);    // hide if needed
            if (fetchFromServer)
                requestGeometrySync(forceFetch);
        }
    }

    private void saveDrawings() {
        // Must run before closeOverlay, which clears the canvas these drawings come from.
        ArrayList<Drawing> drawings = canvas.getDrawings();
        if (drawings == null)
            return;
        for (Drawing drawing : drawings) {
            // a drawing that is not kept (a single point) is not uploaded either
            if (DrawingStorage.saveDrawing(drawing) == null)
                continue;
            // Each kept drawing becomes an upload packet in the api client queue, and a non-empty
            // queue holds back geometry syncs.
            Map<String, Object> packet = drawing.toQueuePacket();
            LanmeliaApp.appState.apiClient.enqueue(packet);
            LogSender.logMessage("Drawing saved and added to queue, id:" + drawing.getId());
        }
    }

    public void deleteDrawing(String uuid) {
        // The id must be in the store, since the returned drawing is used at once. The drawing
        // leaves the map now, the list is reloaded after the current event, and a delete packet is
        // queued.
        Drawing drawing = store.deleteByUid(uuid);
        removeDrawingById(drawing.getId());
        scheduleLoad(true, false, 0);  // redraws
        Map<String, Object> packet = drawing.toDeletePacket();

        LanmeliaApp.appState.apiClient.enqueue(packet);
        LogSender.logMessage("Drawing delete, saved and added to queue, id:" + drawing.getId());
    }

    public boolean isDrawingsVisible() {
        return drawingsVisible;
    }

    public boolean isOverlayVisible() {
        return (drawingOverlay.getVisibility() == View.VISIBLE);
    }

    /**
     * fetchFromServer is always true here, so each scheduled load may start a sync, subject to the
     * distance and queue checks; forceLoad becomes doRedraw. The Handler binds to the calling
     * thread's looper, so the caller needs one, and load errors are only logged.
     */
    public void scheduleLoad(final boolean forceLoad, final boolean forceFetch, long delayMillis) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    loadDrawings(forceLoad, true, forceFetch);
                } catch (Exception e) {
                    LogSender.logMessage("ERROR:loadDrawingsAsync/restore() failed, e:" + e.toString() + " forceLoad:" + forceLoad);
                }
            }
        };
        Handler h = new Handler();
        h.postDelayed(r, delayMillis);
    }

    public MapDrawingManager(MainActivity activity, GoogleMap m) {
        store = new DrawingStorage();
        map = m;
        this.activity = activity;
        mapLayout = (RelativeLayout) activity.findViewById(R.id.linear_map_layout);
        drawingOverlay = new RelativeLayout(activity);
        drawingOverlay.setVisibility(View.GONE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        drawingOverlay.setLayoutParams(params);

        okButton = new ThemedButton(activity);
        cancelButton = new ThemedButton(activity);
        okButton.setText(AppUtils.getLocalizedString(android.R.string.yes));
        cancelButton.setText(AppUtils.getLocalizedString(android.R.string.cancel));

        RelativeLayout.LayoutParams bparam_ok;
        RelativeLayout.LayoutParams bparam_no;
        // Both buttons are 100 dp wide at the bottom right. Cancel's 110 dp right margin puts it
        // just left of OK, with a 10 dp gap.
        bparam_no = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100, activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
        bparam_no.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bparam_no.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bparam_no.rightMargin = AppUtils.dpToPx(110, activity);
        bparam_ok = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100, activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
        bparam_ok.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        bparam_ok.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDrawings();
                closeOverlay();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeOverlay();
            }
        });

        canvas = new DrawingView(activity, MapDrawingManager.map);
        ViewGroup.LayoutParams params2 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        canvas.setLayoutParams(params2);
        // Children added later are drawn above earlier ones, so the toolbar and buttons sit over
        // the canvas.
        drawingOverlay.addView(canvas);
        controls = new DrawToolbar(activity, canvas);
        controls.setLayoutParams(params2);
        drawingOverlay.addView(controls);
        drawingOverlay.addView(cancelButton, bparam_no);
        drawingOverlay.addView(okButton, bparam_ok);
        mapLayout.addView(drawingOverlay);

        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                // The first load waits for the map to finish loading plus one second, with redraw
                // forced and a possible sync.
                scheduleLoad(true, false, 1000);
            }
        });
    }

    public void openOverlay() {
        // Every other child of the map layout goes to a new FullScreenAnimator; the exceptions are
        // the progress and fullscreen views, the map layout itself, the overlay and the toolbar.
        // closeOverlay later calls slideOutAll on that same animator.
        ArrayList<View> viewsOnMap = new ArrayList<>();
        int count = mapLayout.getChildCount();
        for (int ii = 0; ii < count; ii++) {
            View v = mapLayout.getChildAt(ii);
            if ((v.getId() != R.id.fullscreen_progress) && (v.getId() != R.id.fullscreen_layout) && (v.getId() != R.id.linear_map_layout) && (v != drawingOverlay) && (v != controls)) {
                viewsOnMap.add(v);
            }
        }
        selection = new FullScreenAnimator();
        selection.setViews(viewsOnMap);
        drawingOverlay.setVisibility(View.VISIBLE);

        selection.enableFullScreen(false);

        canvas.clear();
        controls.reset();
    }

    public void setDrawingsVisible(boolean visible) {
        // The flag is static and is stored even when no list is loaded. loadDrawings reapplies it
        // to each new list.
        drawingsVisible = visible;
        if (drawings == null)
            return;
        for (Drawing drawing : drawings) {
            drawing.setDrawingVisible(visible);  // just visibility, not remove
        }
    }
}
