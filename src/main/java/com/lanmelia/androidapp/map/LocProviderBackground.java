/*
 * Feeds location fixes into the same local-broadcast pipeline as the plain provider, but a start
 * command may also promote the service to the foreground with a low-importance notification.
 * onStartCommand builds and connects a static client if none exists. It then goes foreground only
 * when log-stack is enabled and the main activity is visible; otherwise it stays an ordinary
 * started service. onConnected requests 2000 ms updates and forwards the last known fix unchanged,
 * and onLocationChanged turns each fix into a LOCATION_CHANGED broadcast. onDestroy disconnects
 * the client and removes the notification.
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
public class LocProviderBackground extends Service implements
        ApiClient.ConnectionCallbacks, ApiClient.ConnectionFailedListener, LocationUpdateListener {
    /**
     * Static and per class, so it is not shared with the other provider services. Null means no
     * client has been built yet, or the last one failed or was destroyed.
     */
    private static ApiClient locationClient = null;
    /**
     * The trails service uses the same channel id. The notification id differs (102 here against
     * 101), so each service posts its own notification.
     */
    private static String channelId = "lanmelia_channel_id";
    private static int notificationId = 102;

    @Override
    public void onConnected(Bundle bundle) {
        try {
            LocationRequest locReq = LocationRequest.create();
            locReq.setInterval(2000);
            locReq.setFastestInterval(2000).setPriority(100);

            FusedLocationProvider locApi = FusedLocationApis.provider;
            locApi.requestLocationUpdates(locationClient, locReq, this);
            Location loc = locApi.getLastLocation(locationClient);

            // Unlike the plain provider, the cached fix keeps its own accuracy here.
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
        DebugLog.log("LocProviderBackground", "location provider onDestroy()");

        if (locationClient != null) {
            locationClient.disconnect();
            locationClient = null;
        }

        DebugLog.log("LocProviderBackground", "location provider calling stopForeground() and removing notification");
        // Passing true drops the foreground state and removes the notification. It is called even
        // when the service never went foreground.
        stopForeground(true);

        DebugLog.log("LocProviderBackground", "location provider calling stopSelf()");

    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Intent intent = new Intent("com.lanmelia.androidapp.action.LOCATION_CHANGED");
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
            float acc = location.getAccuracy();
            // Non-positive accuracy becomes 1.0, so a reported 0 reaches receivers as 1.0.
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

            // This check runs only when a new client is built. If the first start came while the
            // activity was hidden, later starts find the existing client and skip this block. The
            // service then stays in the background until the client is cleared.
            if (!AppUtils.isLogStackEnabled() || !LanmeliaApp.isMainActivityVisible()) {
                // do not start this as a notification based service if
                // - LogStack is not enabled
                // - App is in background
                return super.onStartCommand(intent, flags, startId);
            }

            // Channel creation, the notification and startForeground share one try block. A
            // failure in any of them is logged, and the service keeps running without the
            // notification, with its client already connecting.
            try {
                NotificationChannel channel = new NotificationChannel(channelId, "TIMBERLOG", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("TIMBERLOG");
                NotificationManager manager = getSystemService(NotificationManager.class);
                manager.createNotificationChannel(channel);

                Notification notification = new Notification.Builder(this, channelId)
                        .setContentTitle("TIMBERLOG")
                        .setContentText("TIMBERLOG Location")
                        .setSmallIcon(R.drawable.status_bar_map)
                        .setAutoCancel(true)
                        .build();

                notification.flags |= Notification.FLAG_AUTO_CANCEL;

                startForeground(notificationId, notification);

                DebugLog.log("LocProviderBackground", "location provider onStartCommand() starting as foreground service");
            } catch (Exception e) {
                LogSender.logMessage("LocProviderBackground onStartCommand crashed:" + e.toString());
            }
        } else {
            DebugLog.log("LocProviderBackground", "location provider onStartCommand() not starting again as LocProviderBackground/locclient already running");
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
