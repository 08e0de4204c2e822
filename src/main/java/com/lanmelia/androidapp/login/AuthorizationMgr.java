/*
 * Keeps the signed-in user's auth record in memory and mirrors it to two private preference files:
 * one keyed per user and server, and one holding only the latest record. The record holds the
 * username, server prefix, password hash and mobile token. The constructor restores the latest
 * record, and loadAuth switches to a stored user. saveAuth both makes a record current and
 * rewrites its per-user entry, and the token setters call it after each change. setPasswordHash
 * only changes memory, so saveCurrentAuth or startSession must follow it; resetAuth wipes both
 * files and is called by the dev tools after the server prefix changes.
 */
package com.lanmelia.androidapp.login;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.WebUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationMgr {
    Context context = null;
    /**
     * Current record; null until a stored record is loaded or saveAuth is given one, so every
     * getter checks for null and falls back to "" or -1.
     */
    private UserAuth userAuth;

    public AuthorizationMgr(Context context) {
        this.context = context;
        // Restores the record written by saveLatestAuth; when none exists, userAuth stays null.
        loadLatestAuth();
    }


    String describeAuth() {
        String info = "no_auth";
        if (this.userAuth != null) {
            info = this.userAuth.buildStorageKey() + ", " + this.userAuth.getMobileAuthToken();
        }
        return info;
    }

    public void resetAuth() {

        DebugLog.log("AuthMgr", "handleServerPrefixChanged (server changed):" + MaintenanceActivity.getServerPrefix(this.context));
        // Both files are cleared with commit, so the wipe is on disk before the blank record below
        // is written.
        SharedPreferences.Editor editorLatest = this.context.getSharedPreferences("lanmelia_auth_latest", Context.MODE_PRIVATE).edit();
        editorLatest.clear();
        editorLatest.commit();
        SharedPreferences.Editor editorRecent = this.context.getSharedPreferences("lanmelia_auth", Context.MODE_PRIVATE).edit();
        editorRecent.clear();
        editorRecent.commit();
        this.userAuth = null;
        // The blank record has an empty username, hash -1 and an empty token, so isAuthorized is
        // false. Its server prefix is read now from the dev tools setting, and saveAuth writes it
        // back into the per-user file under "auth__" plus that prefix.
        this.userAuth = new UserAuth("", -1, "");
        this.saveAuth(this.userAuth);
    }


    public boolean isAuthorized() {
        if (this.userAuth != null) {
            return this.userAuth.isAuthorized();
        }
        return false;
    }

    public void loadAuth(String username) {
        SharedPreferences p = this.context.getSharedPreferences("lanmelia_auth", Context.MODE_PRIVATE);
        // The key comes from a throwaway record, so it pairs the username with the current dev
        // tools prefix. For example, user1 on prefix test reads "auth_user1_test", and an entry
        // saved under another prefix is not found.
        String authJson = p.getString((new UserAuth(username, -1, "")).buildStorageKey(), null);
        try {
            if (authJson != null) {
                JSONObject jauth = new JSONObject(authJson);
                UserAuth uauth = new UserAuth(jauth);
                DebugLog.log("AuthMgr", "AuthorizationMgr load() user:" + uauth.getUsername() + ", server:" + uauth.getServerPrefix());
                // A found record becomes current through saveAuth, which also rewrites the same
                // entry.
                this.saveAuth(uauth);
            } else {
                // No stored entry: a fresh record with hash -1 and no token becomes current in
                // memory only, and nothing is written until a save call.
                UserAuth uauth = new UserAuth(username, -1, "");
                LogSender.logMessage("AuthorizationMgr load() creating new auth:" + uauth.getUsername() + " server:" + uauth.getServerPrefix());
                this.userAuth = uauth;
            }
        } catch (JSONException e) {
            // On unparsable JSON the previous current record stays in place.
            LogSender.logMessage("ERROR: AuthorizationMgr load() exception:" + e.toString());
        }

    }

    public void loadLatestAuth() {
        SharedPreferences p = this.context.getSharedPreferences("lanmelia_auth_latest", Context.MODE_PRIVATE);
        String authJson = p.getString("latest_auth", null);
        if (authJson != null) {
            try {
                JSONObject jauth = new JSONObject(authJson);
                UserAuth uauth = new UserAuth(jauth);
                DebugLog.log("AuthMgr", "AuthorizationMgr loadLatest user:" + uauth.getUsername());
                this.saveAuth(uauth);
            } catch (JSONException e) {
                LogSender.logMessage("ERROR: AuthorizationMgr loadLatest() exception:" + e.toString());
            }
        }

    }

    public String getMobileAuthToken() {
        return this.userAuth != null ? this.userAuth.getMobileAuthToken() : "";
    }


    public Integer getPasswordHash() {
        return this.userAuth != null ? this.userAuth.getPasswordHash() : -1;
    }

    public boolean hasPasswordHash() {
        if (this.userAuth != null) {
            return this.userAuth.hasPasswordHash();
        }
        return false;
    }

    public void resetAuthorization() {
        if (this.userAuth != null) {
            LogSender.logMessage("AuthorizationMgr resetAuthorization() user:" + this.userAuth.getUsername());
            // Only the token is cleared; the username and hash stay, so hasPasswordHash can still
            // be true while isAuthorized turns false.
            this.userAuth.setMobileAuthToken("");
            this.saveAuth(this.userAuth);
        }
    }

    public void saveAuth(UserAuth auth) {
        // Assigned before the null check, so passing null drops the current record without
        // touching storage.
        this.userAuth = auth;
        if (auth != null) {
            SharedPreferences prefs = this.context.getSharedPreferences("lanmelia_auth", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String authKey = auth.buildStorageKey();
            DebugLog.log("AuthMgr", "AuthorizationMgr save() user:" + auth.getUsername());
            editor.putString(authKey, this.userAuth.toJson().toString());
            editor.commit();
        }
    }

    public void saveCurrentAuth() {
        if (this.userAuth != null) {
            saveAuth(this.userAuth);
        }
    }

    public void saveLatestAuth() {
        if (this.userAuth == null) {
            return;
        }
        SharedPreferences recentPrefs = this.context.getSharedPreferences("lanmelia_auth_latest", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = recentPrefs.edit();
        // The latest file holds a single entry that is overwritten each time; the constructor
        // restores it on the next start.
        editor.putString("latest_auth", this.userAuth.toJson().toString());
        editor.commit();
        DebugLog.log("AuthMgr", "AuthorizationMgr saveLatest user:" + this.userAuth.getUsername());
        // The per-user entry is refreshed too, so a later loadAuth by username finds the same
        // data.
        this.saveAuth(this.userAuth);
    }

    public String getServerPrefix() {
        // A loaded record reports the prefix it was created or stored with, which can differ from
        // the current dev tools setting; that setting is read only when no record is loaded.
        return this.userAuth != null ? this.userAuth.getServerPrefix() : MaintenanceActivity.getServerPrefix(this.context);
    }


    public String getServerUrl() {
        return WebUtils.getLanmeliaUrl();
    }


    public void setPasswordHash(Integer hash) {
        if (this.userAuth != null) {
            // Memory only; call saveCurrentAuth or startSession to persist the new hash.
            this.userAuth.setPasswordHash(hash);
        }
    }

    public void updateMobileAuthToken(String token) {
        if (this.userAuth != null) {
            DebugLog.log("AuthMgr", "updateMobileAuthToken user:" + this.userAuth.getUsername());
            this.userAuth.setMobileAuthToken(token);
            this.saveAuth(this.userAuth);
        }
    }

    public String getUsername() {
        return this.userAuth != null ? this.userAuth.getUsername() : "";
    }

    /** Called after a successful online login; keeps the new token and hash for offline logins. */
    public void startSession() {
        saveCurrentAuth();
    }

    /** Stored hash as text, or "" when no hash is stored. */
    public String getStoredPasswordHash() {
        // Uses hasPasswordHash, so the -1 marker yields "" rather than "-1".
        return hasPasswordHash() ? getPasswordHash().toString() : "";
    }

    /** Server notice from the basics (noauth) login data; "" when the server is in normal use. */
    public String getStatusMessage() {
        JSONObject basics = LanmeliaApp.appState.getLoginItem(new ArrayList());
        // optString gives "" when the key is missing, and a null basics item also gives "".
        return basics != null ? basics.optString("status_message") : "";
    }

    /** Whether the server lets users in without a password, from the basics login data. */
    public boolean isPasswordless() {
        JSONObject basics = LanmeliaApp.appState.getLoginItem(new ArrayList());
        return basics != null && basics.optBoolean("passwordless", false);
    }

    /** The server prefix set in the maintenance dev tools, "production" when none is set. */
    public String getEnvironment() {
        // For example, prefix "test" returns "test", while an empty prefix returns "production",
        // including when no record is loaded and no dev prefix is set.
        return getServerPrefix().isEmpty() ? "production" : getServerPrefix();
    }

    /** Prefix for storage keys that belong to this user on this server; also a prefs file name, so no '/'. */
    public String getStoragePrefix() {
        // For example, username user1 on prefix dev/a gives "user1_dev_a".
        return (getUsername() + "_" + getServerPrefix()).replace('/', '_');
    }
}
