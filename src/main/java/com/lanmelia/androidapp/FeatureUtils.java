/*
 * Feature flags kept as booleans in a preferences file named after the logged-in user, so each
 * user has a separate set and an unknown flag reads as off. Setting a flag to true also sends a
 * local broadcast naming it, while clearing or disabling flags sends nothing.
 */
package com.lanmelia.androidapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanmelia.androidapp.networking.LogSender;

public abstract class FeatureUtils {

    /**
     * Needs the login manager to exist; a different username switches to a different flag set.
     */
    private static String getFeaturePrefsName() {
        return "features_" + LanmeliaApp.getLoginManager().getUsername();
    }

    public static boolean isDirectionAidRequired() {
        return isFeatureEnabled("direction_aid_required");
    }

    public static boolean isFeatureEnabled(String featureName) {

        Context context = LanmeliaApp.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(getFeaturePrefsName(), 0);
        return sp.getBoolean(featureName, false); // Default is that a feature is disabled
    }

    public static boolean isLogStackEnabled() {
        return isFeatureEnabled("logstack");
    }

    // Basal samples are accepted from a roll of -64 instead of -70
    public static boolean useWideBasalRange() {
        return isFeatureEnabled("wide_basal_range");
    }

    public static boolean isSteepSlopesEnabled() {
        return isFeatureEnabled("steep_slopes_env");
    }

    // Not feature but user defined
    public static boolean isDirectionAidOn() {
        return LanmeliaApp.appState.isDirectionAid();
    }

    public static void clearFeatures() {

        Context context = LanmeliaApp.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(getFeaturePrefsName(), 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.clear();
        // apply updates the in-memory preferences at once and writes to disk in the background.
        edit.apply();

        LogSender.logMessage("FeatureUtils cleared feature storage");
    }

    public static void setFeature(String featureName, boolean state) {

        Context context = LanmeliaApp.getAppContext();
        SharedPreferences sp = context.getSharedPreferences(getFeaturePrefsName(), 0);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(featureName, state);
        edit.apply();

        // Only enabling is announced; listeners of this action never learn that a flag was turned
        // off.
        if (state) {
            Intent intent = new Intent("com.lanmelia.androidapp.action.FEATURE_ENABLED");
            intent.putExtra("feature", featureName);
            LocalBroadcastManager.getInstance(LanmeliaApp.getAppContext()).sendBroadcast(intent);
        }

        LogSender.logMessage("FeatureUtils saved feature " + featureName + " enabled:" + state);
    }

    public static boolean isTrailsEnabled() { return isFeatureEnabled("trails"); }
}
