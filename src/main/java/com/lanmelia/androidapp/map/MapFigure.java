/*
 * Builds one map figure from a JSON object: its center, name, area, session id, optional HTML,
 * optional line and fill style, and one PolygonRegion per entry of "polygons". Unless told to skip
 * it, the constructor also copies the figure's notes, samples and extra geometries into
 * InputsStore. addToMap draws the regions and creates three labeled markers at the center.
 * updateSelection then restyles the regions and picks which marker shows, from the selection and
 * from whether the session is saved. Because the markers stay null until addToMap runs,
 * updateSelection and removeFromMap must only be called after it.
 */
package com.lanmelia.androidapp.map;

import android.content.Context;
import android.graphics.Color;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.AppUtils;
import com.lanmelia.androidapp.networking.LogSender;

import app.dynamicui.InputsStore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapFigure {

    public static int defaultStrokeColor = Color.BLUE;
    public static int editedStrokeColor = Color.rgb(125,225,50);

    public static int selectedStrokeColor = Color.GREEN;
    public static int selectedFillColor = Color.rgb(15,125,0);

    /**
     * Raw list of PolygonRegion, filled only by the constructor. removeFromMap empties it, so a
     * later addToMap draws no regions.
     */
    private ArrayList polygons = new ArrayList();

    public Marker highlightMarker = null; /* visible when figure is selected */
    public Marker nameMarker = null;   /* name marker visible when figure NOT selected (except for saved sessions) */
    public Marker centerMarker = null; /* center visible when the session is saved and figure NOT selected */

    public final LatLng center;
    public final String name;
    public final Double area;
    public final String sessionId;

    private String baseDataHtml;

    public  boolean selected = false;
    public  boolean modified = false;

    /**
     * Style read from "visual" or left at these defaults. updateSelection can overwrite lineColor
     * itself, so this value can change after construction.
     */
    public int lineColor = defaultStrokeColor;
    public int lineWidth = 2;
    /**
     * Zero is a fully transparent ARGB fill.
     */
    public int fillColor = 0;

    /**
     * Throws JSONException if "center", "name", "area", "session_id" or "polygons" is missing.
     * When avoidInputs is true, InputsStore is not touched.
     */
    public MapFigure(JSONObject jsonObject, boolean avoidInputs) throws JSONException {

        /* read center */
        center = MarkerUtils.parseLatLng(jsonObject.getJSONArray("center"));

        name = jsonObject.getString("name");
        area = jsonObject.getDouble("area");

        sessionId = jsonObject.getString("session_id");

        baseDataHtml = "";
        // isNull is true both for an absent key and for a JSON null, so either case keeps the
        // empty string.
        if(!jsonObject.isNull("basedata_html")) {
            baseDataHtml = jsonObject.getString("basedata_html");
        }

        // Each visual key is optional, and an absent key keeps the field default.
        if(jsonObject.has("visual")) {
            JSONObject visualData = jsonObject.getJSONObject("visual");
            if(visualData.has("line_color")) {
                lineColor = MarkerUtils.parseColor(visualData.getJSONArray("line_color"));
            }
            if(visualData.has("line_width")) {
                lineWidth = visualData.getInt("line_width");
            }
            if(visualData.has("fill_color")) {
                fillColor = MarkerUtils.parseColor(visualData.getJSONArray("fill_color"));
            }
        }

        JSONArray geometries = jsonObject.getJSONArray("polygons");

        for(int i=0; i<geometries.length(); ++i) {

            JSONArray g = geometries.getJSONArray(i);

            // Every region takes its style when it is built, so the "visual" block has to be
            // parsed before this loop.
            polygons.add(new PolygonRegion(g, lineColor, lineWidth, fillColor));
        }

        // Runs only when "notes" or "samples" is non-null. "extra_geometries" on its own does not
        // start the sync.
        if((!jsonObject.isNull("notes") || !jsonObject.isNull("samples")) && !avoidInputs) {

            JSONArray notesJson = !jsonObject.isNull("notes") ? jsonObject.getJSONArray("notes") : null;
            JSONArray samplesJson = !jsonObject.isNull("samples") ? jsonObject.getJSONArray("samples") : null;
            JSONArray extraGeometriesJson = !jsonObject.isNull("extra_geometries") ? jsonObject.getJSONArray("extra_geometries") : null;

            /* clear already stored samples/notes/etc*/
            InputsStore.updateSessionInputs(null, sessionId, name, InputsStore.CATEGORY_NOTES);
            // All three categories are reset before any write, including categories this JSON
            // leaves out.
            InputsStore.updateSessionInputs(null, sessionId, name, InputsStore.CATEGORY_SAMPLES);
            InputsStore.updateSessionInputs(null, sessionId, name, InputsStore.CATEGORY_GEOMETRIES);

            // On a successful store the key is removed from the caller's JSON object. The else
            // branch logs both when "notes" is null and when the update returns false. Samples
            // follow the same pattern, while extra geometries log only when present.
            if(notesJson != null && InputsStore.updateSessionInputs(notesJson, sessionId, name, InputsStore.CATEGORY_NOTES)) {
                jsonObject.remove("notes");
            } else {
                LogSender.logMessage("updateSessionInputs 'notes',  failed for figure "+sessionId+", name:"+name);
            }
            if(samplesJson != null && InputsStore.updateSessionInputs(samplesJson, sessionId, name, InputsStore.CATEGORY_SAMPLES)) {
                jsonObject.remove("samples");
            } else {
                LogSender.logMessage("updateSessionInputs 'samples', failed for figure "+sessionId+", name:"+name);
            }
            if(extraGeometriesJson != null && InputsStore.updateSessionInputs(extraGeometriesJson, sessionId, name, InputsStore.CATEGORY_GEOMETRIES)) {
                jsonObject.remove("extra_geometries");
            } else if(extraGeometriesJson != null) {
                LogSender.logMessage("updateSessionInputs 'extra_geometries', failed for figure "+sessionId+", name:"+name);
            }
        }

    }

    /**
     * Returns the bounding-box corners of each region, south-west then north-east, not the polygon
     * points. For example, two regions give four LatLngs.
     */
    public ArrayList getVertices() {
        ArrayList vertices = new ArrayList(4);
        for(Object g : polygons) {
            PolygonRegion pg = (PolygonRegion)g;
            vertices.addAll(pg.getCorners());
        }
        return vertices;
    }

    /**
     * Needs addToMap to have run first, because it calls remove on all three markers.
     */
    public void removeFromMap() {

        highlightMarker.remove();
        nameMarker.remove();
        centerMarker.remove();
        for(Object g : polygons) {
            PolygonRegion pg = (PolygonRegion)g;
            pg.removeFromMap();
        }
        polygons.clear();
    }

    /**
     * All three markers sit at the center. Passing force=true makes updateSelection apply styles
     * and marker visibility even when selected has not changed.
     */
    public void addToMap(GoogleMap map, Context context) {

        for(Object g : polygons) {
            PolygonRegion pg = (PolygonRegion)g;
            pg.addToMap(map);
        }

        nameMarker = MarkerUtils.addLabeledMarker(map, center, name, context, false, isSessionSaved());
        highlightMarker = MarkerUtils.addLabeledMarker(map, center, name, context, true, false);
        centerMarker = MarkerUtils.addLabeledMarker(map, center, name, context, false, true);

        updateSelection(selected, true);
    }

    public String getBaseDataHtml() {
        return baseDataHtml;
    }

    /**
     * Checked live against InputsStore on each call, so it can change while the figure is on the
     * map.
     */
    public boolean isSessionSaved() {
        return InputsStore.containsUserNote(sessionId);
    }

    /**
     * True as soon as any region contains the point, and the remaining regions are skipped.
     */
    public boolean containsPoint(LatLng point) {
        boolean contains = false;
        for(Object g : polygons) {
            PolygonRegion pg = (PolygonRegion)g;
            if(pg.contains(point)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * With force false, a call that does not change the selection returns early. If getScreenRatio
     * returns 260, the width factor is 2, so a selected stroke is 8 and a default width of 2
     * becomes 4.
     */
    public void  updateSelection(boolean select, boolean force) {

        /* scale line width to the screen */
        final float widthCompensation = (float)(AppUtils.getScreenRatio()/130f);

        if(selected == select && !force) { return; }

        boolean sessionSaved = isSessionSaved();

        selected = select;


        for(Object g : polygons) {
            PolygonRegion pg = (PolygonRegion)g;
            if(select) {
                pg.setStyle(selectedStrokeColor, 4 * widthCompensation, fillColor,  10);
            } else {
                // For a saved session, a default blue line is permanently switched to
                // editedStrokeColor. Saved figures use z 11, so they draw above unsaved ones at z
                // 10.
                if(sessionSaved) {
                    if (lineColor == defaultStrokeColor) {
                        lineColor = editedStrokeColor;
                    }
                    pg.setStyle(lineColor, lineWidth * widthCompensation, fillColor, 11);
                }else {
                    pg.setStyle(lineColor, lineWidth * widthCompensation, fillColor, 10);
                }
            }
        }

        // Selected shows only the highlight marker, unselected and saved shows only the center
        // marker, and unselected and unsaved shows only the name marker.
        if(sessionSaved && !select) {
            nameMarker.setVisible(false);
            centerMarker.setVisible(sessionSaved);
        } else {
            nameMarker.setVisible(!select);
            centerMarker.setVisible(false);
        }
        highlightMarker.setVisible(select);

        // Runs after setStyle, so the fill passed there is replaced by transparent when persisted
        // figures are off.
        updateFillColors(MapHandler.isPersistFigures());
    }

    /**
     * Regions get fillColor when showSessionFigures is true and 0 (transparent) otherwise.
     * getPolygon is null before addToMap, so this needs the figure to be drawn.
     */
    public void updateFillColors(boolean showSessionFigures) {
        for(Object g : polygons) {
            PolygonRegion pg = (PolygonRegion)g;
            int color = 0;
            if(showSessionFigures) {
                color = fillColor;
            }
            pg.getPolygon().setFillColor(color);
        }
    }
}
