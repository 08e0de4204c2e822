/*
 * Polls the server for the session's HTML report on a fixed loop driven by this Handler's own
 * delayed messages. start() queues a fetch message, handleMessage() posts the request, and the
 * success and failure paths each queue the next fetch 12 s later. Results reach the ReportListener
 * either as the report data or as an "error:" string. stop() cancels the queued message and clears
 * the listener, and the response paths check the listener before rescheduling, which ends the
 * loop.
 */
package app.report;

import app.dynamicui.InputsStore;

import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.WebUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportFetcher extends Handler {

	private static String TAG = "Report";
	private static int MESSAGE_FETCH = 1000;

	private ReportListener			listener;

	public interface ReportListener {
		void onReport(String report);
	}


	/**
	 * Builds the poll request as form pairs: username, session, an optional session_id, the
	 * language and the list of required parts.
	 */
	private void doReportFetch() {

		DebugLog.log(TAG, "doReportFetch() Fetching report, messages:" + hasMessages(MESSAGE_FETCH));

		// Without an app state or a manual session there is nothing to request, so the fetch is
		// retried in 12 s; this retry does not check the listener.
		if ( LanmeliaApp.appState == null || LanmeliaApp.appState.getManualSession() == null) {
			LogSender.logMessage("warning: Session name was null in doReportFetch(), restarting fetch....");
			scheduleFetch(12000);
			return;
		}

		ArrayList<Pair<String, String>> dataMap = new ArrayList<>();
		dataMap.add(new Pair<String, String>("username", LanmeliaApp.getLoginManager().getUsername()));
		dataMap.add(new Pair<String, String>("session", LanmeliaApp.appState.getManualSession()));

		if (LanmeliaApp.appState.getSessionId() != null && !LanmeliaApp.appState.getSessionId().isEmpty()) {
			dataMap.add(new Pair<String, String>("session_id", LanmeliaApp.appState.getSessionId()));
		}

		dataMap.add(new Pair<String, String>("lang",AppUtils.getLanguageCode()));

		// The notes and samples lists are requested only when there is no session id and the store
		// holds no inputs for the manual session; otherwise only the HTML report is requested.
		String required = "htmlreport";
		if ((LanmeliaApp.appState.getSessionId() == null || LanmeliaApp.appState.getSessionId().isEmpty()) &&
				InputsStore.getInputsForSession("", LanmeliaApp.appState.getManualSession()).size() == 0) {
			required += ",notesList,samplesList";
		}
		dataMap.add(new Pair<String, String>("required", required));

		WebUtils.postCommonRequest(LanmeliaApp.getLoginManager().getServerUrl() + "mobilepoll/", dataMap, new RequestCallback() {

			public void onFailure(String str) {
				DebugLog.log(TAG, "Fetch report error:" + str);
				onFetchError();
			}

			public void onSuccess(String str) {
				handleReportResponse(str);
			}
		});
	}

	public ReportFetcher() {
	}

	/**
	 * Maps the response to one listener call: a "success" status passes the data field, a body
	 * mentioning "No session with session_id" becomes "error:parcel_out_of_sync", and anything
	 * else becomes "error:no_report".
	 */
	private void handleReportResponse(String response) {

		JSONObject obj = null;
		try {
			obj = new JSONObject(response);
		} catch (JSONException jex) {
			LogSender.logMessage("Report fetch error:" + jex.getMessage());
			onFetchError();
		}

		// When the listener is null, for example after stop(), no new fetch is scheduled, which
		// ends the loop. An unparsable response is retried like a failed fetch.
		if (listener != null && obj != null) {

			try {
				if (obj.getString("status").equals("success")) {
					listener.onReport(obj.getString("data"));
				}
				else if (obj.toString().contains("No session with session_id")) {
					LogSender.logMessage("error: Out of sync parcel detected:" + obj.toString());
					listener.onReport("error:parcel_out_of_sync");
				}
				else {
					listener.onReport("error:no_report");
				}
			}
			catch (JSONException e) {
				// A missing "status" or "data" field ends up here; the next fetch below is still
				// scheduled.
				LogSender.logMessage("ERROR: handling successful report fetch failed!" + e.getMessage());
			}

			DebugLog.log(TAG, "report fetch OK, fetch after 12s.");
			scheduleFetch(12000);
		}
	}

	private void onFetchError() {
		DebugLog.log(TAG, "report fetch ERROR, fetch after 12s");
		// after stop() the listener is cleared, and the loop ends here as well
		if (listener != null)
			scheduleFetch(12000);
	}

	private void scheduleFetch(int duration) {
		DebugLog.log(TAG, "report startFetch called, messages:" + hasMessages(MESSAGE_FETCH));
		// Removing any queued fetch first keeps at most one pending, so repeated start or schedule
		// calls do not multiply the loop.
		removeMessages(MESSAGE_FETCH);
		sendEmptyMessageDelayed(MESSAGE_FETCH, duration);
	}

	/**
	 * Starting point for perpetual looped report fetch
	 * @param duration delay in milliseconds before the first fetch
	 */
	public void start(int duration) {
		DebugLog.log(TAG, "report fetch() called setting running=true this ReportFetcher:" + this);
		scheduleFetch(duration);
	}

	public ReportListener getListener() {
		return listener;
	}

	@Override
	public void handleMessage(Message msg) {
		DebugLog.log(TAG, "report handleMessage calling doReportFetch()");
		doReportFetch();
	}

	public void setListener(ReportListener listener) {
		this.listener = listener;
	}

	public void stop() {
		DebugLog.log(TAG, "report fetcher STOP");
		// Also asks the network layer to stop its report fetch, then drops queued messages; a
		// response that still arrives afterwards finds no listener and does not reschedule.
		WebUtils.stopReportFetch();
		removeMessages(MESSAGE_FETCH);
		listener = null;
		DebugLog.log(TAG, "report fetcher STOP hasMessages:" + hasMessages(MESSAGE_FETCH));
	}
}
