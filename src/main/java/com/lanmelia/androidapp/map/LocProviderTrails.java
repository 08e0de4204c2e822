/*
 * Feeds location fixes into a local-broadcast pipeline. A static client is built and connected on
 * the first start command. onConnected requests 2000 ms updates and forwards the last known fix,
 * and each fix becomes a LOCATION_CHANGED intent. When log-stack is enabled, that first start also
 * posts a low-importance notification and moves the service to the foreground with notification id
 * 101. Later starts find the client and only log, and onDestroy disconnects it and removes the
 * notification.
 */
package com.lanmelia.androidapp.map;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import apiclient.ApiClient;
import fusedlocation.FusedLocationApis;
import fusedlocation.FusedLocationProvider;
import fusedlocation.LocationUpdateListener;

// Location provider service
public class LocProviderTrails extends Service implements
        ApiClient.ConnectionCallbacks, ApiClient.ConnectionFailedListener, LocationUpdateListener {
    /**
     * Static and per class, so it is separate from the clients of the other providers. It is
     * cleared on failure or destroy, which lets the next start build a new one.
     */
    private static ApiClient locationClient = null;
    private static String channelId = "lanmelia_channel_id";
    /**
     * Differs from the 102 of the background provider while the channel id is shared, so the two
     * services post separate notifications.
     */
    private static int notificationId = 101;

    @Override
    public void onConnected(Bundle bundle) {
        try {
            LocationRequest locReq = LocationRequest.create();
            locReq.setInterval(2000);
            locReq.setFastestInterval(2000).setPriority(100);

            FusedLocationProvider locApi = FusedLocationApis.provider;
            locApi.requestLocationUpdates(locationClient, locReq, this);
            Location loc = locApi.getLastLocation(locationClient);

            if (loc != null) {
                onLocationChanged(loc);
            }
        } catch (SecurityException e1) {
            LogSender.logMessage("ERROR: LocProviderFG security exception caught in location onConnected (should not be possible)");
        } catch (Exception e2) {
            LogSender.logMessage("ERROR: LocProviderFG  onConnected exception:" + e2.toString());
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A failed client is dropped, so the next start command builds and connects a new one.
        locationClient = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.log("LocProviderForeground", "location provider onDestroy()");

        if (locationClient != null) {
            locationClient.disconnect();
            locationClient = null;
        }

        DebugLog.log("LocProviderForeground", "location provider calling stopForeground() and removing notification");
        // Passing true also removes the notification; it is called even if the service never went
        // foreground.
        stopForeground(true);

        DebugLog.log("LocProviderForeground", "location provider calling stopSelf()");

    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Intent intent = new Intent("com.lanmelia.androidapp.action.LOCATION_CHANGED");
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
            float acc = location.getAccuracy();
            // Non-positive accuracy is sent as 1.0, so receivers always see a positive value.
            if (acc <= 0) {
                acc = 1.0f;
            }
            intent.putExtra("accuracy", acc);
            intent.putExtra("bearing", location.getBearing());
            intent.putExtra("bearingAccuracy", location.getBearingAccuracyDegrees());
            LocalBroadcastManager.getInstance(LanmeliaApp.getAppContext()).sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (locationClient == null) {
            locationClient = new ApiClient.Builder(this).addApi(FusedLocationApis.api).addConnectionCallbacks(this).addConnectionFailedListener(this).build();
            locationClient.connect();

            // Unlike the background provider, main-activity visibility is not checked. The service
            // goes foreground whenever log-stack is enabled at the moment the client is built.
            if (!AppUtils.isLogStackEnabled()) {
                // do not start this as a notification based service if LogStack is not enabled
                return super.onStartCommand(intent, flags, startId);
            }

            // There is no try block here: an exception from channel creation or startForeground
            // leaves this method. The background provider logs such exceptions and continues.
            NotificationChannel channel = new NotificationChannel(channelId, "TIMBERLOG Trail", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("TIMBERLOG Trail");
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);

            Notification notification = new Notification.Builder(this, channelId)
                    .setContentTitle("TIMBERLOG")
                    .setContentText("TIMBERLOG Trail")
                    .setSmallIcon(R.drawable.status_trail)
                    .setAutoCancel(true)
                    .build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            startForeground(notificationId, notification);

            DebugLog.log("LocProviderForeground", "location provider onStartCommand() starting as foreground service");
        } else {
            // A start with a client present does not revisit the log-stack check. A service
            // started without the notification stays that way until the client is cleared.
            DebugLog.log("LocProviderForeground", "location provider onStartCommand() not starting again as LocProviderForeground/locclient already running");
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
