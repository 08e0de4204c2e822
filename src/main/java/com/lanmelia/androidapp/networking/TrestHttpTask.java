/*
 * Sends one asynchronous OkHttp POST and reports the result to a RequestCallback on the main
 * thread. The constructor only stores the client, URL, form fields, optional files and headers;
 * execute builds the request, enqueues it and keeps the Call so cancelTask can stop it. The body
 * is multipart when a file list is given, raw JSON when the only field is named requestbody, and
 * url-encoded form otherwise. onSuccess gets the body only for HTTP 200, while other codes and IO
 * errors reach onFailure as text.
 */
package com.lanmelia.androidapp.networking;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

// use the HTTPS post client to start an HTTP post
public class TrestHttpTask {
    RequestCallback mRespHandler;
    String mSuccessResult = null;
    String mErrorResult = null;
    OkHttpClient mClient;
    int mHttpStatusCode = -1;
    List<Pair<String, String>> mPostParams;
    ArrayList<Pair<String, File>> mFileParams;
    ArrayList<Pair<String, String>> mHeaders;
    String mUrl;
    /**
     * Null until execute runs, so cancelTask returns false before that.
     */
    Call mCall = null;

    public TrestHttpTask(OkHttpClient client, String url, List<Pair<String, String>> postParams, ArrayList<Pair<String, File>> fileParams, ArrayList<Pair<String, String>> headers, RequestCallback callback) {
        mClient = client;
        mRespHandler = callback;
        mUrl = url;
        mPostParams = postParams;
        mFileParams = fileParams;
        mHeaders = headers;
    }

    /* adds all the headers (from list of pairs) to the request builder */
    public static void addHeadersToRequest(Request.Builder request, ArrayList<Pair<String, String>> headers) {
        // addHeader appends, so repeated names in the list are all sent.
        for (Pair<String, String> p : headers) {
            request.addHeader(p.first, p.second);
        }
    }

    /**
     * Text fields come first, then one part per file. Each file part is named by the pair's first
     * element, uses the file's name as filename and is always typed image/jpg.
     */
    private Request createMultipartRequest() {
        MultipartBody.Builder body = new MultipartBody.Builder();
        for (Pair<String, String> param : mPostParams) {
            body.addFormDataPart(param.first, param.second);
        }
        body.setType(MultipartBody.FORM);
        for (Pair<String, File> fileInfo : mFileParams) {
            body.addFormDataPart(fileInfo.first, fileInfo.second.getName(), RequestBody.create(MediaType.parse("image/jpg"), fileInfo.second));
        }

        RequestBody requestBody = body.build();
        Request.Builder request = new Request.Builder();

        addHeadersToRequest(request, mHeaders);
        return request.url(mUrl).post(requestBody).build();
    }

    /**
     * Only a null file list selects the simple request; an empty list still produces a multipart
     * body.
     */
    private Request createRequest() {
        return (mFileParams == null) ? createSimpleRequest() : createMultipartRequest();
    }

    private Request createSimpleRequest() {
        Request request;
        // Example: a single pair named requestbody holding JSON text is sent as the raw JSON body.
        // Two pairs, or a lone requestbody pair with an empty value, go as form fields.
        String jsonOnly = (mPostParams.size() == 1 && mPostParams.get(0).first.equals("requestbody")) ? mPostParams.get(0).second : "";
        if (jsonOnly.isEmpty()) {
            FormBody.Builder body = new FormBody.Builder();
            for (Pair<String, String> param : mPostParams) {
                body.add(param.first, param.second);
            }
            RequestBody requestBody = body.build();
            Request.Builder builder = new Request.Builder();
            addHeadersToRequest(builder, mHeaders);
            request = builder.url(mUrl).post(requestBody).build();
        } else {
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonOnly);

            Request.Builder builder = new Request.Builder();
            addHeadersToRequest(builder, mHeaders);
            request = builder.url(mUrl).post(requestBody).build();
        }
        return request;
    }

    /* returns true if the call was canceled now, false if there was no call or it was already canceled */
    public boolean cancelTask() {
        if (mCall != null && !mCall.isCanceled()) {
            mCall.cancel();
            return true;
        } else
            return false;
    }

    public void execute() {
        // Each call builds a fresh request and replaces mCall, so cancelTask reaches only the
        // latest call.
        Request request = createRequest();
        mCall = mClient.newCall(request);
        mCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                try {
                    // Runs on an OkHttp thread. The message is logged here and onFailure is posted
                    // to the main-thread handler, skipping a null callback.
                    final String errorResult = "HTTP failure:IOException: " + e.toString();
                    LogSender.logMessage(errorResult);
                    WebUtils.getUIThreadHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mRespHandler != null) {
                                mRespHandler.onFailure(errorResult);
                            }
                        }
                    }, 0);
                } catch (Exception ex) {
                    LogSender.logMessage("execute() onFailure handling exception:" + ex.toString());
                }
            }

            private void handleResponse(final Call call, final Response response) {
                try {
                    // isSuccessful accepts 200 to 299, but only 200 counts here, so for example
                    // 204 is reported as a failure.
                    if (response.isSuccessful() && (response.code() == 200)) {  // everything ok!
                        // string() reads the whole body and closes the response on this thread, so
                        // only the text is posted to the callback.
                        final String body = response.body().string();
                        WebUtils.getUIThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mRespHandler != null) {
                                    mRespHandler.onSuccess(body);
                                }
                            }
                        }, 0);
                    } else {
                        final String errorResult = "HttpTask: http result failure errorcode: " + response.code();
                        WebUtils.getUIThreadHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mRespHandler != null) {
                                    mRespHandler.onFailure(errorResult);
                                }
                            }
                        }, 0);
                        LogSender.logMessage(errorResult);
                        // A 403 also resets the stored auth. This branch closes the response
                        // itself, since its body is never read.
                        WebUtils.handleHttpError(response.code(), mUrl);
                        response.close();
                    }
                } catch (IOException e) {
                    // An error while reading the body takes the same path as a network failure.
                    LogSender.logMessage("HTTP onResponse IOException:" + e.toString());
                    onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, final Response response) {
                try {
                    handleResponse(call, response);
                } catch (Exception e) {
                    // Any other exception is only logged, and the callback is not told.
                    LogSender.logMessage("HTTP onResponse: exception: " + e.toString());
                }
            }
        });
    }
}
