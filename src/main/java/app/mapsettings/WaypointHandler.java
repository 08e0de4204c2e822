/*
 * Records GPS trails on a map and shows stored trails that lie near the current location. Location
 * fixes arrive through handleLocationChanged. While the record button has switched recording on,
 * each accepted fix is appended to a text log file and drawn as a segment. Stopping the recording
 * parses that file into a JSON trail, saves it to SharedPreferences and queues it for upload.
 * Drawing is rebuilt from stored option lists: showWaypointsByLocation, posted through a Handler,
 * clears the disk trails and redraws those with an end within visibleGeoRadius. The static
 * cleanupStorage deletes the oldest stored trails once the count limits are passed.
 */
package app.mapsettings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.FeatureUtils;
import com.lanmelia.androidapp.MainActivity;
import com.lanmelia.androidapp.R;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointHandler {

    static String trailsDirName = "/trails";
    /**
     * Appended to the login storage prefix to name the SharedPreferences file that holds the
     * trails; each entry is one trail, stored as a JSON string with a "waypoints" array under its
     * note id.
     */
    private static String storageKeySuffix = "waypoints";

    /**
     * Switched only by toggleTrailRecording; it gates logging in handleLocationChanged and freezes
     * the enabled state of the record button while true.
     */
    private boolean recording = false;

    /**
     * Metres, compared with Location.getAccuracy; a fix less accurate than this is never recorded,
     * and it disables the button when not recording.
     */
    private int maxInaccuracy = 75;
    /**
     * Kilometres: isWithinRadius multiplies it by 1000 before comparing it with a distance in
     * metres.
     */
    private int visibleGeoRadius = 10;
    /**
     * Metres; a recording fix closer than this to the previous recorded fix is skipped.
     */
    private int minWpDistance = 3;
    /**
     * Metres; a jump larger than this between recorded fixes stops the recording.
     */
    private int maxWpDistance = 125;
    /**
     * Minutes; showWaypointsByLocation multiplies it by 60000 to compare it with Location times in
     * milliseconds.
     */
    private int wpUpdateInterval = 5;

    /**
     * Start of the next drawn segment; reset to null for each new log file, so the first fix of a
     * recording draws a marker instead of a segment.
     */
    private Location prevRecordedLocation = null;

    private GoogleMap map = null;
    private MainActivity activity = null;

    /**
     * Every stored trail as a JSON object, filled from storage at construction and appended after
     * each finished recording.
     */
    private JSONArray trailsJson = null;
    /**
     * Live markers on the map; removeMapOverlays removes these, while markerOptionsList keeps what
     * refreshMarkers redraws.
     */
    private ArrayList startEndMarkers = new ArrayList();
    private ArrayList markerOptionsList = new ArrayList();
    /**
     * Live polylines paired with polylineOptionsList, kept the same way as the marker lists.
     */
    private ArrayList polylines = new ArrayList();
    private ArrayList polylineOptionsList = new ArrayList();

    private ImageButton recordButton = null;

    private Location lastKnownLocation = null;

    private File logFile = null;
    /**
     * Increased after each finished recording, so the next session writes to a differently named
     * gpslogcache file.
     */
    private int logIndex = 0;

    /**
     * Location time of the last non-skipped redraw; it starts at 0, so the first unforced call
     * passes the interval check.
     */
    private long lastUpdateTime = 0;
    private Animation blinkAnimation = null;
    /**
     * Created lazily from the drawable on the first marker and reused for every later one.
     */
    private BitmapDescriptor markerIcon = null;

    /* Constructor */
    public WaypointHandler ( MainActivity _activity, GoogleMap _map) {

        DebugLog.log("waypoints", "waypoints waypointHandler onCreate");

        // Settings and stored trails are loaded before the last location because loadLastLocation
        // posts a forced draw that reads visibleGeoRadius and trailsJson.
        activity = _activity;
        map = _map;
        lastUpdateTime = 0;

        loadGpsSettings();
        loadWaypoints();
        loadLastLocation();

        recordButton = (ImageButton) activity.findViewById(R.id.mapRecordTrailButton);
        // Kept disabled until a fix within maxInaccuracy reaches enableRecordButton.
        recordButton.setEnabled(false);

        recordButton.setOnClickListener(
                new View.OnClickListener() { // anonymous OnClickListener for the record button
                    @Override
                    public void onClick(View v) {
                        toggleTrailRecording();
                    }
                }
        );

        // Visibility is only ever raised here; when the feature is off the button keeps whatever
        // visibility the layout gives it.
        if (FeatureUtils.isTrailsEnabled()) recordButton.setVisibility(View.VISIBLE);

        // blinking animation for when we're recording
        blinkAnimation = new AlphaAnimation(1.0f, 0.2f);
        // Fades alpha from 1.0 to 0.2 over 750 ms, then back, without end, until
        // toggleTrailRecording clears it.
        blinkAnimation.setDuration(750);
        blinkAnimation.setRepeatCount(Animation.INFINITE);
        blinkAnimation.setRepeatMode(Animation.REVERSE);

    }

    /** Return map of stats:
     * trailCount (number of stored trails)
     * pointCount (count for all points in stored trails)
     */
    private static Map trailStorageStats() {
        // Both counts are boxed Doubles because cleanupStorage casts them back with (Double). An
        // entry that fails to parse, or lacks a waypoints array, still counts as a trail but adds
        // no points. Example: entries holding 40 and 60 points give trailCount 2.0 and pointCount
        // 100.0.
        Map<String, ?> prefsMap = LanmeliaApp.getAppContext()
                .getSharedPreferences(
                        LanmeliaApp.getLoginManager().getStoragePrefix() + storageKeySuffix,
                        Context.MODE_PRIVATE)
                .getAll();

        double trailCount = prefsMap.size();
        double pointCount = 0d;
        String waypointData = "";
        JSONObject json = null;
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            try {
                waypointData = entry.getValue().toString();
                json = new JSONObject(waypointData);
                pointCount = pointCount + json.getJSONArray("waypoints").length();
            } catch (Exception e){
            }
        }
        Map stats = new HashMap();
        stats.put("trailCount", trailCount);
        stats.put("pointCount", pointCount);

        DebugLog.log("waypoints", "waypoints trailStorageStats, trails:" + trailCount + ", pointCount:" + pointCount);

        return stats;
    }

    /**
     *  Appends a line to the GPS log file
     */
    private boolean appendToLog(String line) {
        try {
            // Opened in append mode and closed after one line, so each accepted fix is on disk
            // before the next arrives. On failure the method returns false, and
            // handleLocationChanged then neither draws the point nor advances
            // prevRecordedLocation.
            BufferedWriter out = new BufferedWriter(new FileWriter(logFile.getPath(), true));
            out.append(line);
            out.newLine();
            out.close();
        }
        catch (Exception e) {
            LogSender.logMessage("writeLog error: " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Adds trail based on JSON object input
     */
    private void addWaypointPins(JSONObject waypoint, Location loc) {

        JSONArray jArray = null;
        try {
            jArray = waypoint.getJSONArray("waypoints");
            // Trails with zero or one point are not drawn at all.
            if (jArray.length() <= 1) {
                DebugLog.log("waypoints", "waypoints addWaypointPins <= 1 point waypoint detected!!");
                return; // Do not draw one point trails
            }

            ArrayList<LatLng> points = new ArrayList<LatLng>();

            for (int i = 0; i < jArray.length(); i++) {
                // A missing lat or long key throws JSONException, which is caught below and skips
                // the rest of this trail only.
                JSONObject jObj = jArray.getJSONObject(i);

                Double lat = (Double) jObj.get("lat");
                Double lng = (Double) jObj.get("long");

                points.add(new LatLng(lat.doubleValue(),lng.doubleValue()));
            }

            if (points.size() > 1) {
                LatLng p1 = points.get(0);
                LatLng p2 = points.get(points.size()-1);

                // The trail is drawn when either end lies within the radius; a trail that crosses
                // the area with both ends outside it is not shown. Example with radius 10: start
                // 12 km away and end 3 km away gives true for the end, so it is drawn.
                boolean isStartPointWithinRadius = isWithinRadius(loc, p1.latitude, p1.longitude);
                boolean isEndPointWithinRadius = isWithinRadius(loc, p2.latitude, p2.longitude);

                // If start or end point is within visible radius, display trail
                if (isStartPointWithinRadius || isEndPointWithinRadius) {
                    addTrail(points);
                }
            }
        }
        catch (JSONException e) {
            // A malformed trail is only logged, and the loop in showWaypointsByLocation goes on
            // with the next one.
            LogSender.logMessage("addTrail failed, input:" + waypoint.toString()
                    + ", error: " + e.toString() );
        }
    }

    /**
     * Removes the oldest stored trails when storage limits are exceeded,
     * only when the send queue is empty
     */
    public static void cleanupStorage(int queueCount) {

        // Cleanup is skipped whenever the caller reports a non-zero queue count.
        if (queueCount > 0) {
            LogSender.logMessage("waypoints cleanupStorage() not starting cleanup since queue count is over 0:" + queueCount);
            return;
        }

        try {
            Map stats = trailStorageStats();

            double trailCount = (Double) stats.get("trailCount");
            double pointCount = (Double) stats.get("pointCount");
            // The limit is 15 trails, but it drops to 1 when more than 1000 points are stored.
            // Example: 20 trails with 800 points lose 5; 4 trails with 1200 points lose 3.
            int trailLimit = 15;

            if (pointCount > 1000)
                trailLimit = 1;

            SharedPreferences storage = LanmeliaApp.getAppContext()
                    .getSharedPreferences(
                            LanmeliaApp.getLoginManager().getStoragePrefix() + storageKeySuffix,
                            Context.MODE_PRIVATE);

            Map<String, ?> prefsMap = storage.getAll();

            Map trailAges = new LinkedHashMap();

            if (trailCount > trailLimit) {

                LogSender.logMessage("waypoints cleanupStorage() cleaning up.. trailCount:" + trailCount + ", pointCount:" + pointCount);

                for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
                    try {
                        JSONObject json = new JSONObject(entry.getValue().toString());
                        // Age in milliseconds from getTrailAge; an entry that fails to parse is
                        // logged and left out of trailAges, so it is never chosen for removal.
                        double age = getTrailAge(json);
                        trailAges.put(entry.getKey().toString(), age);
                    } catch (Exception e) {
                        LogSender.logMessage("error:waypoints cleanupStorage() exception in getting trail age:" + e.toString());
                    }
                }

                // Removes exactly the excess over the limit, picked oldest first.
                ArrayList entriesToRemove = getEntriesToRemove((int) (trailCount - trailLimit), trailAges);

                SharedPreferences.Editor storageEdit = storage.edit();
                for (String trailId : (ArrayList<String>) entriesToRemove) {
                    storageEdit.remove(trailId);
                }
                // commit writes synchronously, so the stats read below already reflect the
                // removals.
                storageEdit.commit();
                LogSender.logMessage("waypoints cleanupStorage() cleaning done, entriesToRemove count was:" + entriesToRemove.size());
            }
            else {
                LogSender.logMessage("waypoints cleanupStorage() not cleaning up since trail count below limit:" + trailCount);
            }

            // Recomputed from storage only for the log line.
            Map storageStatsAfterCleaning = trailStorageStats();
            LogSender.logMessage("waypoints cleanupStorage() trails storage count after cleanUp:" + (Double) storageStatsAfterCleaning.get("trailCount") + ", pointCount:" +  (Double) storageStatsAfterCleaning.get("pointCount"));

        } catch (Exception e) {
            LogSender.logMessage("error:WaypointHandler.cleanupStorage() failed:" + e.toString());
        }
    }

    /**
     * creates new GPS log file to local storage
     */
    private boolean createGpsLogFile() {
        try {
            File directory = new File(getLogDir());
            if (!directory.exists()) {
                if (directory.mkdirs()) {
                    DebugLog.log("waypoints", "waypoints log folder created " + directory.getPath());
                }
            }

            // The file name depends on logIndex. Deleting before createNewFile makes sure a
            // leftover file with the same index starts empty.
            String fileName = "gpslogcache" + logIndex + ".txt";

            logFile = new File(directory, fileName);

            logFile.delete();

            logFile.createNewFile();

            // Cleared so the first fix of the new recording is not joined to the last fix of an
            // earlier one.
            prevRecordedLocation = null;
            return true;
        }
        catch (Exception e) {
            LogSender.logMessage("createGPSlogFile: creating new file failed, error: " + e.toString());
            return false;
        }
    }

    private void disableRecordButton() {

        // It does nothing while recording or after setClickable(false), so a button disabled by a
        // log-file failure stays off for this handler's lifetime.
        if ((recordButton != null) && (recordButton.isClickable()) && (!recording))
            recordButton.setEnabled(false);
    }

    /* Add one waypoint/trail to map */
    private void addWaypoint(double lat, double lng, double txlat, double txlng, boolean fromDisk) {
        // Two modes. When (txlat, txlng) is non-zero and differs from (lat, lng), a segment is
        // drawn between them; otherwise a marker is placed at (lat, lng). Callers pass 0, 0 to
        // force a marker. Example: (60.1, 24.9) with tx (60.1001, 24.9) gives a segment; with tx
        // (0, 0) it gives a marker.
        LatLng loc = new LatLng(lat, lng);
        LatLng trailLoc = null;
        if ((txlat != 0.0 || txlng != 0.0) && (txlat != lat || txlng != lng)) {
            trailLoc = new LatLng(txlat, txlng);
            LatLng[] linePoints = {loc, trailLoc};

            PolylineOptions trailOptions = new PolylineOptions().add(linePoints).color(0xFFDDFFDD);
            if (fromDisk) { // from disk
                // zIndex is the tag that clearDiskWaypoints uses: 2 marks disk trails, 1.1 marks
                // live GPS segments, and values above 1.5 count as disk.
                trailOptions.zIndex(2); // disk
            }
            else { // from gps
                trailOptions.zIndex(1.1f);
            }
            Polyline trailPolyline = map.addPolyline(trailOptions);
            polylines.add(trailPolyline);
            polylineOptionsList.add(trailOptions);
        }
        else {

            if (markerIcon == null)
                markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.waypoint);
            MarkerOptions waypointOptions = new MarkerOptions().position(loc).icon(markerIcon);

            // The title "fromDisk" is how clearDiskWaypoints tells disk markers from live ones.
            if (fromDisk)
                waypointOptions.title("fromDisk");

            Marker waypointMarker = map.addMarker(waypointOptions);
            // Centres the icon on the point instead of its bottom edge.
            waypointMarker.setAnchor(0.5f, 0.5f);
            // Both the marker and its options are kept, so removeMapOverlays can take the marker
            // off and refreshMarkers can recreate it.
            startEndMarkers.add(waypointMarker);
            markerOptionsList.add(waypointOptions);
        }
    }

    /** Add trail to map */
    private void addTrail(ArrayList<LatLng> trailPoints) {
        // addWaypointPins only calls this with at least two points, so start and end are distinct
        // list entries.
        LatLng startPoint = trailPoints.get(0);
        LatLng endPoint = trailPoints.get(trailPoints.size()-1);

        PolylineOptions trailOptions = new PolylineOptions().addAll(trailPoints).color(0xFFDDFFDD);

        // The whole trail goes in as one polyline with the disk zIndex; the two calls below add
        // start and end markers tagged fromDisk.
        trailOptions.zIndex(2); // disk
        Polyline trailPolyline = map.addPolyline(trailOptions);
        polylines.add(trailPolyline);
        polylineOptionsList.add(trailOptions);

        addWaypoint(startPoint.latitude, startPoint.longitude, 0, 0, true);
        addWaypoint(endPoint.latitude, endPoint.longitude, 0, 0, true);
    }

    /** Enable the "start recording waypoint"-button */
    private void enableRecordButton() {

        // Uses the same guard as disableRecordButton: no change while recording, or once the
        // button has been made unclickable.
        if ((recordButton != null) && (recordButton.isClickable()) && (!recording)) {
            recordButton.setEnabled(true);
        }

    }

    /**
     * Selection by repeated maximum: each round scans the remaining ages, takes the largest, and
     * removes it from trailAges, so ids come out oldest first. Because the comparison is strict,
     * the first entry met wins a tie, and ages of -1 are never taken. Example: {a:5, b:9, c:2}
     * with entryCount 2 gives [b, a].
     */
    private static ArrayList getEntriesToRemove(int entryCount, Map trailAges) {

        ArrayList entriesToRemove = new ArrayList();
        for (int i = 0; i < entryCount; i++) {
            double maxAge = -1;
            String id = "";

            // find highest age and assign to toRemove
            for (Map.Entry<String, Double> entry : ((Set<Map.Entry<String,Double>>) trailAges.entrySet())) {
                double t = entry.getValue().doubleValue();
                if (entry.getValue() > maxAge) {
                    maxAge = t;
                    id = entry.getKey();
                }
            }
            trailAges.remove(id);
            entriesToRemove.add(id);
        }

        DebugLog.log("waypoints", "waypoints getEntriesToRemove:" + entriesToRemove.size());

        return entriesToRemove;
    }

    /**
     * returns path to local gps log directory
     */
    private static String getLogDir() {
        // Resolves to the app's internal files directory plus /trails/.
        return LanmeliaApp.getAppContext().getFilesDir() + trailsDirName + "/";
    }

    /**
     * Function checks input if it is within visible radius
     */
    private boolean isWithinRadius(Location visibleLocation, Double latitude, Double longitude) {

        // distanceBetween writes the distance in metres into distance[0]. A point exactly on the
        // radius counts as within. Example, radius 10: 9999 m gives 1, which is within; 10001 m
        // gives -1, which is not.
        float[] distance = new float[2];
        Location.distanceBetween(
                visibleLocation.getLatitude(), visibleLocation.getLongitude(),
                latitude, longitude, distance);

        boolean withinRadius = true;
        if (visibleGeoRadius*1000 - distance[0] < 0) {
            withinRadius = false;
        }

        return withinRadius;
    }

    /**
     * load gps waypoint related settings from appState
     * defaults in place if not defined
     */
    private void loadGpsSettings() {

        // Each key present overrides its default. A value that fails getInt jumps to the catch, so
        // the keys after it keep their defaults.
        try {
            // load settings if they exist
            if (LanmeliaApp.appState.gpsSettings != null) {

                if (LanmeliaApp.appState.gpsSettings.has("max_inaccuracy"))
                    maxInaccuracy = LanmeliaApp.appState.gpsSettings.getInt("max_inaccuracy");

                if (LanmeliaApp.appState.gpsSettings.has("visible_geo_radius"))
                    visibleGeoRadius = LanmeliaApp.appState.gpsSettings.getInt("visible_geo_radius");

                if (LanmeliaApp.appState.gpsSettings.has("min_wp_distance"))
                    minWpDistance = LanmeliaApp.appState.gpsSettings.getInt("min_wp_distance");

                if (LanmeliaApp.appState.gpsSettings.has("max_wp_distance"))
                    maxWpDistance = LanmeliaApp.appState.gpsSettings.getInt("max_wp_distance");

                if (LanmeliaApp.appState.gpsSettings.has("wp_update_interval"))
                    wpUpdateInterval = LanmeliaApp.appState.gpsSettings.getInt("wp_update_interval");
            }
        }

        catch (Exception e) {
            LogSender.logMessage("loadGpsSettings parsing error: " + e.toString());
        }
        DebugLog.log("waypoints", "waypoints loadGpsSettings");
    }

    private void loadLastLocation() {

        // initial loc from appState
        if (LanmeliaApp.appState != null && LanmeliaApp.appState.currentLocation != null &&
                LanmeliaApp.appState.currentLocation.latitude != 0 && LanmeliaApp.appState.currentLocation.longitude != 0) {

            lastKnownLocation = new Location("LanmeliaApp");
            lastKnownLocation.setLatitude(LanmeliaApp.appState.currentLocation.latitude);
            lastKnownLocation.setLongitude(LanmeliaApp.appState.currentLocation.longitude);
        }

        // load from disk if unable to load from appsettings above
        if (lastKnownLocation == null) {

            SharedPreferences storage = LanmeliaApp.getAppContext().getSharedPreferences("lastKnownLocation", Context.MODE_PRIVATE);
            storage.edit();

            // Strings written by saveLastLocation; both must be present for a location to be
            // built.
            String lastLocLat = storage.getString("lastLocLat", null);
            String lastLocLng = storage.getString("lastLocLng", null);

            if (lastLocLat != null && lastLocLng != null) {
                lastKnownLocation = new Location("TrailsDisk");
                double lat = Double.parseDouble(lastLocLat);
                double lng = Double.parseDouble(lastLocLng);
                lastKnownLocation.setLatitude(lat);
                lastKnownLocation.setLongitude(lng);
            }
        }

        // refresh markers and draw trails based on app cachad or disk cached location to ensure always showing trails even if location is not present
        if (lastKnownLocation != null) {
            // Forced so the draw ignores the update interval; it runs later, on the Handler.
            postShowWaypoints(lastKnownLocation, true);
            DebugLog.log("waypoints", "waypoints last location loaded from disk, loc: " + lastKnownLocation.getLatitude() + ", " + lastKnownLocation.getLongitude());
        }
    }

    /**
     * Loads saved waypoints to local array
     */
    private void loadWaypoints() {

        Map<String, ?> prefsMap = LanmeliaApp.getAppContext()
                .getSharedPreferences(
                        LanmeliaApp.getLoginManager().getStoragePrefix() + storageKeySuffix,
                        Context.MODE_PRIVATE)
                .getAll();

        // Replaced with a fresh array, not merged. Unparsable entries are logged and skipped,
        // though the logged count below still includes them.
        trailsJson = new JSONArray();
        JSONObject json;
        for (Map.Entry<String, ?> entry : prefsMap.entrySet()) {
            try {
                String waypointData = entry.getValue().toString();
                json = new JSONObject(waypointData);
                trailsJson.put(json);
            } catch (Exception e) {
                LogSender.logMessage("loadWaypoints() exception:" + e.getLocalizedMessage());
            }
        }

        DebugLog.log("waypoints", "waypoints loadWaypoints loaded " + prefsMap.size() + " waypoints");
    }

    /** Explicit method for clearing disk waypoints from polyline and marker options */
    private void clearDiskWaypoints() {

        // Rebuilds both option lists so they keep only live GPS items. Disk items are dropped
        // because addWaypointPins re-adds those near the current location on every redraw.
        ArrayList tempPolylineOptions = polylineOptionsList;
        polylineOptionsList = new ArrayList();

        for (int i = 0; i < tempPolylineOptions.size(); i++) {
            try {
                if (((PolylineOptions) tempPolylineOptions.get(i)).getZIndex() > 1.5f) { // all trails from disk are set to zindex 2.0f, all waypoints from gps use 1.1f
                    polylineOptionsList.remove(tempPolylineOptions.get(i));
                } else {
                    polylineOptionsList.add((PolylineOptions) tempPolylineOptions.get(i));
                }
            } catch (Exception e) {
                DebugLog.log("waypointhandler", "waypoints polylineOptions could not be removed: " + e.toString());
            }
        }

        ArrayList tempMarkerOptions = markerOptionsList;
        markerOptionsList = new ArrayList();

        for (int i = 0; i < tempMarkerOptions.size(); i++) {
            try {
                if((((MarkerOptions) tempMarkerOptions.get(i)).getTitle() != null) && (((MarkerOptions) tempMarkerOptions.get(i)).getTitle().equals("fromDisk"))) {  // off disk waypoints are marked with title fromDisk
                    markerOptionsList.remove(tempMarkerOptions.get(i));
                }
                else {
                    markerOptionsList.add((MarkerOptions) tempMarkerOptions.get(i));
                }
            } catch (Exception e) {
                DebugLog.log("waypointhandler", "waypoints markerOptions could not be removed: " + e.toString());
            }
        }

    }

    /** Explicit methods for removing marker and trail points from map as well as array lists */
    private void removeMapOverlays() {

        // Removes the live objects from the map and empties the live lists, but keeps the option
        // lists, which refreshMarkers redraws from.
        for (Polyline trail : (ArrayList<Polyline>) polylines) {
            try {
                trail.remove();
            } catch (Exception e) {
                DebugLog.log("waypointhandler", "waypoints polylines could not be removed: " + e.toString());
            }
        }
        polylines.clear();


        for (Marker startEndPoint : (ArrayList<Marker>) startEndMarkers) {
            try {
                startEndPoint.remove();
            } catch (Exception e) {
                DebugLog.log("waypointhandler", "waypoints gps waypoint start/endpoints could not be removed: " + e.toString() );
            }
        }
        startEndMarkers.clear();

    }

    /**
     * Saves JSONObject with key to local storage
     */
    private static void saveTrail(JSONObject data, String entryId) {

        // One entry per trail, keyed by entryId; saving again with the same id overwrites it.
        // commit writes synchronously.
        SharedPreferences storage = LanmeliaApp.getAppContext()
                .getSharedPreferences(
                        LanmeliaApp.getLoginManager().getStoragePrefix() + storageKeySuffix,
                        Context.MODE_PRIVATE);

        SharedPreferences.Editor storageEdit = storage.edit();
        storageEdit.putString(entryId, data.toString());
        storageEdit.commit();

    }

    /**
     *  send waypoint locations through send queue
     */
    private void sendGpsLogFile() {

        // Each line has the form written by handleLocationChanged: the timestamp, then four
        // key:value pairs separated by commas. Example:
        // "T,lat:60.17,lng:24.94,accuracy:8.0,altitude:12.0" gives time "T", lat 60.17, long
        // 24.94, acc 8.0 and alt 12.0.
        try (BufferedReader data = new BufferedReader(new FileReader(logFile.getPath()))) {
            String logLine = "";
            String[] lineSplit;
            JSONArray waypointsJson = new JSONArray();
            JSONArray waypointData = new JSONArray();
            JSONObject waypointJson = new JSONObject();

            while ((logLine = data.readLine()) != null) {
                lineSplit = logLine.split(",");

                JSONObject wp = new JSONObject(); // create a new json object for each iteration so that we don't edit the same json object
                try {
                    wp.put("time", lineSplit[0]);
                    wp.put("lat", Float.parseFloat(lineSplit[1].split(":")[1]));
                    wp.put("long", Float.parseFloat(lineSplit[2].split(":")[1]));
                    wp.put("acc", Float.parseFloat(lineSplit[3].split(":")[1]));
                    wp.put("alt", Float.parseFloat(lineSplit[4].split(":")[1]));
                    waypointData.put(wp);
                } catch (Exception e) {
                    // One bad line aborts the whole send, so nothing is saved, drawn or queued for
                    // this recording.
                    LogSender.logMessage("sendGPSlogFile() error, logline: " + logLine + ", stack:" + e.toString());
                    return;
                }
            }

            try {
                // The trail is a single object {"waypoints": [...]}, wrapped in a one-element
                // array for the note params.
                waypointJson.put("waypoints", waypointData);
                waypointsJson.put(waypointJson);
            } catch (Exception e) {
                LogSender.logMessage("sendGPSlogFile() error, waypointData: " + waypointData.toString() + ", stack:" + e.toString());
                return;
            }

            // The note_id from the built params becomes the storage key, so the stored trail and
            // the queued note share that id.
            Map params = AppUtils.buildNoteParams("", waypointsJson, "0", "0", "0");
            saveTrail(waypointJson, (String) params.get("note_id"));
            // Lets the next showWaypointsByLocation draw the new trail without reloading storage.
            trailsJson.put(waypointJson); // Add to global object for drawing trail on map immediately
            LanmeliaApp.appState.apiClient.enqueue(params);

        } catch (IOException e) {
            LogSender.logMessage("sendGPSlogFile() error, e: " + e.toString());
        }
    }

    /**
     *  Handle all waypoints in array against current location to know which to display
     *  Only update waypoints by location once every wpUpdateInterval (minute)
     */
    private void showWaypointsByLocation(Location loc, Boolean doForceUpdate) {


        // only update waypoints once every X minutes (filter on all location changes)
        if (!doForceUpdate && (loc.getTime() - lastUpdateTime) < (wpUpdateInterval*1000*60))
            return;

        // The order matters. Disk options are dropped first; refreshMarkers then takes everything
        // off the map and redraws only live GPS items; finally addWaypointPins adds back the disk
        // trails near loc.
        if (trailsJson != null)
        {
            // lets explicitly clear disk waypoints to avoid duplicates
            clearDiskWaypoints();

            // remove any previously drawn trails/waypoints to avoid ending up with duplicates
            refreshMarkers();

            try {
                // An exception outside addWaypointPins's own catch stops the loop, so later trails
                // are not drawn on that pass.
                for (int i = 0; i < trailsJson.length(); i++) {

                    DebugLog.log("waypoints", "waypoints addWaypointPins length:" + trailsJson.getJSONObject(i).length());

                    addWaypointPins(trailsJson.getJSONObject(i), loc);
                }
            }
            catch (Exception e) {
                LogSender.logMessage("showWaypointByLocation error, exception: " + e.toString());
            }
            DebugLog.log("waypoints", " waypoints showWaypointsByLocation updated");
        }

        // Set even when trailsJson is null. With an interval of 5 the window is 300000 ms: an
        // unforced fix 299999 ms after this one returns early, and one at 300000 ms redraws.
        lastUpdateTime = loc.getTime();
    }

    /**
     * return number of miliseconds since the first waypoint with a valid time
     */
    private static double getTrailAge(JSONObject trail) {
        // Walks the waypoints in order and returns the age of the first whose parsed time lies in
        // the past. It returns -1 when none does or when parsing fails. Example: now 1000000 and a
        // first time of 400000 give 600000.
        long trailAge = -1;

        try {
            JSONArray jArray = trail.getJSONArray("waypoints");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject jObj = jArray.getJSONObject(i);

                String time = jObj.getString("time");

                Date parsedDate = new Date(1);
                parsedDate = AppUtils.parseDateOrEpoch(time);

                trailAge = System.currentTimeMillis() - parsedDate.getTime();
                if (trailAge > 0)
                    break;
            }
        } catch (Exception e) {
        }

        return (double) trailAge;
    }

    public void handleLocationChanged(Location loc) {

        // Kept even for inaccurate fixes, so saveLastLocation and the next forced draw use the
        // newest position.
        lastKnownLocation = loc;

        // Update current waypoints
        postShowWaypoints(loc, false);

        DebugLog.log("waypoints", "waypoints handleLocationChanged call");

        // Validate location accuracy
        if (loc.getAccuracy() <= maxInaccuracy) {

            enableRecordButton();

            // The first fix after a start becomes the previous fix and is written. A closer fix is
            // skipped without moving the previous fix, so small moves add up until one passes the
            // minimum. Example with min 3 and max 125: 2 m is skipped, 50 m is recorded, 200 m
            // stops the recording.
            if (recording) {

                // Validate distance delta
                if (prevRecordedLocation == null) {
                    // no previous location
                    prevRecordedLocation = loc;
                } else if (loc.distanceTo(prevRecordedLocation) < minWpDistance) {
                    return;
                } else if (loc.distanceTo(prevRecordedLocation) > maxWpDistance) {
                    LogSender.logMessage("WARNING:Trails stopped, distance to prevpoint is too long: " + loc.distanceTo(prevRecordedLocation));
                    // Stopping through the toggle also saves, draws and queues what was recorded
                    // up to the previous fix.
                    toggleTrailRecording();
                    return;
                }

                // if you make changes in the format, you MUST change them in parsing too!
                if (!appendToLog(AppUtils.getCurrentTimestamp() + ",lat:" + loc.getLatitude() + ",lng:" + loc.getLongitude() + ",accuracy:" + loc.getAccuracy() + ",altitude:" + loc.getAltitude()))
                    return;

                // For the first fix, prevRecordedLocation is the same location, so this draws the
                // start marker; after that it draws a segment from the previous fix.
                addWaypoint(loc.getLatitude(), loc.getLongitude(), prevRecordedLocation.getLatitude(), prevRecordedLocation.getLongitude(), false);

                prevRecordedLocation = loc;

                DebugLog.log("waypoints", "waypoints single waypoint location saved");
            }
        } else {
            // While recording, poor accuracy leaves the button enabled so the user can still stop.
            if (!recording)
                disableRecordButton();
        }

    }

    /** Explicit method for updating waypoints and markers */
    public void refreshMarkers() {

        // Old map objects go first, so redrawing from the option lists creates no duplicates.
        removeMapOverlays();

        try {

            if (polylineOptionsList != null)
            {
                for(PolylineOptions line : (ArrayList<PolylineOptions>) polylineOptionsList) {

                    polylines.add(map.addPolyline(line));
                }
            }

            if (markerOptionsList != null)
            {
                for(MarkerOptions marker : (ArrayList<MarkerOptions>) markerOptionsList) {
                    Marker waypointMarker = map.addMarker(marker);
                    waypointMarker.setAnchor(0.5f, 0.5f);
                    startEndMarkers.add(waypointMarker);
                }
            }
        }
        catch (Exception e) {
            LogSender.logMessage("waypointHandler refreshMarkers exception, e:" + e.toString());
        }
    }

    /**
     * save current lastKnownLocation to local storage
     */
    public void saveLastLocation() {

        // Stored as strings, which loadLastLocation parses with Double.parseDouble.
        try {
            if (lastKnownLocation != null) {
                SharedPreferences storage = LanmeliaApp.getAppContext().getSharedPreferences("lastKnownLocation", Context.MODE_PRIVATE);
                SharedPreferences.Editor storageEdit = storage.edit();

                storageEdit.putString("lastLocLat", String.valueOf(lastKnownLocation.getLatitude()));
                storageEdit.putString("lastLocLng", String.valueOf(lastKnownLocation.getLongitude()));

                storageEdit.commit();
            }
        }
        catch (Exception e) {
            LogSender.logMessage("WaypointHandler saving last loc failed:" + e.toString() );
        }


    }

    // Post update to run as a runnable
    public void postShowWaypoints(final Location loc, final Boolean forceUpdate) {
        // new Handler() binds to the calling thread's Looper, so the redraw runs later on that
        // thread. Exceptions are caught there, so a failed draw is only logged.
        new Handler().post(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            showWaypointsByLocation(loc, forceUpdate);
                        } catch (Exception e) {
                            DebugLog.log("FIELDAPP", "waypoints showWaypointsByLocation crash:" + e.toString());
                        }
                    }
                }
        );
    }

    /** toggle trail recording and handle button animations and colors */
    public void toggleTrailRecording() {

        if (recordButton == null)
            return;

        // The color filter and animation below show the new state; on start the log file is
        // created only after foreground location has been requested.
        recording = !recording; // toggle

        if (recording)
            recordButton.setColorFilter(Color.argb(155, 0, 255, 0)); // add green color layer
        else
            recordButton.setColorFilter(Color.TRANSPARENT); // remove color layer

        if (recording) {
            activity.startForegroundLocation();

            DebugLog.log("waypoints", "waypoints waypoint logging starting...");

            recordButton.startAnimation(blinkAnimation);

            // If the log file cannot be created, every step of starting is undone.
            // setClickable(false) then keeps enableRecordButton from turning the button back on.
            if (!createGpsLogFile()) {
                recordButton.setClickable(false);
                recordButton.setEnabled(false);
                recording = false;
                recordButton.setColorFilter(Color.TRANSPARENT);
                recordButton.clearAnimation();
                activity.stopForegroundLocation();
                LogSender.logMessage("toggleTrailRecording() error in createGSPlogFile, disabling GPS for this login session");
            }
        } else {
            activity.stopForegroundLocation();
            recordButton.clearAnimation();

            // Places the end marker on the last recorded fix; no marker is placed if no fix was
            // accepted.
            if (prevRecordedLocation != null)
                addWaypoint(prevRecordedLocation.getLatitude(), prevRecordedLocation.getLongitude(), 0, 0, false);

            // Must run before logIndex changes, because it reads the current logFile.
            sendGpsLogFile();

            LogSender.logMessage("User ended waypoint logging.");
            // The next recording writes to a new file name instead of reusing this one.
            logIndex++;
        }
    }

    public boolean isRecording() {
        return recording;
    }
}
