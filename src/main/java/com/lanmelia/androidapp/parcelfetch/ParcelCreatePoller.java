/*
 * Polls a server task until it ends and reports the outcome to one PollListener through
 * runOnUiThread. start stores the task id, listener and activity and sends the first GET. Each
 * PENDING reply schedules the next poll 2000 ms later, while a SUCCESS reply becomes
 * PARCEL_AVAILABLE or PARCEL_UNAVAILABLE and failures become CONNECTION_ERROR or PARSE_ERROR. stop
 * clears the listener, which ends the chain at the next poll and drops any report from a reply
 * already in flight.
 */
package com.lanmelia.androidapp.parcelfetch;

import android.app.Activity;
import android.os.Handler;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.WebUtils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ParcelCreatePoller {
	/**
	 * Static, so shared by every poller: isTimedOut turns true when pollCount reaches 91, since 91
	 * × 2000 = 182000 > 180000.
	 */
	private static int pollIntervalMs = 2000;
	private static int timeoutMs = 180000;
	private String taskId = "";
	private int pollCount = 0;
	private PollListener listener = null;
	private Activity activity = null;
	private boolean isTimedOut() {
		return pollCount * pollIntervalMs > timeoutMs;
	}
	private void poll() {
		DebugLog.log("ParcelCreatePoller", "poll():" + taskId);
		// A null listener means stop was called; returning here ends the chain that a delayed poll
		// would otherwise continue.
		if (listener == null) {
			pollCount = 0;
			return;
		}
		if (isTimedOut()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LogSender.logMessage("ParcelCreatePoller timed out for task id:" + taskId);
					if (listener != null) {
						listener.onParcelStatus("TIMED_OUT", "", "", "");
					}
				}
			});
			pollCount = 0;
			return;
		}
		OkHttpClient client = WebUtils.getOkHttpGETClient();
		String url = LanmeliaApp.getLoginManager().getServerUrl() + "mobile/celerystatus/" + taskId + "/status/";
		Request.Builder requestBuilder = new Request.Builder()
				.url(url);
		WebUtils.addHeadersToRequestBuilder(requestBuilder);
		Request request = requestBuilder.build();
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, final IOException e) {
				LogSender.logMessage("ParcelCreatePoller celerystatus failure, task id:" + taskId);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onParcelStatus("CONNECTION_ERROR", "", "", "");
						}
					}
				});
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// Counted for every HTTP response, including non-200 ones, but not for connection
				// failures.
				pollCount += 1;
				if (response.isSuccessful() && response.code() == 200) {
					final String json;
					try {
						json = response.body().string();
					} catch (IOException e) {
						// a reply that breaks off fails the poll like a lost connection
						onFailure(call, e);
						return;
					}
					JSONObject taskJsonObj = null;

					try {
						taskJsonObj = new JSONObject(json);
						taskJsonObj = taskJsonObj.getJSONObject("task");

						// Any task status other than PENDING and SUCCESS, or a SUCCESS result
						// status other than "ok" and "error", reports nothing and schedules no
						// further poll.
						if (taskJsonObj.getString("status").equals("PENDING")) {
							// new Handler() needs the calling thread's Looper, which the OkHttp
							// callback thread lacks, so the delay is set up on the UI thread.
							activity.runOnUiThread(new Runnable() {// listener called on okhttp thread, runnable for ui stuff
								@Override
								public void run() {
									//post after pollIntervalMs the poll-request again
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											poll();
										}
									}, pollIntervalMs);
								}
							});
						} else if (taskJsonObj.getString("status").equals("SUCCESS")) {
							JSONObject resultJsonObj = taskJsonObj.getJSONObject("result");

							if (resultJsonObj.getString("status").equals("ok")) {
								LogSender.logMessage("ParcelCreatePoller successful fetch:" + taskJsonObj.toString());

								final String parcelId = resultJsonObj.getString("parcel_id");
								final String parcelName = resultJsonObj.getString("parcel_name");

								activity.runOnUiThread(new Runnable() {// listener called on okhttp thread, rnable for ui stuff
									@Override
									public void run() {
										if (listener != null) {
											listener.onParcelStatus("PARCEL_AVAILABLE", parcelId, parcelName, "");
										}
									}
								});
							} else if (resultJsonObj.getString("status").equals("error")) {
								LogSender.logMessage("ParcelCreatePoller parcel unavail. :" + taskId);

								final String message = resultJsonObj.getString("msg");
								activity.runOnUiThread(new Runnable() {// listener called on okhttp thread, runnable for ui stuff
									@Override
									public void run() {
										if (listener != null) {
											listener.onParcelStatus("PARCEL_UNAVAILABLE", "", "", message);
										}
									}
								});
							}
						}
					} catch (JSONException e) {
						// A missing key or an unparseable body ends polling with PARSE_ERROR.
						pollCount = 0;
						LogSender.logMessage("ParcelCreatePoller JSONException e:" + e.toString());

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (listener != null) {
									listener.onParcelStatus("PARSE_ERROR", "", "", "");
								}
							}
						});
					}
				} else {
					// A non-200 reply is closed with no report and no further poll.
					response.close();
				}
			}
		});
	}

	/**
	 * Resets pollCount so a reused poller gets the full timeout again.
	 */
	public void start(String taskId, PollListener listener, Activity activity) {
		this.listener = listener;
		this.taskId = taskId;
		this.activity = activity;
		pollCount = 0;
		poll();
	}

	/**
	 * The listener hears STOP_CALLED synchronously before it is cleared; after that every posted
	 * report sees null and is dropped.
	 */
	public void stop() {
		if (listener != null) {
			listener.onParcelStatus("STOP_CALLED", "", "", "");
		}
		listener = null;
		pollCount = 0;
	}
	//Interface for polling events
	public interface PollListener {
		void onParcelStatus(String status, String parcelid, String name, String errorMsg);
	}
}
