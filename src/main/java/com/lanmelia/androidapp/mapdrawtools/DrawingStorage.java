/*
 * Keeps drawings as one JSON file per drawing under the app's files directory, in a subdirectory
 * per logged-in user. saveDrawing writes through Drawing.toJson, and readDrawing rebuilds a
 * Drawing through its JSON constructor, so the two formats must stay in step. loadDrawings returns
 * only drawings near the visible map and uses the instance field lastLoadedBounds to skip reloads
 * while the map has barely moved. saveFromServer replaces the whole local set with a server copy,
 * but only while the request queue is empty.
 */
package com.lanmelia.androidapp.mapdrawtools;

import com.google.android.gms.maps.model.LatLngBounds;
import com.lanmelia.androidapp.DebugLog;
import com.lanmelia.androidapp.LanmeliaApp;
import com.lanmelia.androidapp.networking.LogSender;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class DrawingStorage {
    static String baseDir = "/drawtool";
    /**
     * Only loadDrawings reads and updates this; it holds the map region used by the last load that
     * was not skipped.
     */
    private LatLngBounds lastLoadedBounds = null;

    /**
     * Deletes every file in the current user's drawings directory, whatever its name.
     */
    public static void deleteAll() {
        File file = getDrawingsDir();
        if (file == null) {
            return;
        }
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private static Drawing loadDrawing(File file) {
        if (file == null) {
            return null;
        }
        try {
            return readDrawing(file);
        } catch (Exception e) {
            LogSender.logMessage("loadDrawing exception:"+e.toString());
        }
        return null;
    }

    /**
     * Reads the whole file as text in the platform default charset; a read or JSON parse error is
     * logged and gives null.
     */
    private static Drawing readDrawing(File file) {
        Drawing drw = null;
        try {
            byte[] content = new byte[(int) file.length()];
            try (FileInputStream in = new FileInputStream(file)) {
                in.read(content);
            }
            String jsonStr = new String(content);
            JSONObject jsonObj = new JSONObject(jsonStr);
            drw = new Drawing(jsonObj);
        } catch (Exception e) {
            LogSender.logMessage("drawingFromFile exception:"+e.toString());
        }
        return drw;
    }

    /**
     * mkdirs makes the directory on first use, so callers can list or write files without checking
     * it exists.
     */
    private static File getDrawingsDir() {
        File folder = new File(LanmeliaApp.getAppContext().getFilesDir() + getUserDirName() + "/");
        folder.mkdirs();
        return folder;
    }

    /**
     * Example: baseDir "/drawtool" and username "u1" give "/drawtool_u1", so each user gets a
     * separate directory.
     */
    private static String getUserDirName() {
        return baseDir + "_" + LanmeliaApp.getLoginManager().getUsername();
    }

    /**
     * Yields <filesDir>/drawtool_<username>/<id>.drawing, the same directory getDrawingsDir
     * returns.
     */
    private static String getDrawingFile(String drawingId) {
        return LanmeliaApp.getAppContext().getFilesDir() + getUserDirName() + "/" + drawingId + ".drawing";
    }

    public static String getStorageSummary() {
        long size = 0;
        int count = 0;
        File file = getDrawingsDir();
        if (file != null) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    count++;
                    size += f.length();
                }
            }
        }
        // Divides by 1000, not 1024; 2500 bytes are reported as 2.50.
        return String.format("Drawings file count %d, size total (kB) %.2f", count, size / 1000f);
    }

    /**
     * Returns the JSON written, or null when the drawing has at most one point, its id is
     * rejected, or writing fails.
     */
    public static JSONObject saveDrawing(Drawing drawing) {
        JSONObject json = null;
        try {
            JSONObject drawingJson = drawing.toJson();
            if (drawingJson == null) {
                DebugLog.log("drawing", "drawing toJson() null, not saving");
                return null;
            }
            DebugLog.log("drawing", "saving drawing:"+drawingJson);
            File drawingsDir = getDrawingsDir();
            File newAppFile = new File(getDrawingFile(drawingJson.getString("id")));
            File parent = newAppFile.getCanonicalFile().getParentFile();
            // The canonical parent must be the drawings directory itself; an id such as "../x" or
            // "a/b" resolves elsewhere and is not written.
            if (parent == null || !parent.equals(drawingsDir.getCanonicalFile())) {
                LogSender.logMessage("saving Drawing failed: invalid drawing id");
                return null;
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(newAppFile))) {
                bw.write(drawingJson.toString());
            }
            json = drawingJson;
        } catch (Exception e) {
            LogSender.logMessage("saving Drawing failed:" + e.toString());
        }
        return json;
    }

    /**
     * Reads and parses files one by one until a stored id equals uid, deletes only that first
     * match and returns its Drawing; returns null if nothing matches.
     */
    public Drawing deleteByUid(final String uid) {
        File file = getDrawingsDir();
        if (file == null) {
            return null;
        }

        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                Drawing dr = readDrawing(f);
                // skip files that could not be read
                String id = dr != null ? dr.getId() : null;
                if (id != null && id.equals(uid)) {
                    LogSender.logMessage("deleting local drawing with uid:"+uid);
                    f.delete();
                    return dr;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the load is skipped, so callers can tell "keep what is shown" apart from
     * an empty list. forceLoadAll bypasses only the skip checks; the 4 km nearness filter below
     * still applies.
     */
    public ArrayList loadDrawings(boolean forceLoadAll) {
        LatLngBounds mapBounds = null;
        if (MapDrawingManager.getMap() != null) {
            mapBounds = MapDrawingManager.getMap().getProjection().getVisibleRegion().latLngBounds;
            DebugLog.log("DRAW","drawings current bounds:"+mapBounds.northeast+","+mapBounds.southwest);
        }
        if (lastLoadedBounds != null && !forceLoadAll && mapBounds != null) {
            // If both corners match the last load, nothing is reloaded.
            if (mapBounds.northeast.equals(lastLoadedBounds.northeast) && mapBounds.southwest.equals(lastLoadedBounds.southwest)) {
                DebugLog.log("DRAW","loadDrawings skipping since map bounds not changed");
                return null;
            }
            // Example: if distanceKm between the last and current bounds is 1.2, the load is
            // skipped; at 2.0 it goes ahead.
            double dist = MapDrawingManager.distanceKm(lastLoadedBounds, mapBounds);
            if (dist < 1.8) {
                DebugLog.log("DRAW", "loadDrawings skipping since map not moved enough");
                return null;
            }
        }
        // Recorded before the files are read, so the next call compares with this region even if
        // no drawing is found; with no map it becomes null and the next call cannot skip.
        lastLoadedBounds = mapBounds;
        ArrayList<Drawing> drawings = new ArrayList<>();
        File dir = getDrawingsDir();
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                // order by last modified, newest first
                Arrays.sort(files, new Comparator<File>() {
                    public int compare(File file1, File file2) {
                        return Long.valueOf(file2.lastModified()).compareTo(file1.lastModified());
                    }
                });
                for (File f : files) {
                    Drawing drawing = loadDrawing(f);
                    if (drawing != null) {
                        // select close bounds
                        double bothBoundsDist = MapDrawingManager.distanceKm(drawing.getBounds(), mapBounds);
                        // Drawings whose distanceKm from the visible region is 4 or more are left
                        // out of the result.
                        if (bothBoundsDist < 4) {
                            drawings.add(drawing);
                        }
                    }
                }
            }
        }
        DebugLog.log("GEOMSYNC", "loadDrawings loaded drawings, count:"+drawings.size());
        return drawings;
    }

    /**
     * Skipped while the API client still holds queued requests, because the deleteAll below would
     * also remove local drawings not yet uploaded.
     */
    public void saveFromServer(JSONObject json) {
        if(LanmeliaApp.appState.apiClient.size() != 0) {
            LogSender.logMessage("saveGeometriesFromServer skipped since items in queue!");
            return;
        }
        ArrayList<Drawing> drawings = new ArrayList<>();
        try {
            JSONObject data = json.getJSONObject("data");
            JSONArray geometries = data.getJSONArray("geometries");
            for (int i=0; i<geometries.length(); i++) {
                JSONObject geom = geometries.getJSONObject(i);
                JSONObject newGeom = Drawing.convertServerGeometry(geom);
                // All geometries are converted before anything is deleted, so a parse error here
                // leaves the existing files untouched.
                Drawing drawing = new Drawing(newGeom);
                drawings.add(drawing);
            }
            // remove all existing drawings first
            deleteAll();
            // saving drawings
            for (Drawing drawing : drawings) {
                saveDrawing(drawing);
            }
            LogSender.logMessage("saveGeometriesFromServer saved "+drawings.size()+" geometries.");
        } catch(Exception e) {
            LogSender.logMessage("saveGeometriesFromServer failed:"+e.toString());
        }
    }
}
