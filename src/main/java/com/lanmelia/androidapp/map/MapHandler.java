/*
 * Connects a clustering Google map to the app's figure data, session state and location updates.
 * Figure JSON is placed in the static pendingJson, and handleFigureData parses it into a
 * FigureGroup, draws it, and writes it to a per-user current file; on non-initial loads it also
 * writes a per-parcel cached file whose display title goes into shared preferences. Location
 * updates move the camera while auto-centering is on and post a check that switches the session
 * when the user enters a different figure; marker clicks switch it directly. Session changes go
 * out as local broadcasts, and content-changed broadcasts refresh the session pins. Most methods
 * use the static map and activity that the constructor sets.
 */
package com.lanmelia.androidapp.map;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Pair;
import android.view.View;
import android.widget.ImageButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.androidmapsextensions.ClusterOptions;
import com.androidmapsextensions.ClusterOptionsProvider;
import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.Polyline;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.AppState;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.mapdrawtools.Drawing;
import com.lanmelia.androidapp.mapdrawtools.MapDrawingManager;
import com.lanmelia.androidapp.networking.LogSender;
import com.lanmelia.androidapp.networking.RequestCallback;
import com.lanmelia.androidapp.networking.WebUtils;

import app.mapsettings.LayerItem;
import app.mapsettings.LocationIndicator;
import app.mapsettings.MapSettingsDialog;
import util.Preconditions;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered by the constructor as the map's marker, polyline and camera listener. The map,
 * activity and several flags are static, so they are shared by all instances and outlive any one
 * of them.
 */
public class MapHandler implements GoogleMap.OnPolylineClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {
	private MapSettingsDialog layer = null;
	static String parcelsDirName = "/parcels";
	static String currentFileName = "figures_current.json";
	static String cachedFileName = "figures_cached.json";
	private FigureGroup figures = null;
	private static String parcelNamesPref = "parcel_names";
	private static GoogleMap map;
	private static Activity activity;
	private AppState session = null;
	/**
	 * Starting value used by the recenter button and onCameraChange until the first
	 * onLocationUpdate replaces it.
	 */
	private LatLng currentLocation = new LatLng(61.438275, 23.881223);
	/**
	 * Recomputed on every camera change: true when the camera target is within 0.0001 degrees of
	 * currentLocation, false once the user pans away.
	 */
	public boolean autoCenter = true;
	private static boolean persistFigures = true;
	private static boolean figuresEnabled = true;
	private PinManager figureOverlay = null;
	private MapDrawingManager drawTools = null;
	private MapFigure selectedFigure = null;
	private MapFigure previousFigure = null;
	private MapFigure lastClickedFigure = null;
	public static float defaultZoom = 17, overviewZoom = 14, parcelZoom = 16;
	private ScaleBar scaleBar = null;
	private CountDownTimer zoomTimer = null;
	/**
	 * Filled by callers or by loadLatestParcel and consumed by handleFigureData, which empties it
	 * after success or a JSON error but leaves it set on a "noaccess" or other non-ok status.
	 */
	public static String pendingJson = "";
	private LocationIndicator locationTracker = null;
	private boolean zoomPrefsApplied = false;
	/**
	 * -1 means no user zoom is recorded. Any positive value replaces defaultZoom when
	 * onLocationUpdate recenters.
	 */
	private static float lastUserZoom = -1;
	private static Handler handler;
	/**
	 * stand, processingCheck and location are shared between scheduleFigureCheck and the runnable
	 * it posts.
	 */
	private static MapFigure stand;
	private static boolean processingCheck = false;
	private static LatLng location;
	
	/**
	 * Registered at the end of the constructor and removed only by unregisterReceiver.
	 */
	private BroadcastReceiver sessionChangeReceiver =new BroadcastReceiver(){  
		 @Override  
		 public void onReceive(Context context, Intent intent) {  
			 if (intent.getAction().equals("com.lanmelia.androidapp.action.CONTENT_CHANGED")) {
				 DebugLog.log("", "MapHandler broadcast receiver calling refreshPins (refreshSessionPins), action:" + intent.getAction());
				 figureOverlay.showSessionPins(LanmeliaApp.appState.getManualSession(), LanmeliaApp.appState.getSessionId());
			} 
		 } 
	}; 
	
