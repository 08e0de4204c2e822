/*
 * Runs a location client as a started service and rebroadcasts each fix inside the app as a local
 * LOCATION_CHANGED intent carrying latitude, longitude, accuracy, bearing and bearing accuracy.
 * onStartCommand builds and connects the client only when none exists. The client's onConnected
 * callback then requests updates every 2000 ms and pushes the last known fix through
 * onLocationChanged at once. The client sits in a static field, so repeated start commands reuse
 * it; onConnectionFailed clears it so the next start retries, and onDestroy disconnects and clears
 * it.
 */
package com.lanmelia.androidapp.map;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import apiclient.ApiClient;
import fusedlocation.FusedLocationApis;
import fusedlocation.FusedLocationProvider;
import fusedlocation.LocationUpdateListener;

// Location provider service
public class LocProvider extends Service implements
        ApiClient.ConnectionCallbacks, ApiClient.ConnectionFailedListener, LocationUpdateListener {
    /**
     * Static, so one client is shared by every instance of this service and outlives a single
     * instance until onDestroy or a failed connection clears it.
     */
    private static ApiClient locationClient = null;

    @Override
    public void onConnected(Bundle bundle) {
        try {
            // The normal and fastest intervals are both 2000 ms, so updates come at most every two
            // seconds.
            LocationRequest locReq = LocationRequest.create();
            locReq.setInterval(2000);
            locReq.setFastestInterval(2000).setPriority(100);

            FusedLocationProvider locApi = FusedLocationApis.provider;
            // Updates are requested before the last fix is read. Both calls use the static client,
            // so this callback relies on onStartCommand having stored it.
            locApi.requestLocationUpdates(locationClient, locReq, this);
            Location loc = locApi.getLastLocation(locationClient);
            if (loc != null) {
                // The cached fix has its accuracy overwritten with 2000 before broadcast, so
                // receivers get 2000 and not its recorded value; live updates keep their own
                // accuracy.
                loc.setAccuracy(2000.0f);
                onLocationChanged(loc);
            }
        } catch (SecurityException e1) {
            LogSender.logMessage("ERROR: security exception caught in location onConnected (should not be possible)");
        } catch (Exception e2) {
            LogSender.logMessage("ERROR: LocProvider onConnected exception:" + e2.toString());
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
        if (locationClient != null) {
            locationClient.disconnect();
            locationClient = null;
            DebugLog.log("LocProvider", "location provider onDestroy(), disconnected location client");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            Intent intent = new Intent("com.lanmelia.androidapp.action.LOCATION_CHANGED");
            intent.putExtra("latitude", location.getLatitude());
            intent.putExtra("longitude", location.getLongitude());
            float acc = location.getAccuracy();
            // A non-positive accuracy is replaced by 1.0, so receivers always get a positive
            // value; for example 0 is sent as 1.0.
            if (acc <= 0) {
                acc = 1.0f;
            }
            intent.putExtra("accuracy", acc);
            intent.putExtra("bearing", location.getBearing());
            intent.putExtra("bearingAccuracy", location.getBearingAccuracyDegrees());
            // Sent through LocalBroadcastManager, so only receivers registered in this process for
            // the action get it.
            LocalBroadcastManager.getInstance(LanmeliaApp.getAppContext()).sendBroadcast(intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A later start command while a client exists only logs, so connect and the update request
        // happen once per client.
        if (locationClient == null) {
            locationClient = new ApiClient.Builder(this).addApi(FusedLocationApis.api).addConnectionCallbacks(this).addConnectionFailedListener(this).build();
            locationClient.connect();
            DebugLog.log("LocProvider", "location provider onStartCommand() starting on background)");
        } else {
            DebugLog.log("LocProvider", "location provider onStartCommand(), location client already running.)");
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
