/*
 * Central app-wide state, created once by the application class: it caches settings, session
 * values and server-supplied JSON (map tile configs, GPS settings, login data, localized strings)
 * in fields and mirrors them to SharedPreferences files. Some files are shared by all users,
 * others are prefixed with the login manager's username or a page id, so per-user loads need the
 * login manager in place first. init wires up the networking and UI helpers, loads stored values
 * and makes this object the process-wide uncaught-exception handler, which logs a crash and then
 * hands it on to the handler that was default before.
 */
package com.lanmelia.androidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.map.FigureGroup;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.SendQueue;

import app.dynamicui.DynamicUIManager;
import app.mapsettings.TileConfig;
import app.report.ReportFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppState implements Thread.UncaughtExceptionHandler {

    private Context context = null;

    private String sessionId = null;
    private String manualSession = null;

    public ArrayList<TileConfig> mapTileConfigs = null;

    public String appVersion = "";
    public String versionName = "";
    public int versionCode = 0;
    /**
     * Device and model names are joined with no separator.
     */
    public String deviceModel = android.os.Build.DEVICE + android.os.Build.MODEL;
    public String osVersion = android.os.Build.VERSION.RELEASE;
    public LogSender logSender = null;
    public DynamicUIManager dynamicUIManager = null;
    public LatLng currentLocation = new LatLng(0, 0);
    public float searchRadius = 1000.0f;

    public SendQueue apiClient = null;
    public ReportFetcher reportFetcher = null;

    /**
     * Captured when the object is constructed, before init installs this object as the default
     * handler, so it holds the previous handler and uncaughtException does not call itself.
     */
    Thread.UncaughtExceptionHandler defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

    public MainActivity mainActivity = null;

    // Id-string -> localization
    public JSONObject mobileStrings = null;
    public JSONObject gpsSettings = null;

    public long lastUpdateTime = 0;

    // Customer theme colours; "" keeps the built-in colours
    public Theme theme = new Theme();

    public static class Theme {
        public String buttonColor = "";
        public String pressedButtonColor = "";
        public String textColor = "";
    }

    // App settings
    private int previewTime = 0;
    /**
     * These initial values only last until init calls loadAppSettings, whose defaults differ:
     * previewTime 4, userHeight -1 and parcelAmount 2.
     */
    private int userHeight = 0;
    private int parcelAmount = 0;
    private boolean camButtonVisible = true;
    private boolean volumeDownCamEnabled = false;
    private boolean directionAid = true;
    private boolean backgroundGps = true;
    // Location settings of the maintenance screen; minDistance -1 means not set
    private int minDistance = -1;
    private int timeInterval = 0;
    private int speedSetting = 0;
    private boolean locationVisible = true;
    private boolean directionVisible = true;


    public AppState(Context context) {
        this.context = context;
    }

    /**
     * Each key names its own preferences file (mode 0 is private), so a flag is found only under
     * the same file and name it was written with.
     */
    private boolean readBoolean(String key, String dataName, boolean defaultValue) {

        SharedPreferences sp = context.getSharedPreferences(key, 0);
        return sp.getBoolean(dataName, defaultValue);
    }

    /**
     * commit writes synchronously, so the value is on disk when the setter returns.
     */
    private void writeBoolean(String key, String dataName, boolean value) {

        SharedPreferences sp = context.getSharedPreferences(key, 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(dataName, value);
        edit.commit();
    }

    /**
     * Persists manualSession in a per-user file only while sessionId is empty; setManualSession
     * clears the id first, so its call always writes, whereas setSession never persists anything.
     */
    private void saveManualSession() {

        if (!sessionId.isEmpty())
            return;

        SharedPreferences prefs = context.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "lastManualSession", 0);
        SharedPreferences.Editor edit = prefs.edit();

        edit.putString("manualSession", manualSession);

        edit.commit();
    }

    // ---------------------------------------
    // Interface
    // ---------------------------------------

    public void setSession(String session, String sessionId) {
        this.sessionId = sessionId;
        manualSession = session;
    }

    public void setManualSession(String manualSession) {
        this.manualSession = manualSession;
        // An empty id marks the session as manual, which saveManualSession requires before it
        // writes.
        sessionId = "";
        saveManualSession();
    }

    /**
     * Rebuilds the tile config list from JSON, and stores it per user under pagId unless it
     * came from storage itself; entries that fail to parse are logged and skipped.
     */
    public void setMapConfigs(String pagId, JSONArray jsonMapTiles, boolean loadedFromInternal) {

        // Save to storage. Skip saving if this was an internal load
        if (!loadedFromInternal) {
            // Stored per user, one JSON string per pagId, so loadMapConfigs can rebuild the list
            // for that page later.
            SharedPreferences mapConfigs = context.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "mapconfigs", 0);
            SharedPreferences.Editor edit = mapConfigs.edit();
            edit.putString(pagId, jsonMapTiles.toString());
            edit.commit();
        }

        // The list is replaced, not appended to: a 4-entry array with one bad entry leaves exactly
        // 3 configs.
        mapTileConfigs = new ArrayList();
        for (int i = 0; i < jsonMapTiles.length(); i++) {
            try {
                TileConfig newCfg = new TileConfig(jsonMapTiles.getJSONObject(i));
                mapTileConfigs.add(newCfg);
            } catch (Exception e) {
                LogSender.logMessage("MapTileConfig creation failed:" + e.toString());
            }
        }

        // Notify maps have been loaded
        if (mainActivity != null)
            mainActivity.updateMapTileButton();
    }

    /**
     * saveAppSettings rewrites all six integer settings from the fields, not only this one.
     */
    public void setParcelAmount(int val) {
        parcelAmount = val;
        saveAppSettings();
    }

    public void setPreviewTime(int val) {
        previewTime = val;
        saveAppSettings();
    }

    /**
     * The camera-button and volume-key flags each live in their own preferences file rather than
     * appSettings; loadAppSettings reads them back from the same files.
     */
    public void setCamButtonVisible(boolean value) {
        this.camButtonVisible = value;
        writeBoolean("touchCamButtonStatus", "camButtonVisible", value);
    }

    public void setUserHeight(int val) {
        userHeight = val;
        saveAppSettings();
    }

    public void setVolumeDownCamEnabled(boolean value) {
        this.volumeDownCamEnabled = value;
        writeBoolean("volumeDownCameraStatus", "volDownCamEnabled", value);
    }

    public boolean isCamButtonVisible() {
        return camButtonVisible;
    }

    public int getUserHeight() {
        return userHeight;
    }

    public boolean isVolumeDownCamEnabled() {
        return volumeDownCamEnabled;
    }

    public boolean isBackgroundGps() {
        return backgroundGps;
    }

    /**
     * Needs mainActivity and its mapManager to be set; the figures are read live from the map.
     */
    public FigureGroup getMapState() {
        return mainActivity.mapManager.getFigures();
    }

    public boolean isDirectionAid() {
        return directionAid;
    }

    public String getFirstLaunch() {
        SharedPreferences sp = context.getSharedPreferences("firstLaunch", 0);
        return sp.getString("firstLaunch", "");
    }

    /**
     * Walks loginData down the key path one object at a time. An absent key is skipped, so keys
     * [a, x, b] with no x reach data.a.b, and an empty path or all-absent keys return the root. If
     * a present key holds a non-object, the JSONException is logged and the object reached so far
     * is returned. Returns null only when no login data is loaded; elements of keys must be
     * strings.
     */
    public JSONObject getLoginItem(List keys) {

        JSONObject result = null;
        JSONObject currentData = null;

        try {
            currentData = loginData;

            if (loginData == null)
                return result;

            for (String key : (List<String>) keys) {
                if (currentData.has(key)) {
                    currentData = currentData.getJSONObject(key);
                }
            }

        } catch (JSONException e) {
            LogSender.logMessage("ERROR: getItemFromLoginData exception:" + e.toString() + " keys:" + keys);
        }

        result = currentData;

        return result;
    }

    /**
     * Must run after LanmeliaApp's login manager exists, since the GPS settings are read from a
     * file named after the username.
     */
    public void init() {

        this.logSender = new LogSender(context);
        loadAppSettings();

        this.dynamicUIManager = new DynamicUIManager();
        dynamicUIManager.restorePreferences(context);

        this.apiClient = new SendQueue(context);
        this.reportFetcher = new ReportFetcher();

        // From here on, crashes on any thread go through uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);

        PackageInfo pinfo = null;
        try {
            pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogSender.logMessage("ERROR: could not extract app version!");
        }

        // Example: versionName 2.3 leaves versionName as 2.3 and makes appVersion 2.3 (ANDROID);
        // if the package lookup fails, appVersion is just the suffix and versionCode 0.
        this.appVersion = pinfo != null ? pinfo.versionName : "";
        this.versionName = this.appVersion;
        this.versionCode = pinfo != null ? pinfo.versionCode : 0;
        this.appVersion += " (ANDROID)";

        // Localized strings come from a file shared by all users, GPS settings from the current
        // user's file.
        loadMobileStrings();
        loadGpsSettings();
    }

    /**
     * Set by setLoginData or loadLoginData and read by getLoginItem; stays null until one of them
     * succeeds.
     */
    private JSONObject loginData = null;

    /**
     * Rebuilds mapTileConfigs from the stored copy for pagId, passing loadedFromInternal so it is
     * not written back; nothing changes when no copy exists, and a parse error is only logged.
     */
    public void loadMapConfigs(String pagId) {
        try {

            SharedPreferences mapConfigs = context.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "mapconfigs", 0);
            String jsonConfigsStr = mapConfigs.getString(pagId, "");

            if (!jsonConfigsStr.isEmpty()) {
                setMapConfigs(pagId, new JSONArray(jsonConfigsStr), true);
            }

        } catch (Exception e) {
            LogSender.logMessage("loadMapConfigs() failed:" + e.toString());
        }
    }

    /**
     * gpsSettings keeps its current value when nothing is stored or the stored text fails to
     * parse.
     */
    public void loadGpsSettings() {
        SharedPreferences sp = context.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "gps_settings", 0);
        String gpsSettingsStr = sp.getString("gps_settings", null);

        if (gpsSettingsStr != null) {
            try {
                gpsSettings = new JSONObject(gpsSettingsStr);

            } catch (JSONException e) {
                LogSender.logMessage("ERROR: loadGpsSettings exception:" + e.toString());
            }
        }
    }

    public void loadLoginData(String pageId) {

        // Login data is stored per page id, not per user. Afterwards mobileStrings is reassigned
        // through the static LanmeliaApp.appState from the mobilestrings entry, following
        // getLoginItem's rules, so it becomes null while no login data is loaded.
        SharedPreferences sp = context.getSharedPreferences(pageId + "loginData", 0);
        String loginDataStr = sp.getString("loginData", null);

        if (loginDataStr != null) {
            try {
                loginData = new JSONObject(loginDataStr);

            } catch (JSONException e) {
                LogSender.logMessage("ERROR: getLoginData exception:" + e.toString());
            }
        }

        // The mobilestrings are taken from the login data as well
        LanmeliaApp.appState.mobileStrings = getLoginItem(Arrays.asList("mobilestrings"));
    }

    public void loadMobileStrings() {

        // Restores mobileStrings from the shared weblocalizations file; a missing or unparsable
        // value leaves the field as it was.
        SharedPreferences sp = context.getSharedPreferences("weblocalizations", 0);
        String mobileStringsStr = sp.getString("mobilestrings", null);

        if (mobileStringsStr != null) {

            try {
                mobileStrings = new JSONObject(mobileStringsStr);

            } catch (JSONException e) {
                LogSender.logMessage("ERROR: loadMobilestrings exception:" + e.toString());
            }
        }
    }

    public int getParcelAmount() {
        return parcelAmount;
    }

    public int getPreviewTime() {
        return previewTime;
    }

    public void loadManualSession() {

        SharedPreferences prefs = context.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "lastManualSession", 0);

        // A stored value wins whenever one exists; the resource defaults apply only on first use,
        // and with the logstack feature on, the second read swaps in its own default.
        manualSession = prefs.getString("manualSession", context.getString(R.string.mainactivity_default_manual_enabled));

        if (FeatureUtils.isLogStackEnabled())
            manualSession = prefs.getString("manualSession", context.getString(R.string.mainactivity_default_manual_withlogstack));
    }

    public void loadAppSettings() {

        // The integer settings and most flags share the appSettings file. When nothing is stored,
        // minDistance is -1 (not set), timeInterval and speedSetting 0, and every flag true except
        // the volume-key camera.
        SharedPreferences sp = context.getSharedPreferences("appSettings", 0);

        previewTime = sp.getInt("previewTime", 4);
        userHeight = sp.getInt("userHeight", -1);
        parcelAmount = sp.getInt("parcelAmount", 2);
        camButtonVisible = readBoolean("touchCamButtonStatus", "camButtonVisible", true);
        volumeDownCamEnabled = readBoolean("volumeDownCameraStatus", "volDownCamEnabled", false);

        directionAid = readBoolean("appSettings", "directionAid", true);
        backgroundGps = readBoolean("appSettings", "backgroundGPS", true);
        minDistance = sp.getInt("minDistance", -1);
        timeInterval = sp.getInt("timeInterval", 0);
        speedSetting = sp.getInt("speedSetting", 0);
        locationVisible = readBoolean("appSettings", "locationVisible", true);
        directionVisible = readBoolean("appSettings", "directionVisible", true);
    }

    public void setGpsSettings(JSONObject configs) {

        // A null argument is ignored; otherwise the per-user file is written before the field is
        // replaced.
        if (configs != null) {

            SharedPreferences prefs = context.getSharedPreferences(LanmeliaApp.getLoginManager().getUsername() + "gps_settings", 0);
            SharedPreferences.Editor edit = prefs.edit();

            edit.putString("gps_settings", configs.toString());

            edit.commit();
            gpsSettings = configs;
        }
    }


    public void setLoginData(JSONObject data, String pageId) {

        // A null argument is ignored; the data goes to the page id's own file, matching
        // loadLoginData.
        if (data != null) {

            SharedPreferences prefs = context.getSharedPreferences(pageId + "loginData", 0);
            SharedPreferences.Editor edit = prefs.edit();

            edit.putString("loginData", data.toString());

            edit.commit();
            loginData = data;
        }
    }

    public void setMobileStrings(JSONObject strings) {

        // A null argument is ignored; the strings go to the shared weblocalizations file read by
        // loadMobileStrings.
        if (strings != null) {

            SharedPreferences mobileStrings = context.getSharedPreferences("weblocalizations", 0);
            SharedPreferences.Editor edit = mobileStrings.edit();

            edit.putString("mobilestrings", strings.toString());

            edit.commit();
            this.mobileStrings = strings;
        }
    }

    /**
     * Writes only the six integer settings; the flags in the same appSettings file are written one
     * by one through writeBoolean, and an editor only touches the keys it puts, so neither write
     * erases the other.
     */
    public void saveAppSettings() {

        SharedPreferences sp = context.getSharedPreferences("appSettings", 0);
        SharedPreferences.Editor edit = sp.edit();

        edit.putInt("previewTime", previewTime);
        edit.putInt("userHeight", userHeight);
        edit.putInt("parcelAmount", parcelAmount);
        edit.putInt("minDistance", minDistance);
        edit.putInt("timeInterval", timeInterval);
        edit.putInt("speedSetting", speedSetting);

        edit.commit();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        // Logs the device, OS and full stack trace, then passes the crash to the handler captured
        // at construction so the previous handler still sees it.
        LogSender.logMessage("Uncaught exception message, device: " + deviceModel + ", OS: " + osVersion + ", stack:" + Log.getStackTraceString(ex));

        this.defaultExceptionHandler.uncaughtException(thread, ex);
    }

    /**
     * Each mobileStrings entry is an object whose translation field is returned, with the key
     * itself as fallback. Capitalisation applies only to a found translation: with firstCapital,
     * translation save gives Save, while a missing key save comes back as save. An entry lacking
     * translation logs the error and also returns the key.
     */
    public String getLocalizedString(String localizationKey, boolean firstCapital) {

        String result = localizationKey;

        boolean ok = false;

        try {
            if (mobileStrings != null) {
                if (mobileStrings.has(localizationKey)) {
                    result = mobileStrings.getJSONObject(localizationKey).getString("translation");
                    ok = true;
                }
            }
        } catch (JSONException e) {
            LogSender.logMessage("serverLocString error, exc:" + e.toString());
        }

        if (!result.isEmpty() && ok && firstCapital)
            return result.substring(0, 1).toUpperCase() + result.substring(1);

        return result;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getManualSession() {
        return manualSession;
    }

    public void setBackgroundGps(boolean value) {
        this.backgroundGps = value;

        // Like the other flag setters, this writes into appSettings under the key loadAppSettings
        // reads, here spelled backgroundGPS; the two must stay in step.
        writeBoolean("appSettings", "backgroundGPS", value);
    }

    public void setDirectionAid(boolean value) {
        this.directionAid = value;

        writeBoolean("appSettings", "directionAid", value);
    }

    public int getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(int val) {
        // -1 means not set; saving goes through saveAppSettings together with the other integers.
        minDistance = val;
        saveAppSettings();
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int val) {
        timeInterval = val;
        saveAppSettings();
    }

    public int getSpeedSetting() {
        return speedSetting;
    }

    public void setSpeedSetting(int val) {
        speedSetting = val;
        saveAppSettings();
    }

    public boolean isLocationVisible() {
        return locationVisible;
    }

    public void setLocationVisible(boolean value) {
        this.locationVisible = value;
        writeBoolean("appSettings", "locationVisible", value);
    }

    public boolean isDirectionVisible() {
        return directionVisible;
    }

    public void setDirectionVisible(boolean value) {
        this.directionVisible = value;
        writeBoolean("appSettings", "directionVisible", value);
    }

    public boolean getPreferenceValue(String key, boolean defaultValue) {
        // Reads any flag straight from the appSettings file, bypassing the cached fields; for
        // example, directionAid returns what setDirectionAid last stored, or the default.
        return readBoolean("appSettings", key, defaultValue);
    }
}
