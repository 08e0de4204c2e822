/*
 * Application entry point that builds the process-wide singletons reached through static
 * accessors: the app context, the login manager and AppState. onCreate creates them in the order
 * the state needs, then starts the Maps SDK with the latest renderer and logs which renderer the
 * callback reports.
 */
package com.lanmelia.androidapp;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.lanmelia.androidapp.login.AuthorizationMgr;
import com.lanmelia.androidapp.networking.LogSender;

public class LanmeliaApp extends Application implements OnMapsSdkInitializedCallback {

    private static Context appContext;
    public static AppState appState = null;
    private static AuthorizationMgr loginManager = null;

    public static Context getAppContext() {
        return appContext;
    }

    public static AuthorizationMgr getLoginManager() {
        return loginManager;
    }

    /**
     * Requires onCreate to have run; it only stops the report fetcher and the send queue.
     */
    public static void refreshServices() {

        appState.reportFetcher.stop();
        appState.apiClient.stop();
    }

    private static boolean mainActivityVisible = false; // Whether the main activity is visible

    public static boolean isMainActivityVisible() {
        return mainActivityVisible;
    }

    public static void setMainActivityVisible(boolean isVisible) {
        LanmeliaApp.mainActivityVisible = isVisible;
        DebugLog.log("MAINACTIVITY", "mMainActivityVisible:" + isVisible);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = getApplicationContext();
        // The login manager is created before AppState.init because init reads files named after
        // its username.
        loginManager = new AuthorizationMgr(LanmeliaApp.getAppContext());
        appState = new AppState(appContext);
        appState.init();
        MapsInitializer.initialize(getApplicationContext(), MapsInitializer.Renderer.LATEST, this);
    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer){
        // Any other renderer value is not logged.
        switch (renderer){
            case LATEST:
                LogSender.logMessage("Maps renderer latest version used.");
                break;
            case LEGACY:
                LogSender.logMessage("Maps renderer LEGACY version used.");
                break;
        }
    }
}
