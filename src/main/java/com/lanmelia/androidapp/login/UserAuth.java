/*
 * Holds one login (server prefix, username, password hash with -1 meaning none, and mobile token)
 * and converts it to and from the JSON that AuthorizationMgr keeps in preferences.
 */
package com.lanmelia.androidapp.login;

import android.content.Context;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;

import org.json.JSONException;
import org.json.JSONObject;

public class UserAuth {
    private String serverPrefix = "";
    private String username = "";
    private Integer passwordHash = 0;
    private String mobileAuthToken = "";

    public UserAuth(String username, Integer passwordHash, String token) {
        Context context = LanmeliaApp.getAppContext();
        // The prefix comes from the dev tools setting at construction time and is never updated
        // afterwards.
        this.serverPrefix = MaintenanceActivity.getServerPrefix(context);
        this.username = username;
        this.passwordHash = passwordHash;
        this.mobileAuthToken = token;
    }

    public UserAuth(JSONObject jauth) {
        // Keys are read in order, and if one is missing the remaining fields keep their initial
        // values; for example, passwordHash stays 0, which hasPasswordHash counts as a stored
        // hash.
        try {
            this.username = jauth.getString("username");
            this.serverPrefix = jauth.getString("serverPrefix");
            // The hash is stored as text by toJson.
            this.passwordHash = AppUtils.parseIntOrDefault(jauth.getString("passwordHash"));
            this.mobileAuthToken = jauth.getString("mobileAuthToken");
        } catch (JSONException e) {
            DebugLog.log("UserAuh", "UserAuth constr. from json failed, e:" + e.toString());
        }

    }

    public String getServerPrefix() {
        return this.serverPrefix;
    }

    /**
     * For example, user1 on prefix test gives "auth_user1_test".
     */
    String buildStorageKey() {
        return "auth_" + this.username + "_" + this.serverPrefix;
    }

    public boolean isAuthorized() {
        // Needs a non-empty username, a hash other than null and -1, and a non-empty token; if any
        // one is missing the result is false.
        return this.username != null && !this.username.isEmpty() && this.passwordHash != null && this.passwordHash != -1 && this.mobileAuthToken != null && !this.mobileAuthToken.isEmpty();
    }

    public String getMobileAuthToken() {
        return this.mobileAuthToken;
    }

    public Integer getPasswordHash() {
        return this.passwordHash;
    }

    public boolean hasPasswordHash() {
        return this.passwordHash != null && this.passwordHash != -1;
    }

    public void setPasswordHash(Integer hash) {
        this.passwordHash = hash;
    }

    public JSONObject toJson() {
        JSONObject jauth = new JSONObject();

        try {
            jauth.put("serverPrefix", this.serverPrefix);
            jauth.put("username", this.username);
            if (this.passwordHash == null) {
                // A null hash is written as "", which the JSON constructor later hands to
                // parseIntOrDefault.
                jauth.put("passwordHash", "");
            } else {
                jauth.put("passwordHash", this.passwordHash.toString());
            }

            jauth.put("mobileAuthToken", this.mobileAuthToken);
        } catch (JSONException e) {
            DebugLog.log("UserAuh", "UserAuth toJson() failed, e:" + e.toString());
        }

        return jauth;
    }

    public void setMobileAuthToken(String value) {
        this.mobileAuthToken = value;
    }


    public String getUsername() {
        return this.username;
    }

}
