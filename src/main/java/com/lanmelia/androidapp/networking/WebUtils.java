/*
 * Static helpers for the app's HTTP requests. postCommonRequest and postUploadRequest choose an
 * OkHttp client by URL, attach the common headers, record the task under its URL and execute it;
 * the stop methods cancel a recorded task by URL substring. Clients are created lazily. The base
 * client comes with the main-thread Handler used to deliver results, and the figure and upload
 * clients with longer timeouts are derived from it. It also builds the server root URL from the
 * login prefix and resets auth on HTTP 403.
 */
package com.lanmelia.androidapp.networking;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.LanmeliaApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * handles app specific static common tasks
 */
public class WebUtils {
    private static OkHttpClient mOkHttpClient = null;
    private static OkHttpClient mOkHttpGETClient = null;
    public static OkHttpClient mFigureFetchOkHttpClient = null;  // a special client for figure fetches that take way longer
    public static OkHttpClient mUploadClient = null;             // and a variant for image upload
    /**
     * Created with mOkHttpClient in ensureOkHttpClient, so it stays null until the first post goes
     * through getClient. TrestHttpTask delivers results through it.
     */
    private static Handler mUIThreadHandler;
    /**
     * A new post to the same URL replaces the earlier entry, so cancelling by URL reaches only the
     * latest task for it.
     */
    private static HashMap<String, TrestHttpTask> mOngoingTasks = new HashMap<>(12);  // mapping urls to tasks in progress

    public static void addHeadersToRequestBuilder(Request.Builder request) {
        TrestHttpTask.addHeadersToRequest(request, getHeaders());
    }

    /* call to cancel an http task that is known to be ongoing identified by the url */
    public static boolean cancelTask(String url) {
        TrestHttpTask task = mOngoingTasks.get(url);
        return task != null ? task.cancelTask() : false;
    }

    private static boolean cancelTaskUrlContains(String containsStr) {
        // Stops at the first matching URL in HashMap order and returns that task's result. If that
        // task already finished or was cancelled, the result is false and no other match is tried.
        for (String url : mOngoingTasks.keySet()) {
            if (url.contains(containsStr)) {
                return cancelTask(url);
            }
        }
        return false;
    }

