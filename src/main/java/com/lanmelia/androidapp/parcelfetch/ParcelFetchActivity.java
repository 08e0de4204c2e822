/*
 * Shows a parcel list or loads one parcel, then finishes with a result in the
 * "figureFetchResponse" extra. The value is "ok" when parcel JSON was put in
 * MapHandler.pendingJson, with parcelFromCache giving its source; "noparcel" on Cancel;
 * "createParcel" to request map selection; or "error" under RESULT_CANCELED. onCreate picks the
 * mode: a non-empty parcelId extra goes straight to openParcel, otherwise setupParcelList merges
 * cached files and the server list into one filterable list. Cached entries carry "CACHED_FILE"
 * appended to the file name as their id, which openParcel strips to read the file instead of
 * calling the server.
 */
package com.lanmelia.androidapp.parcelfetch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.FeatureUtils;
import com.lanmelia.androidapp.LoadingOverlay;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.dynamicui.ThemedButton;
import com.lanmelia.androidapp.map.MapHandler;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.WebUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParcelFetchActivity extends Activity {
	private EditText searchField = null;
	private ArrayList<ParcelItem> parcels = new ArrayList<ParcelItem>(36);
	private ListView parcelListView;
	/**
	 * Returned with RESULT_OK when the user cancels, unlike finishWithError, which uses
	 * RESULT_CANCELED and "error".
	 */
	private final String noParcelResponse = "noparcel";
	private ThemedButton cancelButton = null;
	private ThemedButton fetchFromMapButton = null;
	private LoadingOverlay loadingView = null;
	private RelativeLayout overlayLayout = null;
	private ParcelAdapter parcelAdapter = null;

	private void finishWithNoParcel() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("figureFetchResponse", noParcelResponse);
		setResult(Activity.RESULT_OK, returnIntent);
		finish();
	}

	private void finishWithError() {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("figureFetchResponse", "error");
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();
	}
	private void ensureOverlayLayout() {
		if (overlayLayout == null) {
			overlayLayout = (RelativeLayout) findViewById(R.id.overlayLayout);
		}
	}

	private void openParcel(final String parcelId, String parcelName) {
		// Example: "plot.json" is listed as "plot.jsonCACHED_FILE", and the replace gives back
		// "plot.json" under MapHandler.getParcelsDir().
		if (parcelId.contains("CACHED_FILE")) {
			String fileName = parcelId.replace("CACHED_FILE", "");
			Intent returnIntent = new Intent();

			MapHandler.pendingJson = MapHandler.readFileText(
					MapHandler.getParcelsDir() + "/" + fileName);
			returnIntent.putExtra("figureFetchResponse", "ok");
			returnIntent.putExtra("parcelFromCache", true);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
			hideLoadingView();
			return;
		}

		// Server path: the overlay shows the parcel name, then a POST with username, parcel id and
		// app version goes to getFigureData/, and the response body becomes
		// MapHandler.pendingJson.
		ensureLoadingView();
		loadingView.show(LanmeliaApp.appState.getLocalizedString("loadingParcel", true), parcelName, null);
		ensureOverlayLayout();
		overlayLayout.setVisibility(View.VISIBLE);
		DebugLog.log("", "Fetching figures");
		List<Pair<String, String>> clientParams = new ArrayList<Pair<String, String>>();
		clientParams.add(new Pair<String, String>("username", LanmeliaApp.getLoginManager().getUsername()));
		clientParams.add(new Pair<String, String>("parcel_id", parcelId));
		clientParams.add(new Pair<String, String>("appVersion", LanmeliaApp.appState.appVersion));
		WebUtils.postCommonRequest(LanmeliaApp.getLoginManager().getServerUrl() + "getFigureData/", clientParams, new RequestCallback() {
			@Override
			public void onFailure(String errorMessage) {
				DebugLog.log("", "Failed to retrieve figure data from server.");
				LogSender.logMessage("postFigureFetch network error");
				hideLoadingView();
				finishWithError();
			}

			@Override
			public void onSuccess(String json) {
				// When WebUtils.mFigureFetchOkHttpClient is null the response is dropped and the
				// activity stays open with no result set.
				if (WebUtils.mFigureFetchOkHttpClient == null) {
					hideLoadingView();
					return;
				}

				DebugLog.log("", "Received figure data");
				Intent returnIntent = new Intent();
				MapHandler.pendingJson = json;
				returnIntent.putExtra("figureFetchResponse", "ok");
				returnIntent.putExtra("parcelFromCache", false);
				setResult(Activity.RESULT_OK, returnIntent);
				finish();
			}
		});
	}

	private void ensureLoadingView() {
		// Created lazily and attached once to overlayLayout, so repeated openParcel calls reuse
		// one overlay.
		if (loadingView == null) {
			loadingView = new LoadingOverlay(this);
			ensureOverlayLayout();
			overlayLayout.addView(loadingView);
		}
	}

	private void setupParcelList() {
		ensureOverlayLayout();
		overlayLayout.setVisibility(View.VISIBLE);
		parcelListView = (ListView) findViewById(R.id.listView1);
		parcelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				ParcelItem p = parcelAdapter.getItem(pos);
				// Entries with an empty parcelId, such as the no-parcels placeholder, ignore taps.
				if (!p.parcelId.isEmpty()) {
					if(searchField != null)
						AppUtils.hideKeyboard( searchField   );
					openParcel(p.parcelId, p.parcelName);
				}
			}
		});
		List<Pair<String, String>> clientParams = new ArrayList<>();
		clientParams.add(new Pair<String, String>("username", LanmeliaApp.getLoginManager().getUsername()));

		cancelButton = (ThemedButton) findViewById(R.id.cancelButton);
		cancelButton.setText(AppUtils.getLocalizedString(R.string.cancel));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finishWithNoParcel();
			}
		});
		// With the flag on, the extra button finishes with "createParcel" instead of a parcel.
		if (FeatureUtils.isFeatureEnabled("fetch_open_data_parcels")) {
			fetchFromMapButton = (ThemedButton) findViewById(R.id.createNewOnMapButton);
			fetchFromMapButton.setVisibility(View.VISIBLE);
			fetchFromMapButton.setText(LanmeliaApp.appState.getLocalizedString("fetchFromMap", true));
			fetchFromMapButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent returnIntent = new Intent();
					returnIntent.putExtra("figureFetchResponse", "createParcel");
					setResult(Activity.RESULT_OK, returnIntent);
					finish();
				}
			});
		}

		//Read existing cached parcel files

		File[] parcelFiles = MapHandler.listCachedFigureFiles();
		// Cached files are added first, so they head the list and server entries are appended
		// after them; each label is the saved link name plus a localized "local" suffix.
		for (File file : parcelFiles) {
			ParcelItem pi = new ParcelItem(file.getName() + "CACHED_FILE",
					MapHandler.loadParcelLink(file.getName()) + " (" + AppUtils.getLocalizedString(R.string.local) + ")");
			parcels.add(pi);
		}

		parcelAdapter = new ParcelAdapter(this, parcels);
		parcelListView.setAdapter(parcelAdapter);
		searchField = (EditText) findViewById(R.id.searchbox);
		searchField.setHint(LanmeliaApp.appState.getLocalizedString("find", true));
		searchField.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			// Each keystroke refilters through the current adapter's Filter using the whole field
			// text.
			public void onTextChanged( CharSequence s, int start,   int before, int count) {
				if (parcelAdapter != null){
				parcelAdapter.getFilter().filter(s.toString());
			}
			}
		});
		WebUtils.postCommonRequest(LanmeliaApp.getLoginManager().getServerUrl() + "mobile/getParcelList/", clientParams, new RequestCallback() {
			@Override
			public void onFailure(String errorMessage) {
				LogSender.logMessage(" figures: failed to retrieve parcel list from server");
				hideLoadingView();
				// The activity closes only when no cached parcel was found; otherwise the local
				// entries stay listed.
				if (parcels.isEmpty()) {
					finishWithError();
				}
			}

			@Override
			public void onSuccess(String json) {
				try {
					DebugLog.log("", " figure parcellist response:" + json);
					JSONObject jsonObject = new JSONObject(json);

					// A missing or non-"success" status closes with "error" even when cached
					// entries are listed.
					if (jsonObject.isNull("status") || !jsonObject.get("status").equals("success")) {
						LogSender.logMessage("postFigureFetch response error:" + json);
						finishWithError();
					} else {

						// data holds the array, parsed from its string form; each element supplies
						// parcel_id and parcel_name.
						JSONArray array = new JSONArray(jsonObject.getString("data"));

						for (int i = 0; i < array.length(); i++) {
							JSONObject jobj = new JSONObject(array.getString(i));
							ParcelItem pItem = new ParcelItem(jobj.getString("parcel_id"), jobj.getString("parcel_name"));
							parcels.add(pItem);
						}


						// parcels also holds the cached entries, so the placeholder appears only
						// when neither source gave a parcel.
						if (parcels.isEmpty()) {
							parcels.add(new ParcelItem("", AppUtils.getLocalizedString(R.string.no_parcels)));
						}
						// A new adapter over the longer list replaces the one set before the
						// request.
						parcelAdapter = new ParcelAdapter(ParcelFetchActivity.this, parcels);
						parcelListView.setAdapter(parcelAdapter);
					}
				} catch (org.json.JSONException e) {
					LogSender.logMessage("postFigureFetch response error (JSON):" + e.toString());
					finishWithError();
				}
				// Runs after the error paths too; in list mode loadingView may not exist, which
				// hideLoadingView checks.
				hideLoadingView();
			}
		});
	}

	private void hideLoadingView() {
		// loadingView is created only by openParcel, so list-mode callers reach this with null.
		if (loadingView != null) {
			loadingView.hide();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String parcelId;
		final String parcelName;

		Intent intent = getIntent();
		if (intent != null && intent.getExtras() != null) {
			Bundle bundle = intent.getExtras();

			parcelId = bundle.getString("parcelId");
			parcelName = bundle.getString("parcelName");
		} else {
			parcelId = "";
			parcelName = "";
		}

		setContentView(R.layout.activity_parcel_fetch);

		if (!parcelId.isEmpty()) {
			// A zero-delay post runs after onCreate returns, with the layout set above already in
			// place.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					openParcel(parcelId, parcelName);
				}
			}, 0);
		} else {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					setupParcelList();
				}
			}, 0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_parcel_fetch, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//disable focus and camera keys
		switch (keyCode) {
			// Focus and camera key presses are consumed here, so they have no effect on this
			// screen.
			case KeyEvent.KEYCODE_FOCUS:
			case KeyEvent.KEYCODE_CAMERA:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
