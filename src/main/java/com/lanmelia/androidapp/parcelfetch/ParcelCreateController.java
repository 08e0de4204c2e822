/*
 * Lets the user pick a map point and request a parcel there. showCreatePanel hides the other views
 * and shows a crosshair with Fetch and Cancel buttons, and Fetch opens a naming dialog whose
 * choices come back to this controller as the NamingCallback. A name, or no name, triggers a POST
 * with the map center, and a returned task id starts a ParcelCreatePoller whose results arrive in
 * onParcelStatus. That method clears the loading overlay and either opens ParcelFetchActivity for
 * the new parcel or shows an error dialog. The fields pendingPosition, parcelName and poller carry
 * state between these steps, and showCreatePanel must run before hideCreatePanel because it
 * creates mapHider.
 */
package com.lanmelia.androidapp.parcelfetch;

import android.app.Dialog;
import android.content.Intent;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidmapsextensions.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.FullScreenAnimator;
import com.lanmelia.androidapp.LoadingOverlay;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.dynamicui.ThemedButton;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.WebUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParcelCreateController  implements ParcelCreatePoller.PollListener, NamingCallback {

	/**
	 * The map this controller's panel and crosshair work on.
	 */
	private GoogleMap mMap;
	private RelativeLayout containerLayout = null;
	private FullScreenAnimator mapHider = null;
	private ThemedButton fetchButton = null;
	private ThemedButton cancelButton = null;
	private MainActivity activity = null;
	private MapCenterLayout mapCenterLayout = null;
	private RelativeLayout createPanel = null;
	private ParcelCreatePoller poller = null;
	private LatLng pendingPosition = null;
	private LoadingOverlay loadingView = null;
	private String parcelName = "";
	private Dialog namingDialog = null;


	/**
	 * Builds a new dialog on each call and keeps it in namingDialog, which the button handlers
	 * dismiss. OK with text calls onNameEntered, OK with an empty field falls back to onAutoName
	 * like the auto-name button, and Cancel calls onCancel. Any exception while building the
	 * dialog is logged and no dialog appears.
	 */
	public void showNamingDialog(final NamingCallback callback) {

		try {
			namingDialog = new Dialog(activity);

			namingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			namingDialog.setContentView(R.layout.dialog_view_queryinput);

			TextView titleView = ((TextView) namingDialog.findViewById(R.id.dialogtitle_view));
			titleView.setText(LanmeliaApp.appState.getLocalizedString("inputNameParcel", true));
			namingDialog.setCancelable(true);

			Button okButton = (Button) namingDialog.findViewById(R.id.button_ok);
			okButton.setVisibility(View.VISIBLE);

			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String value = ((EditText) namingDialog.findViewById(R.id.input_edit)).getText().toString();

					if (!value.isEmpty()) {
						callback.onNameEntered(value); // name given
					} else {
						callback.onAutoName(); // no name
					}
					namingDialog.dismiss();
				}
			});

			Button cancelButton = (Button) namingDialog.findViewById(R.id.button_cancel);
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.onCancel();
					namingDialog.dismiss();
				}
			});

			Button autoNameButton = (Button) namingDialog.findViewById(R.id.button_autoname);
			autoNameButton.setText(LanmeliaApp.appState.getLocalizedString("parcelNameAuto", true));
			autoNameButton.setVisibility(View.VISIBLE);
			autoNameButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					callback.onAutoName();
					namingDialog.dismiss();
				}
			});
			namingDialog.show();//show when all done
		} catch (Exception e) {
			LogSender.logMessage("showParcelNamingQuery crash, probably due to quick logout after login." + e.toString());
		}
	}


	/**
	 * mapHider is only created in showCreatePanel, so this must follow a showCreatePanel call; it
	 * passes the collected views to slideOutAll and hides the crosshair panel.
	 */
	private void hideCreatePanel() {
		mapHider.slideOutAll();
		createPanel.setVisibility(View.GONE);
	}

	private void fetchParcelByPosition(final LatLng location) {

		try {
			// Stored first because setLoading reads it to show the coordinates once a task id
			// arrives.
			pendingPosition = location;

			List<Pair<String, String>> clientParams = new ArrayList<Pair<String, String>>();

			JSONObject requestBody = new JSONObject();


			JSONObject queryBody = new JSONObject();

			JSONArray mPointLocation = new JSONArray();

			mPointLocation.put(location.latitude);
			mPointLocation.put(location.longitude);

			queryBody.put("position", mPointLocation);

			requestBody.put("query", queryBody);
			// An empty name, which both auto-name paths set, leaves parcel_name out of the body.
			if (!parcelName.isEmpty()) {
				requestBody.put("parcel_name", parcelName);
			}

			// The JSON goes as a single requestbody form value, e.g.
			// {"query":{"position":[60.17,24.94]},"parcel_name":"North field"}.
			clientParams.add(new Pair("requestbody", requestBody.toString()));

			WebUtils.postCommonRequest(LanmeliaApp.getLoginManager().getServerUrl() + "mobile/importparcelbyquerymobile/", clientParams, new RequestCallback() {
				@Override
				public void onFailure(String errorMessage) {
					LogSender.logMessage("importparcelbyquerymobile failure:" + errorMessage);

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onParcelStatus("CONNECTION_ERROR", "", "", "");
						}
					});
				}
				@Override
				public void onSuccess(String json) {
					JSONObject jsonObj = null;

					try {
						jsonObj = new JSONObject(json);
					} catch (JSONException e) {
						LogSender.logMessage("importparcelbyquerymobile error1:" + e.getMessage());
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onParcelStatus("PARSE_ERROR", "", "", "");
							}
						});
						return;
					}

					//{"status":"success","data":{"task_id":"ffc69e64-996b-49a6-9bbc-9746bf5b5b8a"}}
					String taskId = "";

					// A status other than "success" is reported as a server error.
					try {
						// A missing data object or task_id lands in the same catch, so taskId
						// stays empty and the polling below is skipped.
						if (jsonObj.getString("status").equals("success")) {
							JSONObject resultObject = jsonObj.getJSONObject("data");
							taskId = resultObject.getString("task_id");
						} else {
							throw new JSONException("status " + jsonObj.getString("status"));
						}
					} catch (Exception e) {
						LogSender.logMessage("importparcelbyquerymobile error2:" + e.getMessage());
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								onParcelStatus("PARSE_ERROR", "", "", "");
							}
						});
					}

					// Polling starts only when a task id was received.
					if (!taskId.isEmpty()) {
						setLoading(true);
						// A new poller is made per request; the field keeps the latest so the
						// overlay's cancel and the TIMED_OUT branch stop that one.
						poller = new ParcelCreatePoller();

						poller.start(taskId, ParcelCreateController.this, activity);
					}
				}
			});
		} catch (Exception e) {

		}
	}

	private void setLoading(boolean isShown){
		if(isShown){
			// Locale.US keeps a decimal point whatever the device language: 60.1234567, 24.9
			// becomes "60.12346, 24.90000". pendingPosition must already be set.
			String latlng = String.format(Locale.US, "%.5f, %.5f", pendingPosition.latitude, pendingPosition.longitude);
			loadingView.show(LanmeliaApp.appState.getLocalizedString("fetchingParcelForPos", true),
					latlng,
					new LoadingOverlay.CancelListener()
					{
						@Override
						public void onCancel(){
							// stop() reports STOP_CALLED back to onParcelStatus, which only hides
							// this overlay and matches no dialog branch.
							if (poller != null) {
								poller.stop();
							}
						}
					});
		}
		else
		loadingView.hide();
	}

	/**
	 * Reached from the dialog's Cancel button; only the panel closes and no request is sent.
	 */
	@Override
	public void onCancel() {
		hideCreatePanel();
	}

	@Override
	public void onParcelStatus(String status, String parcelId, String parcelName, String message) {
		// Runs for every status, so STOP_CALLED and unknown statuses just hide the overlay.
		setLoading(false);

		if (status.equals("PARCEL_AVAILABLE")) {
			Intent i = new Intent(activity, ParcelFetchActivity.class);
			i.putExtra("parcelId", parcelId);
			// The parcelName parameter shadows the field, so the name passed on is the one read
			// from the server result, not the typed one.
			i.putExtra("parcelName", parcelName);
			DebugLog.log("ParcelCreatePoller", "starting parcel loading with parcelId:" + parcelId );

			// ParcelFetchActivity finds the parcelId extra in onCreate and loads that parcel
			// directly instead of listing parcels.
			activity.startActivityForResult(i, 100);
		} else if (status.equals("TIMED_OUT")) {
			// stop() clears the poller's listener and re-enters this method with STOP_CALLED,
			// which only hides the overlay again.
			poller.stop();
			AppUtils.showAppDialog(LanmeliaApp.appState.getLocalizedString("timedOut", true), LanmeliaApp.appState.getLocalizedString("error", true), activity, activity, false, false);
		} else if (status.equals("CONNECTION_ERROR")) {
			AppUtils.showAppDialog(LanmeliaApp.appState.getLocalizedString("connectionError", true), LanmeliaApp.appState.getLocalizedString("error", true), activity, activity, false, false);
		} else if (status.equals("PARSE_ERROR")) {
			AppUtils.showAppDialog(LanmeliaApp.appState.getLocalizedString("serverError", true), LanmeliaApp.appState.getLocalizedString("error", true), activity, activity, false, false);
		} else if (status.equals("PARCEL_UNAVAILABLE")) {
			String msg = LanmeliaApp.appState.getLocalizedString("parcelNotFound", true);
			// A server message "no data" gives the parcelNotFound text followed by " (no data)";
			// an empty message leaves the text alone.
			if(!message.isEmpty())
				msg+=" (" + message+")";
			AppUtils.showAppDialog(msg, LanmeliaApp.appState.getLocalizedString("error", true), activity, activity, false, false);
		}
	}

	@Override
	public void onAutoName() {
		parcelName = "";
		// The map center is read before the panel is hidden, while the crosshair still marks it.
		fetchParcelByPosition(mapCenterLayout.getMapCenter());
		hideCreatePanel();
	}

	@Override
	public void onNameEntered(String value) {
		parcelName = value;
		fetchParcelByPosition(mapCenterLayout.getMapCenter());
		hideCreatePanel();
	}

	public ParcelCreateController(MainActivity mainActivity, GoogleMap gMap) {
		mMap = gMap;

		activity = mainActivity;
		// The activity layout must already hold an R.id.rl RelativeLayout; it receives the panel
		// and the loading overlay.
		containerLayout = (RelativeLayout) activity.findViewById(R.id.rl);

		createPanel = new RelativeLayout(activity);
		createPanel.setVisibility(RelativeLayout.GONE);
		createPanel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

		fetchButton = new ThemedButton(activity);
		fetchButton.setText(LanmeliaApp.appState.getLocalizedString("fetch", true));

		cancelButton = new ThemedButton(activity);
		cancelButton.setText(AppUtils.getLocalizedString(android.R.string.cancel));

		// Both buttons are 100 dp wide at the bottom right; the 110 dp right margin puts Cancel
		// left of Fetch with a 10 dp gap.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100, activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.rightMargin = AppUtils.dpToPx(110, activity);

		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(AppUtils.dpToPx(100, activity), RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lp2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

		fetchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNamingDialog(ParcelCreateController.this);
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCreatePanel();
			}
		});
		mapCenterLayout = new MapCenterLayout(activity, mMap);

		mapCenterLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		createPanel.addView(mapCenterLayout);
		createPanel.addView(cancelButton, lp);
		createPanel.addView(fetchButton, lp2);

		containerLayout.addView(createPanel);

		loadingView = new LoadingOverlay(activity);

		// Added after the panel, so the overlay is drawn above the crosshair and buttons.
		containerLayout.addView(loadingView);

		mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
			@Override
			public void onMapLoaded() {

			}
		});
	}

	public void showCreatePanel() {

		ArrayList<View> viewList = new ArrayList();
		int viewCount = containerLayout.getChildCount();

		for (int i = 0; i < viewCount; i++) {
			View v = containerLayout.getChildAt(i);
			// The panel never gets an id here, so createPanel.getId() is View.NO_ID and every
			// child without an id is also kept visible, along with the rails, the menu and rl.
			if (v.getId() != R.id.leftNavigationRailView &&// do not hide these
					v.getId() != R.id.rightNavigationRailView &&
					v.getId() != R.id.menu_layout &&
					v.getId() != R.id.rl &&
					v.getId() != createPanel.getId())
			{
				viewList.add(v);
			}
		}
		// A fresh animator per call holds the views collected just now; hideCreatePanel later uses
		// the same instance.
		mapHider = new FullScreenAnimator();
		mapHider.setViews(viewList);
		createPanel.setVisibility(RelativeLayout.VISIBLE);
		mapHider.enableFullScreen(false);
	}

}