	public MapHandler(Activity hostActivity, GoogleMap googleMap) {
		// With a null argument nothing is set up: no listeners, overlay, scale bar or receiver.
		if(hostActivity == null || googleMap == null) {
			return;
		}
		
		activity = hostActivity;
		map = googleMap;
		session = LanmeliaApp.appState;
		
		map.setOnMarkerClickListener(this);
		map.setOnPolylineClickListener(this);
		// getActivity returns the static field assigned just above, so this lookup must come after
		// that assignment.
		ImageButton btnRecenter = (ImageButton) getActivity().findViewById(R.id.btnRecenter);
		btnRecenter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing the selection lets the next location check pick the figure at the
				// user's position again.
				resetSelection();
				lastUserZoom = -1; // reset following raw user zoom after recenter
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, defaultZoom));
			}
		});

		map.setOnCameraChangeListener(this);
		if(!AppUtils.hasLocationPermissions(activity)){
			btnRecenter.setVisibility(View.INVISIBLE);
		}

		figureOverlay = new PinManager(map);
		scaleBar = (ScaleBar) hostActivity.findViewById(R.id.map_scale_bar);
		scaleBar.colorMode = ScaleBar.ColorMode.COLOR_MODE_DARK;
		scaleBar.attachMap(map);
		
		// Clustering is configured on the map after the overlay and scale bar are attached to it.
		setupClustering();
		LocalBroadcastManager.getInstance(activity).registerReceiver(sessionChangeReceiver,
				new IntentFilter("com.lanmelia.androidapp.action.CONTENT_CHANGED"));
		
		map.setMyLocationEnabled(false);
	}

	// get file path of the current parcel or of a cached parcel (handled through local file cache)
	public static String getParcelFilePath(String parcelId) {
		Preconditions.checkArgument(LanmeliaApp.getLoginManager().getUsername().isEmpty(), false);
		
		// For username u1, an empty id gives <filesDir>/parcels/u1_figures_current.json and id 42
		// gives <filesDir>/parcels/u1_42_figures_cached.json.
		if(parcelId.isEmpty()) {
			return getParcelsDir() + "/" + LanmeliaApp.getLoginManager().getUsername() + "_" + currentFileName;
		}
		else {
			return getParcelsDir() + "/" + LanmeliaApp.getLoginManager().getUsername() + "_" + parcelId + "_" + cachedFileName;
		}
	}

	public static String getParcelsDir() {
		String dirPath = LanmeliaApp.getAppContext().getFilesDir() + parcelsDirName;
		File file = new File(dirPath + "/");
	    // mkdirs runs on every call, so callers can write into the returned path without creating
	    // it first.
	    file.mkdirs(); // ensure existence of parcel dir

		return dirPath;
	}
	
	public static boolean isFiguresEnabled() {
		return figuresEnabled;
	}

	/**
	 * Debounces camera movement: each call cancels the pending timer and starts a new one-second
	 * one. The drawing load is scheduled, with a further 500 ms delay, only after a full second
	 * without camera changes. Without draw tools it does nothing.
	 */
	private void restartRefreshTimer() {
		if (drawTools == null)
			return;
		
		if(zoomTimer != null)
			zoomTimer.cancel();
		
		zoomTimer = new CountDownTimer(1000, 1000) {	
			@Override
			public void onTick(long millisUntilFinished) { }
			@Override
			public void onFinish() {
				drawTools.scheduleLoad(false, false, 500);
			}
		};
		
		zoomTimer.start();
	}
	
	private void setupClustering() {
        ClusterOptionsProvider optionsProvider = new ClusterOptionsProvider() {
            @Override
            public ClusterOptions getClusterOptions(List markers) {
                ClusterOptions clusterOptions = new ClusterOptions();
                clusterOptions.alpha(0.85f);
                clusterOptions.flat(true);
                clusterOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.cluster));
                return(clusterOptions);
            }
        };
        ClusteringSettings settings = new ClusteringSettings();
        // Clustering applies only once at least 20 markers are present. Markers are added
        // dynamically, and every cluster uses the same flat, 85% opaque icon.
        settings.clusterSize(180);
        settings.enabled(true);
        settings.addMarkersDynamically(true);
        settings.minMarkersCount(20);
        settings.clusterOptionsProvider(optionsProvider);
        map.setClustering(settings);
	}
	
	// compare two sets of WGS84 coordinates for proximity
	private boolean isSameLocation(double lat1, double lng1, double lat2, double lng2) {
		// Both axes must differ by at most 0.0001 degrees. For example, 10.0000 against 10.00005
		// counts as the same, but 10.0000 against 10.0002 does not.
		if(Math.abs(lat1 - lat2) > 0.0001)
			return false;

		if(Math.abs(lng1 - lng2) > 0.0001)
			return false;

		return true;
	}

	public static String loadParcelLink(String parcelFile) {
		SharedPreferences prefs = LanmeliaApp.getAppContext().
				getSharedPreferences(parcelNamesPref, Context.MODE_PRIVATE);
        // The key has the same shape as the path that saveParcel stores, so a bare cached file
        // name finds its group name. Unknown names fall back to "file:" plus the name.
        return prefs.getString(MapHandler.getParcelsDir() + "/" + parcelFile, "file:" + parcelFile);
	}

	// reads the whole file as text, empty if the file does not exist
	public static String readFileText(String filePath) {
		String fileData = "";
		File figuresFile = new File(filePath);
		if(!figuresFile.exists())
			return "";

		try {
			// The buffer is sized to the file length. Any exception is logged and the method
			// returns "", because fileData is assigned only after the read succeeds.
			byte[] buf = new byte[(int)figuresFile.length()];
			FileInputStream r = new FileInputStream(figuresFile);
			r.read(buf);
			r.close();
			fileData = new String(buf);
		}
		catch (Exception e) {
			LogSender.logMessage("readParcel exception:" + e.toString());
		}

		return fileData;
	}

	private void saveParcel(String parcelId, String data) {
		String currentParcelPath = getParcelFilePath(parcelId);
		File parcelFile = new File(currentParcelPath);
		try {
			FileOutputStream fileOut = new FileOutputStream(parcelFile);
			fileOut.write(data.getBytes());
			fileOut.close();
			
			LogSender.logMessage("saved parcel id: " + parcelId);

			// store display title for id
			if(!parcelId.isEmpty() && this.figures != null) {
				SharedPreferences prefs = LanmeliaApp.getAppContext().
						getSharedPreferences(parcelNamesPref, Context.MODE_PRIVATE);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString(currentParcelPath, this.figures.getGroupName());
				prefsEditor.commit();
			}
		}
		catch (Exception e) {
			LogSender.logMessage("saveParcel failed:" + e.toString());
		}
	}

	private void scheduleFigureCheck(final LatLng latLng) {
		// Requests that arrive while a check is posted but not yet run are dropped, so the stored
		// location stays the one from the accepted request.
		if(MapHandler.processingCheck) { // do not add another task if one is running
				DebugLog.log("maphandler", "startCheckFiguresTask change: already processing check figures task.. skipping...");
			return;
		}

		DebugLog.log("maphandler", "startCheckFiguresTask change: NOW STARTING check figures");

		// The no-argument Handler binds to the looper of the thread that first calls here.
		if (MapHandler.handler == null) {
			MapHandler.handler = new Handler();
		}

		MapHandler.location = latLng;
		MapHandler.processingCheck = true;
		MapHandler.handler.post(new Runnable() {
			public void run() {
				// check if we are inside a figure (eg. stand) boundary
				if(figures != null) {
					// findFigureChange returns a figure only when the user is inside a figure that
					// is neither selected nor the previousFigure recorded by a marker click.
					MapHandler.stand = findFigureChange(location);
					DebugLog.log("maphandler", "now in checkfigurestask handler mStandToChange:" + MapHandler.stand);
					if(MapHandler.stand != null) {
						resetSelection(); // clear selected and previous figure
						applyFigure(MapHandler.stand);
					}
				}

				// The flag is cleared inside the runnable, so a new check can be accepted only
				// after this one has run.
				MapHandler.processingCheck = false;
			}
		});
	}
	
	public static Activity getActivity() {
		return activity;
	}
	
	public static File[] listCachedFigureFiles() {
		File dir = new File(getParcelsDir());
		return dir.listFiles(new FileFilter() {
			public boolean accept(File file) {
				boolean isMatch = false;

				try {
					// Matches cached files of the current username only. An exception while
					// checking a name is logged and that file is excluded.
					isMatch = file.getName().contains(cachedFileName) && file.getName().contains(LanmeliaApp.getLoginManager().getUsername());
				}
				catch(Exception e) {
					try {
						LogSender.logMessage("cachedFigureFiles/listFiles accept() method exception:" + e.toString());
					}
					catch(Exception e2) {
						LogSender.logMessage("cachedFigureFiles() main level exception:" + e2.toString());
					}
				}

				return isMatch;
			}
		});
	}

	// changes app session and notifies components through session changed broadcast message
	private void applyFigure(MapFigure figure) {
		// Without a session id, the group's pins are shown before the new session is set.
		if(session.getSessionId().isEmpty()) { // no session yet: show the pins of the figure group
			figureOverlay.showFigureGroup(figures);
		}
		// The session is set and the figure marked selected before SESSION_CHANGED is broadcast,
		// so receivers read the new state.
		session.setSession(figure.name, figure.sessionId);
		figures.setSelectedFigure(figure);
		
		Intent sessionChangedIntent = new Intent("com.lanmelia.androidapp.action.SESSION_CHANGED");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(sessionChangedIntent);
		DebugLog.log("map", "intent sent");
	}

	private MapFigure findFigureChange(LatLng locOrCenter) {
		DebugLog.log("map", "in checkFigureChange");
		if(figures == null) {
			DebugLog.log("map", "checkFigureChange exit - no figure data yet");
			return null;
		}

		// Reaching the figure that was picked by a marker click clears that manual pick. Returns
		// null for no group, a location outside every figure, the group's selected figure, or the
		// previous figure.
		MapFigure figure = figures.findFigureAt(locOrCenter);
		if(figure != null && figure.equals(selectedFigure))
			selectedFigure = null;

		if(figure == null) {
			DebugLog.log("map", "checkFigureChange exit - not inside figure");
			return null;
		}

		if(figure.equals(figures.getSelectedFigure()))
			return null;
		
		if(figure.equals(previousFigure))
			return null;

		return figure;
	}

	// keeps at most five times the parcel amount of cached parcel files, oldest are removed first
	public static void clearCachedParcels() {
		// For example, with parcel amount 2 the limit is 10. With 13 cached files, sorting by
		// lastModified puts the oldest first, and the first 3 are deleted. The counter counts
		// deletion attempts, not successful deletions.
		int maxStores = LanmeliaApp.appState.getParcelAmount() * 5;
		File[] parcelFiles = listCachedFigureFiles();
		Arrays.sort(parcelFiles, new Comparator() {
			    public int compare(Object o1, Object o2) {
			    	Long date1 = Long.valueOf(((File) o1).lastModified());
			    	Long date2 = Long.valueOf(((File) o2).lastModified());
			        return date1.compareTo(date2);
			    }
		 });
		
		if(parcelFiles == null || parcelFiles.length <= maxStores)
			return;
		
		int removeAmount = parcelFiles.length - maxStores;
		int counter = 0;
		for(File f : parcelFiles) {
			f.delete();
			counter++;
			if(counter >= removeAmount)
				break;
		}
		
		LogSender.logMessage("clearCachedParcels removed " + counter + " cached parcels from disk.");
	}

    public static void clearFigureCache() {
        // listCachedFigureNames matches current-figure files of every user, so this deletes those
        // files, not the per-parcel cached ones.
        for(String figuresName : listCachedFigureNames()) {
        	String fullPath = getParcelsDir() + "/" + figuresName;
        	AppUtils.deleteFile(fullPath);
            LogSender.logMessage("clearFigureCache():" + fullPath);
        }
    }
	
	private void resetSelection() {
		this.previousFigure = null;
		this.selectedFigure = null;
	}
	
	// get file names of the current figures files
    public static String[] listCachedFigureNames() {
    File dir = new File(getParcelsDir());
    return dir.list(new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.contains(currentFileName);

        }
    });
}
	
	public static boolean isPersistFigures() {
		return persistFigures;
	}
	
	public LatLng getCurrentLocation() {
		return currentLocation;
	}
	
	public void handleFigureData(boolean initialLoad) {
		if(pendingJson.isEmpty())
			return;

		try {
			JSONObject figureData = new JSONObject(pendingJson);

			// Menus are applied before the status is checked, so the UI structures update even for
			// a "noaccess" response.
			if(!figureData.isNull("menus")) {
				LanmeliaApp.appState.dynamicUIManager.updateUiStructures(figureData.getString("menus"));
			}

			String status = figureData.getString("status");
			if(status.equals("noaccess")) {
				DebugLog.log("map", "Figure support disabled for user.");
				return;
			}

			if(!status.equals("ok")) {
				DebugLog.log("map", "Non-ok status for figure fetch: "+status);
				return;
			}

			// clear current data:
			if(this.figures != null) {
				figures.clear();
			}

			this.figures = new FigureGroup(figureData, initialLoad);
			this.figures.addToMap(MapHandler.map, MapHandler.activity);
			figureOverlay.showFigureGroup(this.figures);
			
			// PARCEL_CHANGED is sent only after the new group is drawn and its pins are shown.
			Intent parcelChangedIntent = new Intent("com.lanmelia.androidapp.action.PARCEL_CHANGED");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(parcelChangedIntent);
		}
		catch (JSONException e) {
			LogSender.logMessage("could not handle figure data:" + e.getMessage());
			pendingJson = "";
			return;
		}

		DebugLog.log("map", "Starting to save figures...");
		// The JSON is always written as the current file. An initial load came from that same
		// current file (see loadLatestParcel), so the per-parcel copy and pruning run only for
		// freshly fetched data.
		saveParcel("", pendingJson);
		
		if(!initialLoad) {
			try {
				saveParcel(figures.getGroupId(), pendingJson);
				
				clearCachedParcels();
			}
			catch(Exception e) {
				LogSender.logMessage("Failed to write figures.:" + e.getMessage());
			}
		}

		// Reapplies the stored label visibility to the newly created group.
		setPersistFigures(persistFigures);
		DebugLog.log("map", "Figures stored OK.");
		pendingJson = "";
	}

	public boolean hasFigures() {
		FigureGroup figures = this.getFigures();
		// True only when a group is loaded and one of its figures is selected.
		return (figures != null  && figures.getSelectedFigure() != null);
	}

	/*
	 * loads last user "current figures" file 
	 * returns true / false if parcel file was loaded / not loaded
	 */
	public boolean loadLatestParcel() {
		DebugLog.log("", "figure loadLatestParcel");
		// Runs only when no group is loaded, so it cannot replace figures that are already shown.
		if(this.figures != null)
			return false;
		
		pendingJson = readFileText(MapHandler.getParcelFilePath(""));

		if (pendingJson.length() > 0) {
			LogSender.logMessage("Loaded cached parcel/figures.");
			handleFigureData(true);
			return true;
		}

		return false;
	}
	
	// handles the user's own location - currentLocation
	public void onLocationUpdate(Location location) {
		currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
		final float currentGpsAccuracy = location.getAccuracy();
        
		if(locationTracker != null) {
			locationTracker.updateLocation(location);
		}

		// on the first accurate location reset zoom limits if a google layer is selected
		if(!zoomPrefsApplied) {
			// getAccuracy is in meters, so this waits for a fix better than 1500 m with a layer
			// dialog set. zoomPrefsApplied is set only inside this branch, so an inaccurate fix
			// retries on the next update.
			if(currentGpsAccuracy < 1500 && layer != null) {
				LayerItem selectedLayer = layer.getSelectedItem();
				
				// GoogleMap.MAP_TYPE_NORMAL =1
				if(selectedLayer != null && selectedLayer.mapType > 0) {
					map.resetMinMaxZoomPreference();
					DebugLog.log("LOCATION_ZOOM", "using google layer, calling resetMinMaxZoomPreference()");
				}
				else {
					DebugLog.log("LOCATION_ZOOM", "using custom layer, keeping current min/max zoom setting");
				}
		        zoomPrefsApplied = true;
			}
		}

		// For example, a recorded user zoom of 12 recenters at 12, while -1 recenters at
		// defaultZoom 17.
		float zoomLevel = lastUserZoom > 0 ? lastUserZoom : defaultZoom;
		if(autoCenter)
			map.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, zoomLevel));

		// The figure check runs on every update, even when the camera is not moved.
		scheduleFigureCheck(this.currentLocation);
	}

	public GoogleMap getMap() {
		return map;
	}
	
	
	
	public void pauseLocationTracking() {
		if(locationTracker != null)
			locationTracker.onPause();
	}
	
	
	public void reloadFigureData() {
		if(getFigures() == null) // no figures loaded
			return;
		
		ArrayList<Pair<String, String>> postVars = new ArrayList<Pair<String, String>>();
		postVars.add(new Pair<String, String>("username", LanmeliaApp.getLoginManager().getUsername()));
		postVars.add(new Pair<String, String>("parcel_id", this.figures.getGroupId()));
		postVars.add(new Pair<String, String>("appVersion", LanmeliaApp.appState.appVersion));
		String postUrl = LanmeliaApp.getLoginManager().getServerUrl() + "getFigureData/";

		// This request refreshes only the dynamic menus from the response. The loaded figures and
		// the saved files stay as they are.
		WebUtils.postCommonRequest(postUrl, postVars, new RequestCallback() {
			@Override
			public void onFailure(String responseMessage) {
				DebugLog.log("", "Failed to retrieve figure data from server (reload).");
				LogSender.logMessage("postFigureFetch network error");
			}

			// Returns early when the figure fetch client has been set to null. Parse errors are
			// logged.
			@Override
			public void onSuccess(String resultData) {
				// abort if the figure fetch client has been released
				if(WebUtils.mFigureFetchOkHttpClient == null)
					return;

				try {
					DebugLog.log("", "Received figure data");
					JSONObject figureData = new JSONObject(resultData);
					
					if(!figureData.isNull("menus")) {
						LanmeliaApp.appState.dynamicUIManager.updateUiStructures(figureData.getString("menus"));
					}
				}
				catch (Exception e) {
					LogSender.logMessage("reloadParcelDynUI failed after successful server response:" + e.toString());
				}			
			}
		});
	}

	public void startLocationTracking() {
        // The tracker is created once, when permissions exist. Later calls only resume it.
        if(locationTracker == null && AppUtils.hasLocationPermissions(activity)) {
        	locationTracker = new LocationIndicator(this);
        }
        
        if(locationTracker != null)
        	locationTracker.onResume();
	}
	
	public void setDrawTools(MapDrawingManager drawTools) {
		this.drawTools = drawTools;
	}
	
	public void setPersistFigures(boolean persistFigures) {
		// With no group loaded, the static flag is left unchanged as well, so the setting is not
		// remembered.
		if(figures == null)
			return;
		
		figures.setLabelsVisible(persistFigures);
		MapHandler.persistFigures = persistFigures;
	}
	
	public void setFiguresEnabled(boolean figuresEnabled) {
		// As in setPersistFigures, the flag is stored only while a group is loaded.
		if(figures == null)
			return;
		
		figureOverlay.setPointLabelsShown(figuresEnabled);
		MapHandler.figuresEnabled = figuresEnabled;
	}

	public void setLayer(MapSettingsDialog layer) {
		this.layer = layer;
	}
	
	public void release() { // clear figures and pins from the map
		if(this.figures != null) {
			this.figures.clear();
			this.figures = null;
		}
		
		if(this.figureOverlay != null)
			this.figureOverlay.clearAllPins();
	}

	public void unregisterReceiver() { // at the host activity's destroy
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(sessionChangeReceiver);
	}

	public FigureGroup getFigures() {
		return this.figures;
	}
	
	public void removeOutOfSyncParcel(boolean removeCachedAndCurrent) {
		if(figures == null)
			return;
		
		// Needs a loaded group for its id. It deletes the current file, optionally the cached
		// file, and then removes everything from the map.
		AppUtils.deleteFile(MapHandler.getParcelFilePath(""));
		LogSender.logMessage("deleted out of sync current parcel");
		
		if(removeCachedAndCurrent) {
			AppUtils.deleteFile(MapHandler.getParcelFilePath(figures.getGroupId()));
			LogSender.logMessage("deleted out of sync cached parcel id:" + figures.getGroupId());
		}
		this.release();
	}

	// get parcel title of groupid, if available else return empty string
	public String getParcelName() {
		return this.figures != null ? this.figures.getSelectedTitle() : "";
	}

	@Override
	public void onCameraChange(CameraPosition pos) {
		if(scaleBar != null)
			scaleBar.refresh();
			
		if(this.currentLocation == null)
			return;
		
		// For example, with defaultZoom 17 a zoom of 15.5 is recorded as the user zoom, but 16.5
		// is not. Zoom levels of 5 or less are ignored.
		if(Math.abs(pos.zoom - defaultZoom) > 1.0f && pos.zoom > 5.0f) {
			lastUserZoom = pos.zoom;
		}

		DebugLog.log("figure", "cam change:" + pos.target.latitude + " zoom:" + pos.zoom);
		
		// Auto-centering stops when the user pans away and resumes when the camera returns near
		// the user's location.
		if(!isSameLocation(this.currentLocation.latitude, this.currentLocation.longitude, pos.target.latitude, pos.target.longitude)) {
			if(pos.target.latitude != 0 || pos.target.longitude != 0) // a 0,0 target leaves autoCenter unchanged
				autoCenter = false;
		}
		else
			autoCenter = true;
		
		// Keeps the camera zoom between 4 and 20.
		if(pos.zoom < 4.0f)
			map.moveCamera(CameraUpdateFactory.zoomTo(4));
		if(pos.zoom > 20.0f)
			map.moveCamera(CameraUpdateFactory.zoomTo(20));
			
		restartRefreshTimer();
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		try {
			if(figures == null)
				return true;

			// if marker click is consumed: return true..
			// similarly, if want to allow default action: return false..
			if (marker != null && marker.getTitle() != null && marker.getData() != null) {
				// Markers with both a title and data only open an info dialog and do not go
				// through figure handling.
				AppUtils.showAppDialog(marker.getData().toString(), marker.getTitle(), activity.getWindow()
						.getContext(), null, false, true);
				return true;
			}

			// handle figures:
			MapFigure figure = figures.findFigureByMarker(marker);
			// A click selects the figure directly. previousFigure records the figure at the user's
			// position, so the next location check does not switch straight back to it.
			if (figure != null) {
				DebugLog.log("markerclick", "marker clicked:" + figure.sessionId);
				applyFigure(figure);

				selectedFigure = figure;
				previousFigure = figures.findFigureAt(currentLocation);
			}

			// A second consecutive click on the same figure zooms to its center at 17.25.
			if (lastClickedFigure != null && lastClickedFigure.equals(figure)) {
				map.animateCamera(CameraUpdateFactory.newLatLngZoom(figure.center, (defaultZoom + 0.25f)));
			}
			lastClickedFigure = figure;
		} catch (Exception e) {
			LogSender.logMessage("ERROR, exception in MapHandler onMarkerClick(), exc:" + e.toString());
		}

		// regardless, click is consumed here
		return true;
	}
	
	@Override
	public void onPolylineClick(final Polyline polyline) {
		// Only polylines whose tag contains "drawing" are handled, and their data is expected to
		// be a Drawing.
		if(!polyline.getTag().toString().contains("drawing"))
			return;

		// only process poly click if no overlay tool is currently active (such as point drawing)
		if(this.drawTools != null && this.drawTools.isOverlayVisible())
			return;
		
		final Drawing drawing = (Drawing) polyline.getData();
		DebugLog.log("DRAWING", "drawing polyline clicked, id:" + drawing.getId());
		drawing.setEmphasized(true);
		
		// removeEntryQuestion
		AppUtils.showChoiceDialog(LanmeliaApp.appState.getLocalizedString("removeEntryQuestion", true) + " ?", "FIELDAPP", activity
                , new AppUtils.DialogActionListener() {
			@Override
			public void onOptionSelected(String action) {
				// The emphasis is removed for any choice. The drawing is deleted only on "ok" and
				// only while draw tools are set.
				drawing.setEmphasized(false);
				if (action.equals("ok") && MapHandler.this.drawTools != null)
					MapHandler.this.drawTools.deleteDrawing(drawing.getId());
				}
		});
	}

	public void switchSession(String session, LatLng coordinate) {
		// The highlight is cleared before the session changes, so no figure stays selected during
		// a manual session.
		if(this.figures != null) // de-emphasize current stand
			this.figures.setSelectedFigure(null);

		// fall back to the manual session when no session is given
		if(session.isEmpty()) {
			// An empty session falls back to the stored manual session, which is reloaded first.
			LanmeliaApp.appState.loadManualSession();
			session = LanmeliaApp.appState.getManualSession();
		}
		
		LanmeliaApp.appState.setManualSession(session);
		
		Intent sessionChangedIntent = new Intent("com.lanmelia.androidapp.action.SESSION_CHANGED");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(sessionChangedIntent);
		
		// Pins are shown for the manual session with an empty session id.
		figureOverlay.showSessionPins(session, "");
		if(coordinate != null) {
			// Auto-centering is turned off before the camera jumps to the coordinate at parcelZoom
			// 16, so the next location update does not pull the camera back.
			this.autoCenter = false;
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinate, parcelZoom));
		}
	}
}
