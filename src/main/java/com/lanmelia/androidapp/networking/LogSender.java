/*
 * Sends app log messages to the debug log and also collects them as one text under the key "log"
 * in private shared preferences, for later upload to the server's mobileClientLog/ endpoint. The
 * static logMessage and flushLogs methods reach the instance held in
 * LanmeliaApp.appState.logSender, so that instance must exist before either is called. Messages
 * pile up through appendLog until uploadLog sends them. After a successful upload, only the text
 * that was sent is removed, and anything added in the meantime is kept.
 */
package com.lanmelia.androidapp.networking;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Pair;

import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.DebugLog;

import java.util.ArrayList;

public class LogSender {
    private SharedPreferences prefs = null;

    public LogSender(Context c) {
        prefs = c.getSharedPreferences("LogSenderStorage", Context.MODE_PRIVATE);
    }

    /**
     * The check is case-sensitive and matches parts of words, so "upload failed" gets the error
     * tag through "fail", but "Error" alone does not.
     */
    public static void logMessage(String message) {
        if (message.contains("exception") || message.contains("error") || message.contains("fail")) {
            DebugLog.log("Sylvan - ERROR",message);
        } else {
            DebugLog.log("SYLVAN",message);
        }
        // Relies on LanmeliaApp.appState.logSender already being set up; every message is also
        // persisted, not just logged.
        LanmeliaApp.appState.logSender.appendLog(message);
    }

    public static void flushLogs() {
        LanmeliaApp.appState.logSender.uploadLog();
    }

    /**
     * Removes every key in this storage, not only "log"; commit writes at once.
     */
    private void clearLog() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    private void appendLog(String newMessage) {
        try {
            String storedLog = prefs.getString("log", "");

            // The limit is checked before appending, so the stored text can pass 20000 by one
            // message: 19990 stored plus a 50-char message gives 20041, and every later message is
            // dropped until an upload clears it.
            if (storedLog.length() >= 20000) {
                return;
            }

            newMessage = storedLog + newMessage + "\n";

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("log", newMessage);

            editor.commit();
        } catch (Exception e) {
            DebugLog.log("logsender","error adding log:" + e.getMessage());
        }
    }

    /**
     * Sends user, appVersion as versionName/versionCode, and the current log text in one request;
     * nothing is cleared until the success callback runs.
     */
    private void uploadLog() {
        try {
            ArrayList<Pair<String, String>> params = new ArrayList();
            params.add(new Pair("user", LanmeliaApp.getLoginManager().getUsername()));
            params.add(new Pair("appVersion", LanmeliaApp.appState.versionName + "/" + LanmeliaApp.appState.versionCode));
            String logMessage = getLog();
            params.add(new Pair("message", logMessage));

            WebUtils.postCommonRequest(LanmeliaApp.getLoginManager().getServerUrl()+"mobileClientLog/", params, new RequestCallback() {
                @Override
                public void onSuccess(String json) {
                    // Messages appended between building the request and this callback stay for
                    // the next upload.
                    String unsent = prefs.getString("log", "");
                    // The storage is wiped and then only the unsent rest is written back, so a log
                    // that matches exactly what was sent ends up with no "log" key.
                    clearLog();
                    // For example, sent "a\n" while storage now holds "a\nb\n", which leaves
                    // "b\n"; if the storage no longer starts with the sent text, all of it is
                    // written back.
                    if (unsent.startsWith(logMessage)) {
                        unsent = unsent.substring(logMessage.length());
                    }
                    if (!unsent.isEmpty()) {
                        prefs.edit().putString("log", unsent).commit();
                    }
                }

                @Override
                public void onFailure(String error) {
                    DebugLog.log("", "ERROR LOG SENDING FAILED");
                }
            });
        } catch (Exception e) {
            // Any exception while building or starting the request throws away the whole stored
            // log.
            clearLog();
            DebugLog.log("","ERROR:Crash during doSendLog(), deleted current log. e:" + e.toString());
        }
    }

    private String getLog() {
        // With no stored log this default text is what gets uploaded.
        return prefs.getString("log", "Nothing to report.");
    }
}
