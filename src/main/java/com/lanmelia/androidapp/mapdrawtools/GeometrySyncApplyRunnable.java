/*
 * Saves a successful geometry sync reply into the drawing store, then reloads the drawings from
 * the store with redraw set. The reload passes fetchFromServer false, so applying a sync never
 * starts another one, and any failure is only logged.
 */
package com.lanmelia.androidapp.mapdrawtools;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.networking.LogSender;

import org.json.JSONObject;

/* applies the server's geometry sync response to the stored drawings and reloads them */
class GeometrySyncApplyRunnable implements Runnable {
    final GeometrySyncResponseHandler handler;
    final JSONObject object;

    GeometrySyncApplyRunnable(GeometrySyncResponseHandler h, JSONObject o) {
        handler = h;
        object = o;
    }

    @Override
    public void run() {
        try {
            handler.request.manager.store.saveFromServer(object);
            handler.request.manager.loadDrawings(true, false, false);
            DebugLog.log("GEOMSYNC", "geometrySyncFromServer success, last synced bounds:" + handler.request.manager.lastSyncedBounds.toString());
        } catch (Exception e) {
            LogSender.logMessage("save / restore geometries from server failed, e:" + e.toString());
        }
    }
}
