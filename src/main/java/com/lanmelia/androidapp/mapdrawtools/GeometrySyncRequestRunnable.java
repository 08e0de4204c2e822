/*
 * Builds the geometry sync POST for one map area and sends it when run from a Handler post. The
 * form carries the username, the area as a JSON array, the manager's syncRadius and the fixed type
 * drawing. The runnable passes itself to GeometrySyncResponseHandler so the reply can reach both
 * the manager and the requested bounds.
 */
package com.lanmelia.androidapp.mapdrawtools;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLngBounds;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.WebUtils;

import java.util.ArrayList;

import org.json.JSONArray;

/* builds and sends the geometry sync request for the given bounds */
class GeometrySyncRequestRunnable implements Runnable {
    final MapDrawingManager manager;
    final LatLngBounds bounds;

    GeometrySyncRequestRunnable(MapDrawingManager m, LatLngBounds b) {
        manager = m;
        bounds = b;
    }

    @Override
    public void run() {
        try {
            ArrayList<Pair<String, String>> postParams = new ArrayList<>();
            JSONArray bbox = new JSONArray();
            // The bbox is built from the north-east then the south-west corner, latitude and
            // longitude each.
            bbox.put(bounds.northeast.latitude);
            bbox.put(bounds.northeast.longitude);
            bbox.put(bounds.southwest.latitude);
            bbox.put(bounds.southwest.longitude);
            postParams.add(new Pair("username", LanmeliaApp.getLoginManager().getUsername()));
            postParams.add(new Pair("bbox", bbox.toString()));
            // Float.toString gives, for example, 10.0 for the default radius of 10.
            postParams.add(new Pair("radius", Float.toString(manager.syncRadius)));
            postParams.add(new Pair("type", "drawing"));
            WebUtils.postCommonRequest(LanmeliaApp.getLoginManager().getServerUrl() + "mobile/geometrySync/", postParams, new GeometrySyncResponseHandler(this));
        } catch (Exception e) {
            // A failure before or during posting is only logged. lastSyncedBounds is set only on a
            // successful reply, so here it stays as it was.
            LogSender.logMessage("geometrySyncFromServer failed:" + e.toString());
        }
    }
}
