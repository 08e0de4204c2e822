/*
 * Reminds the user to enter a new stand name when a measurement would reuse the previous name far
 * from where, or long after, it was last recorded. recordSample saves the user, name, position and
 * time of each sample to per-user preferences. remind loads that record and compares it with the
 * current map location and clock; when it is stale, it tints and blinks the registered name field
 * and may show a toast. The name that triggered the reminder is kept so that remindOnCameraStart
 * can repeat it once; registerView and setStickyReminder(false) reset that state.
 */
package com.lanmelia.androidapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.map.MapHandler;
import com.lanmelia.androidapp.networking.LogSender;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class StandNameReminder {
    /**
     * Views registered by name through registerView; only "manualStandName" is looked up.
     */
    private Map stickyViews = new HashMap(); //<String, View>
    private String reminderSessionName = "";
    private Context context = null;
    private MapHandler mapHandler = null;
    /**
     * Alpha of the name field before blinking, restored when the animation stops.
     */
    private float savedAlpha = 1;
    /**
     * A saved sample older than 120 minutes or farther than 1000 m away triggers the reminder;
     * both limits are shared by all instances.
     */
    static float maxAgeMinutes = 120;
    static float maxDistanceMeters = 1000;

    public StandNameReminder(Context context, MapHandler mapHandler) {
        this.context = context;
        this.mapHandler = mapHandler;
    }

    private String checkReminder(String username, String manualSessionName) {
        if (this.mapHandler == null)
            return "";
        // No reminder while the map has figures.
        if (this.mapHandler.hasFigures())
            return "";

        Map lastSample = loadLastSample(username);
        if (lastSample == null)
            return "";
        // Only a record from the same user with the same session name counts; a different name
        // means the name was already changed.
        if (!lastSample.get("username").equals(username))
            return "";
        if (!lastSample.get("manualSessionName").equals(manualSessionName))
            return "";
        float distance = distanceToSaved(lastSample);
        float age = ageMinutes(lastSample);
        // Either limit alone is enough. Age is in whole minutes, so 7250 s gives 120 and does not
        // exceed the limit, while 7260 s gives 121 and does.
        if (distance > maxDistanceMeters || age > maxAgeMinutes) // metres / minutes
            return "manualStandName";
        return "";
    }

    private void showStandNameReminder() {
        LogSender.logMessage("Showing stand name reminder, current stand name:" + Arrays.toString(MapHandler.listCachedFigureNames()));
        Handler timer = new Handler();
        // A delay of 0 defers the work until after the current message on this Handler's thread,
        // so remind sets reminderSessionName first.
        timer.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    View v = findView("manualStandName");
                    // Skipped while the field has focus.
                    if (v != null && !v.isFocused()) {
                        setStickyReminder(true);
                        applyReminderPreference();
                        savedAlpha = v.getAlpha();
                        // Blinks between 40% and full opacity, 400 ms each way, repeating until
                        // the stop 5 s later restores the saved alpha.
                        Animation anim = new AlphaAnimation(0.4f, 1.0f);
                        anim.setDuration(400);
                        anim.setRepeatMode(Animation.REVERSE);
                        anim.setRepeatCount(Animation.INFINITE);
                        v.startAnimation(anim);
                        Handler stopHandler = new Handler();
                        stopHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                stopRemindAnimation();
                            }
                        }, 5000);
                    }
                } catch (Exception e) {
                    LogSender.logMessage("doLaunchStandNameReminder async run() crashed:" + e.toString());
                }
            }
        }, 0);
    }

    private View findView(String name) {
        View result = null;
        if (stickyViews.containsKey(name))
            result = (View)this.stickyViews.get(name);
        return result;
    }

    private void saveSampleData(String username, String manualSessionName, LatLng position, long timestamp) {
        SharedPreferences prefs = this.context.getSharedPreferences("reminders" + username, 0); // Last location cache.
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject json = new JSONObject();
        try {
            json.put("username", username);
            json.put("manualSessionName", manualSessionName);
            json.put("lat", position.latitude);
            json.put("lon", position.longitude);
            // Time is stored as a string and parsed back with Long.parseLong in loadLastSample.
            json.put("time", Long.toString(timestamp));
            editor.putString("data", json.toString());
        } catch (Exception ee) {
            LogSender.logMessage("exception in saveLastSampleData():" + ee.toString());
        }
        // Commits even when building the JSON failed, which leaves any earlier data unchanged.
        editor.commit();
    }

    private void applyReminderPreference() {
        // The toast shows unless the remindMeasurementName preference is off; it defaults to on.
        boolean showName = LanmeliaApp.appState.getPreferenceValue("remindMeasurementName", true);
        if (showName)
            AppUtils.showToast(LanmeliaApp.appState.getLocalizedString("remindMeasurementName", true), Toast.LENGTH_LONG);
    }

    private void stopRemindAnimation() {
        try {
            View v = findView("manualStandName");
            if (v != null) {
                v.clearAnimation();
                v.setAlpha(savedAlpha);
            }
        } catch (Exception ee) {
            LogSender.logMessage("stopRemindAnimation exception:" + ee.toString());
        }
    }

    void registerView(String name, View v) {
        this.stickyViews.put(name, v);
        // Registering clears any tint, any blinking and any pending camera-start reminder.
        setStickyReminder(false);
    }

    public Map loadLastSample(String username) {
        Map saved = new HashMap();
        Map results = null;
        SharedPreferences prefs = this.context.getSharedPreferences("reminders" + username, 0); // Last location cache.
        try {
            String dataString = prefs.getString("data", "");
            // Returns null when nothing has been saved. A parse failure is logged and the method
            // returns whatever results holds, which is null if it failed before the map was
            // created.
            if (dataString.isEmpty())
                return null;

            JSONObject json = new JSONObject(dataString);
            saved.put("username", json.get("username"));
            saved.put("manualSessionName", json.get("manualSessionName"));
            saved.put("lat", json.get("lat"));
            saved.put("lon", json.get("lon"));
            saved.put("time", json.get("time"));

            results = new HashMap();
            results.put("username", saved.get("username"));
            results.put("manualSessionName", saved.get("manualSessionName"));
            results.put("latlon", new LatLng(Double.parseDouble(saved.get("lat").toString()), Double.parseDouble(saved.get("lon").toString())));
            results.put("time", Long.parseLong(saved.get("time").toString()));

            // Age in whole seconds, from the stored milliseconds to now.
            long timeDeltaSec = (System.currentTimeMillis() - (Long)results.get("time")) / 1000;
            results.put("age_seconds", timeDeltaSec);
        } catch (Exception ee) {
            LogSender.logMessage("exception in loadLastSampleData():" + ee.toString());
        }
        return results;
    }

    public float distanceToSaved(Map data) {
        // Requires a current location from the map handler.
        LatLng currentPos = this.mapHandler.getCurrentLocation();
        LatLng lastPos = (LatLng)data.get("latlon");
        Location currentLoc = new Location("currentLoc");
        Location lastLoc = new Location("lastLoc");
        currentLoc.setLatitude(currentPos.latitude);
        currentLoc.setLongitude(currentPos.longitude);
        lastLoc.setLatitude(lastPos.latitude);
        lastLoc.setLongitude(lastPos.longitude);
        // Location.distanceTo returns metres, the unit of maxDistanceMeters.
        return currentLoc.distanceTo(lastLoc);
    }

    public long ageMinutes(Map data) {
        // age_seconds is a boxed Long in the map; integer division truncates, e.g. 179 s gives 2
        // minutes.
        long ageSeconds = (long)data.get("age_seconds");
        return ageSeconds/60;
    }

    /** Check if stand name reminder needs to be displayed
     * @return trigger string display name ("manualStandName"), or "" if display not required.
     */
    public String remind(String username, String manualSessionName) {
        String toTrigger = "";
        try {
            toTrigger = checkReminder(username, manualSessionName);
            if (toTrigger.equals("manualStandName")) {
                showStandNameReminder();
                this.reminderSessionName = manualSessionName; // Save reminder session name in case camera auto starts before returning to main Activity.
            } else {
                // Any other result clears a pending camera-start reminder.
                this.reminderSessionName = "";
            }
        } catch (Exception ee) {
            LogSender.logMessage("remind() method exception:" + ee.toString());
        }
        return toTrigger;
    }

    /**
     * Show stand name reminder after measurement ends, if camera auto started before user was aware of measurement ending.
     * @param submitted_standname  Stand name to compare against this.reminderSessionName
     * @return true if reminder was triggered.
     */
    public boolean remindOnCameraStart(String submitted_standname) {
        boolean wasTriggered = false;
        try {
            // Matches only the name saved by the last remind call that triggered; clearing it
            // afterwards limits this to one repeat.
            if(submitted_standname.equals(this.reminderSessionName)) {
                showStandNameReminder();
                this.reminderSessionName = ""; // Prevent further reminders.
                wasTriggered = true;
            }
        } catch (Exception ee) {
            LogSender.logMessage("remindOnCameraStart exception:" + ee.toString());
        }

        return wasTriggered;
    }

    /** Set or clear session name textbox "sticky reminder"
     */
    public void setStickyReminder(boolean sticky) {
        String viewName = "manualStandName";
        try {
            View v = findView(viewName);
            if (v != null) {
                if (sticky) {
                    int color = Color.parseColor("#88FF0000"); // Translucent red like lipstick.
                    // SRC_ATOP tints the existing background drawable without replacing it; the
                    // null filter below removes the tint.
                    v.getBackground().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                } else {
                    v.getBackground().setColorFilter(null);
                }
            }
        } catch (Exception ee) {
            LogSender.logMessage("setStandNameStickyReminder exception:" + ee.toString());
        }

        // Clearing also forgets the pending camera-start name and stops the blinking.
        if (!sticky) {
            this.reminderSessionName = "";
            stopRemindAnimation();
        }
    }

    /**
     * Save new sample position for use in the future
     * and clear sticky reminders
     */
    public void recordSample(String username, String manualSessionName, LatLng position, long timestamp) {
        // Clearing first ends any reminder tied to the previous sample before the new sample
        // becomes the reference.
        setStickyReminder(false);
        saveSampleData(username, manualSessionName, position, timestamp);
    }
}