    public static void closeConnections() {
        // Evicts idle connections of the base client on a background thread. The figure and upload
        // clients share its pool, being built with newBuilder.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                if (mOkHttpClient != null)
                    mOkHttpClient.connectionPool().evictAll();
            }
        });
    }

    public static void doNoAuthLogin(String username, String pw, final RequestListener listener) {

        ArrayList<Pair<String, String>> postParams = new ArrayList<>();
        postParams.add(new Pair<>("username", username));
        postParams.add(new Pair<>("password", pw));
        postParams.add(new Pair<>("action", "loginV2_noauth"));
        // The result arrives on the main thread through TrestHttpTask and is passed to the
        // listener unchanged.
        postCommonRequest(LanmeliaApp.getLoginManager().getServerUrl() + "mobileLogin/", postParams, new RequestCallback() {
            @Override
            public void onSuccess(String result) {
                listener.onSuccess(result);
            }

            @Override
            public void onFailure(String errMsg) {
                listener.onFailure(errMsg);
            }
        });
    }

    private static void ensureOkHttpClient() {
        if (mOkHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.retryOnConnectionFailure(false).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS);
            mOkHttpClient = builder.build();
            mUIThreadHandler = new Handler(Looper.getMainLooper());
        }
    }

    /* returns a special client for some fetches where timeouts genuinely take long, or uploads */
    private static OkHttpClient getClient(String url) {
        ensureOkHttpClient();

        // URL substrings choose the client: getFigureData gets 240 s limits, otherwise upload gets
        // 60 s, otherwise the 30 s base client. A URL with both substrings gets the figure client
        // because that test comes first.
        if (url.contains("getFigureData")) {
            if (mFigureFetchOkHttpClient == null) {
                OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
                builder.retryOnConnectionFailure(false).connectTimeout(240, TimeUnit.SECONDS).readTimeout(240, TimeUnit.SECONDS).writeTimeout(240, TimeUnit.SECONDS);
                mFigureFetchOkHttpClient = builder.build();
            }
            return mFigureFetchOkHttpClient;
        }
        if (url.contains("upload")) {
            if (mUploadClient == null) {
                OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
                builder.retryOnConnectionFailure(false).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS);
                mUploadClient = builder.build();
            }
            return mUploadClient;
        }
        return mOkHttpClient;
    }

    /* headers sent with every request, including the auth token */
    private static ArrayList<Pair<String, String>> getHeaders() {
        // Built fresh for each request, so the timestamp and auth token are read at post time. A
        // null username is sent as an empty string.
        ArrayList<Pair<String, String>> headers = new ArrayList<>();
        headers.add(new Pair<>("Accept-Language", AppUtils.getLanguageCode()));
        headers.add(new Pair<>("Lanmelia-AppVersion", LanmeliaApp.appState.appVersion));
        headers.add(new Pair<>("Lanmelia-TimeStamp", AppUtils.getCurrentTimestamp()));
        headers.add(new Pair<>("Lanmelia-Username", LanmeliaApp.getLoginManager().getUsername() == null ? "" : LanmeliaApp.getLoginManager().getUsername()));

        DebugLog.log("AuthMgr", "WebUtils getHeaders() auth:" + LanmeliaApp.getLoginManager().getUsername() + " / " + getLanmeliaUrl() + " / " + LanmeliaApp.getLoginManager().getServerUrl());
        headers.add(new Pair<>("Lanmelia-Auth-Token", LanmeliaApp.getLoginManager().getMobileAuthToken()));
        // Locale.US keeps a dot as the decimal separator, so a diagonal of 5.5 is sent as 5.50.
        headers.add(new Pair<>("Lanmelia-Screensize", String.format(Locale.US, "%.2f", AppUtils.getScreenDiagonal())));
        return headers;
    }

    public static OkHttpClient getOkHttpGETClient() {
        // A separate client, not derived from the base one, that retries on connection failure;
        // the posts here do not use it.
        if (mOkHttpGETClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.retryOnConnectionFailure(true).connectTimeout(30, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS);
            mOkHttpGETClient = builder.build();
        }
        return mOkHttpGETClient;
    }

    /* returns the server root address from the app property saved by login operation */
    public static String getLanmeliaUrl() {
        String serverBaseUrl = LanmeliaApp.getLoginManager().getServerPrefix() != null ? LanmeliaApp.getLoginManager().getServerPrefix() : "";
        String resultUrl;
        if (serverBaseUrl.contains("http"))
            resultUrl = serverBaseUrl + "/trest/estima/";  // full address was provided
        else {
            if (isPrivateIP(serverBaseUrl))
                resultUrl = "http://" + serverBaseUrl + "/trest/estima/";
            else if (!serverBaseUrl.isEmpty()) {
                resultUrl = "https://" + serverBaseUrl + "/trest/estima/";
            } else
                resultUrl = "https://www.forestservice.example" + "/trest/estima/";
        }
        DebugLog.log("url", "getLanmeliaUrl returning:" + resultUrl);
        return resultUrl;
    }

    public static Handler getUIThreadHandler() {
        return mUIThreadHandler;
    }

    /* handle some HTTP error codes and server responses */
    public static void handleHttpError(int httpResultCode, String url) {
        // Only 403 is acted on, by resetting the login manager's auth; other codes are ignored.
        if (httpResultCode == 403) {
            LogSender.logMessage("Reseting mobile auth / saved password token due to HTTP 403., user:" + LanmeliaApp.getLoginManager().getUsername() + " info:" + url);
            LanmeliaApp.getLoginManager().resetAuth();
        }
    }

    public static boolean isPrivateIP(String ip) {
        return (ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") || ip.startsWith("192.168") || (ip.startsWith("10.")));
    }

    /* simple post without any file attachments */
    public static void postCommonRequest(String url, List<Pair<String, String>> postParams, RequestCallback respHandler) {
        OkHttpClient client = getClient(url);
        TrestHttpTask task = new TrestHttpTask(client, url, postParams, null, getHeaders(), respHandler);
        // The task is recorded before it executes, so it can be cancelled by URL from the moment
        // it is enqueued.
        mOngoingTasks.put(url, task);
        task.execute();
    }

    /* post including basic form data and uploaded files, used for image upload */
    public static void postUploadRequest(String url, List<Pair<String, String>> postParams, ArrayList<Pair<String, File>> fileParams, RequestCallback respHandler) {
        OkHttpClient client = getClient(url);
        // The file list makes TrestHttpTask build a multipart body; a null list would give the
        // simple body instead.
        TrestHttpTask task = new TrestHttpTask(client, url, postParams, fileParams, getHeaders(), respHandler);
        mOngoingTasks.put(url, task);
        task.execute();
    }

    public static void stopGetUI() {
        // Each stop method cancels at most one ongoing task whose URL contains its substring.
        cancelTaskUrlContains("getui");
    }

    public static void stopReportFetch() {
        cancelTaskUrlContains("mobilepoll");
    }

    public static void stopSendLog() {
        cancelTaskUrlContains("mobileClientLog");
    }

    public static void stopSendQueue() {
        // upload is also the substring that makes getClient choose the upload client.
        cancelTaskUrlContains("upload");
    }
}
