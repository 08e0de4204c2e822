/*
 * Receives the server reply to a geometry sync request. When its status field is success, it
 * records the requested bounds as the manager's last synced area and posts the apply step to run
 * later. A fetch error or any other status changes nothing.
 */
package com.lanmelia.androidapp.mapdrawtools;

import android.os.Handler;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestCallback;

import org.json.JSONObject;

/* parse the JSON response from the server, and then schedule handling of the response */
class GeometrySyncResponseHandler extends RequestCallback {
    final GeometrySyncRequestRunnable request;

    GeometrySyncResponseHandler(GeometrySyncRequestRunnable r) {
        request = r;
    }

    @Override
    public void onFailure(String errMsg) {
        DebugLog.log("geometrySync", "geometrySyncFromServer fetch error:" + errMsg);
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject object = new JSONObject(result);
            if (object.getString("status").equals("success")) {
                request.manager.lastSyncedBounds = request.bounds;
                Runnable r = new GeometrySyncApplyRunnable(this, object);
                // The Handler uses the current thread's looper. TrestHttpTask calls onSuccess on
                // the main thread, so the apply runs there after this callback returns.
                Handler h = new Handler();
                h.postDelayed(r, 0);
            }
        } catch (Exception e) {
            LogSender.logMessage("geometrySyncFromServer onSuccess handler failed:" + e.toString());
        }
    }
}
