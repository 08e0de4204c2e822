/*
 * Keeps server-supplied settings as one JSON string in device-wide preferences and reads typed
 * values from its sections, falling back to built-in defaults. saveSettings replaces the whole
 * string. Each getter re-reads and re-parses it through getSection, so a newly saved value is used
 * on the next call.
 */
package com.lanmelia.androidapp;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.lanmelia.androidapp.networking.LogSender;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerSettings {
    static String settingsKey = "serversettings";
    static String fullPrefsName = "serversettings_full";
    /**
     * Maps a requested section name to its key in the stored JSON.
     */
    static Map keyAliases = new HashMap() {{
        put("sample_quality", "sample_quality");
    }};

    public static JSONObject getSection(String key){
        SharedPreferences prefs = LanmeliaApp.getAppContext().getSharedPreferences(fullPrefsName, 0); // prefs are shared by all users on device
        String serverSettingsStr = prefs.getString(settingsKey, null);
        JSONObject jsonObj = null;

        if (serverSettingsStr != null) {
            try {
                // A missing section or malformed JSON is logged and leaves the result null.
                jsonObj = new JSONObject(serverSettingsStr).getJSONObject((String) keyAliases.get(key));
            } catch (JSONException ee) {
                LogSender.logMessage("ERROR: ServerSettings get() exception:"+ee.toString()+" key:"+key);
            }
        }

        return jsonObj;
    }

    public static int getJpegQuality() {
        JSONObject obj = getSection("sample_quality");
        // 95 is used when no section is stored, or when jpg_quality is absent or not an integer.
        int result = 95;
        if (obj != null){
            try {
                result = obj.getInt("jpg_quality");
            } catch (Exception ee) {
                LogSender.logMessage("ServerSettings sampleJpegQuality exception:" + ee.toString());
            }
        }
        return result;
    }

    public static ArrayList getSampleResolution(){
        JSONObject obj = getSection("sample_quality");
        ArrayList res = new ArrayList(2);
        res.add(1600);
        res.add(900);
        if (obj != null) {
            try {
                JSONArray result = obj.getJSONArray("resolution");
                int width = result.getInt(0);
                int height = result.getInt(1);
                // Both dimensions must be positive, otherwise the 1600 x 900 default stays; e.g.
                // [0, 720] is ignored.
                if (width > 0 && height > 0) {
                    res.clear();
                    res.add(width);
                    res.add(height);
                }

            } catch (Exception ee) {
                LogSender.logMessage("ServerSettings sampleResolution exception:" + ee.toString());
            }
        }
        return res;
    }

    public static void saveSettings(JSONObject settings){
        if (settings == null) return;

        SharedPreferences prefs = LanmeliaApp.getAppContext().getSharedPreferences(fullPrefsName, 0); // global (not specific to user)
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(settingsKey, settings.toString());
        // commit writes synchronously, so a getSection call that follows sees the new string.
        editor.commit();
    }
}
