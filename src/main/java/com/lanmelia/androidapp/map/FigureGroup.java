/*
 * Parses a group of map figures from JSON, together with optional extra multipolygon outlines and
 * border-marker records, and later draws, selects and removes them on a map. The constructor
 * builds MapFigure objects and their mean center, then parseExtraGeometries fills the polygon list
 * and gathers border-marker JSON. Nothing reaches the map until addToMap runs, and clear removes
 * it all again. Selection is kept in selectedFigure and pushed to every figure through
 * updateSelection, and the lookups by marker or by point scan the same figures list.
 */
package com.lanmelia.androidapp.map;

import android.content.Context;
import android.graphics.Color;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FigureGroup {

    /**
     * Raw list typed only by its initializer, so every loop casts it to ArrayList<MapFigure>; it
     * holds just the figures whose JSON had a non-null session_id.
     */
    private ArrayList figures = new ArrayList<MapFigure>();
    private MapFigure selectedFigure = null;

    private String groupName = "";
    private String groupId = "";
    private String extraGeometryJson = "";
    /**
     * One PolygonRegion per ring of every multipolygon entity; each ring becomes its own region
     * rather than a hole of another.
     */
    private ArrayList geometries = new ArrayList<PolygonRegion>();
    /**
     * Markers actually created by addToMap, kept so clear can remove them from the map.
     */
    private ArrayList borderMarkers = new ArrayList<Marker>();
    /**
     * Stays null until some extra-geometry entity supplies border markers; addToMap draws none
     * while it is null.
     */
    private JSONArray borderMarkerJson = null;

    /**
     * Mean of the kept figures' centers; it is NaN when no figure was kept, and addToMap then
     * replaces it.
     */
    private LatLng center = null; //parcel center

    public FigureGroup(JSONObject jsonData, boolean loadFiles ) throws JSONException {
        //parses a figure group from its JSON data
        JSONArray jsonGeometry;

        // getJSONArray throws JSONException when "figures" is missing, and that escapes the
        // constructor.
        jsonGeometry = jsonData.getJSONArray("figures");

        double sum_lat = 0, sum_lng = 0; //For center computation

        for( int i = 0; i < jsonGeometry.length(); ++i ) {

            JSONObject figureJSONData = jsonGeometry.getJSONObject(i);

            // Figures with a null session_id are only logged, so they count neither in the list
            // nor in the center sums.
            if (! figureJSONData.isNull("session_id")) {
                MapFigure figure = new MapFigure(figureJSONData, loadFiles);
                sum_lat += figure.center.latitude;
                sum_lng += figure.center.longitude;
                figures.add(figure);
            } else {
                com.lanmelia.androidapp.networking.LogSender.logMessage("Parcel had deleted session");
            }
        }

        //Compute center point
        sum_lat /= (double) figures.size();
        // Plain average: figure centers (60.0, 24.0) and (62.0, 26.0) give (61.0, 25.0); with no
        // kept figures both sums are 0.0/0.0, giving NaN.
        sum_lng /= (double) figures.size();
        center = new LatLng(sum_lat, sum_lng);


        // Id and name are taken only when both keys are non-null; otherwise both stay empty
        // strings.
        if (! jsonData.isNull("figure_group_id")  && ! jsonData.isNull("figure_group_name") )  {
            groupId = jsonData.getString("figure_group_id");
            groupName = jsonData.getString("figure_group_name");
        }


        //Parse extra geometries
        if (!jsonData.isNull("extra_geometries"))  {
           // The value is JSON text stored as a string and parsed later; an empty string skips
           // parsing entirely.
           extraGeometryJson = jsonData.getString("extra_geometries");
            if( ! extraGeometryJson.isEmpty()) {
                parseExtraGeometries();
            }
        }
    }



    /**
     * Every nesting level (entities, polygons, rings, points) is held as a string and re-parsed
     * with new JSONArray/JSONObject. An exception outside the border-marker block ends the whole
     * loop and is only logged, so regions added before it stay.
     */
    private void parseExtraGeometries() {
        //  Read extra geometry type (i.e. their strings) to our Java structure
        //Reads data to list:  extra_geometries
        try {
            JSONArray entities = new JSONArray(extraGeometryJson);

            for(int entity_c = 0; entity_c < entities.length(); entity_c++) {

                JSONObject figure = new JSONObject( entities.getString(entity_c));
                String type = figure.getString("type");

                if (type.equals("multipolygon")) {
                    // Width 10 and red are used when line_width or line_color is absent or null.
                    int lineWidth = 10;
                    if (!figure.isNull("line_width")) {
                        lineWidth = figure.getInt("line_width");
                    }

                    int lineColor = Color.RED;
                    if (!figure.isNull("line_color")) {
                        // line_color must be a four-element array read as alpha, red, green, blue.
                        lineColor = MarkerUtils.parseColor(figure.getJSONArray("line_color"));
                    }

                    JSONArray polygons = new JSONArray(figure.getString("polygons"));

                    for (int polygon_c = 0; polygon_c < polygons.length(); polygon_c++) {

                        JSONObject polygon = new JSONObject(polygons.getString(polygon_c));
                        JSONArray rings = new JSONArray((polygon.getString("rings")));

                        for (int ring_c = 0; ring_c < rings.length(); ring_c++) {
                            JSONObject ring = new JSONObject(rings.getString(ring_c));
                            JSONArray points = new JSONArray(ring.getString("points"));
                            PolygonRegion region = new PolygonRegion(points, lineColor, lineWidth, 0);
                            geometries.add(region);
                        }
                    }
                }  //end if extra_geometry

                //BORDERMARKER
                try {
                    // Checked for every entity, not only multipolygons; getString throws when the
                    // key is missing, which the inner catch logs before moving on to the next
                    // entity.
                    if( figure.getString("bordermarkers") != null ) {
                        if (borderMarkerJson == null)
                            borderMarkerJson = new JSONArray();
                        JSONArray fixedBordeMarkers = new JSONArray( figure.getString("bordermarkers"));
                        int l = fixedBordeMarkers.length();
                        for( int i = 0; i < l; i++ ) {
                            // Markers from all entities are appended into one shared array.
                            borderMarkerJson.put( fixedBordeMarkers.get(i));
                        }
                    }
                } catch( Exception ex ) {
                    com.lanmelia.androidapp.networking.LogSender.logMessage("exception in extracting bordermarkers: " + ex.toString());
                }

            } //end for

        } catch (Exception e) {
            com.lanmelia.androidapp.networking.LogSender.logMessage("exception in drawExtraGeometries: " + e.toString());
        }
    }


    public ArrayList<MapFigure> getFigures() {
        return figures;
    }

    public LatLng getCenter() { return center;  }

    /**
     * Removes every figure, region and border marker from the map and empties the lists, so a
     * later addToMap draws nothing until new data is loaded.
     */
    public void clear() {

        if (figures != null){
            for (MapFigure mf : (ArrayList<MapFigure>) figures) {
                mf.removeFromMap();
            }
            figures.clear();
        }

        if (geometries != null){
            for (PolygonRegion polygonRegion : (ArrayList<PolygonRegion>) geometries) {
                polygonRegion.removeFromMap();
            }
            geometries.clear();
        }
        if (borderMarkers != null){
            for (Marker marker : (ArrayList<Marker>) borderMarkers) {
                marker.remove();
            }
            borderMarkers.clear();
        }
        borderMarkerJson = null;
    }


    /**
     * Draws figures first, then regions at z-index 2, then one border marker per stored record.
     * Calling it twice adds the border markers again and appends them to borderMarkers.
     */
    public void addToMap(GoogleMap map, Context context) {
        for (MapFigure mf : (ArrayList<MapFigure>) figures) {
            mf.addToMap(map, context);
        }
        for (PolygonRegion polygonRegion : (ArrayList<PolygonRegion>) geometries) {
            polygonRegion.setZIndex(2);
            polygonRegion.addToMap(map);
            // If the figure average was NaN, the first region's center takes its place; later
            // regions only replace it while it is still NaN.
            if (Double.isNaN(center.longitude ) || Double.isNaN(center.latitude)) {
                center = polygonRegion.center;
            }
        }
        // A NullPointerException is swallowed without logging, while other exceptions are logged;
        // either one stops the remaining markers from being created.
        try {
            if (borderMarkerJson != null) {
                JSONObject jo;
                for( int i = 0; i < borderMarkerJson.length(); i++) {
                    jo = new JSONObject( borderMarkerJson.getString(i));
                    Marker m = MarkerUtils.createBorderMarker( map, jo );
                    // failed markers are null and cannot be removed later
                    if (m != null) {
                        borderMarkers.add(m);
                    }
                }

            }
        }
        catch (NullPointerException ne) {
        }
        catch (Exception e) {
            com.lanmelia.androidapp.networking.LogSender.logMessage("Parcel: could not load bordermarkers, error: " + e.toString());
        }
    }


        public MapFigure getSelectedFigure() {
            return selectedFigure;
        }

        /**
         * Returns the selected figure's base-data HTML, or an empty string when nothing is
         * selected.
         */
        public String getSelectedTitle() {
            String name = "";
            if (selectedFigure != null) {
                name = selectedFigure.getBaseDataHtml();
            }
            return name;
        }

    /**
     * Each figure is tested against its center, name and highlight marker in that order, and the
     * first match wins; it returns null when none match, and those three marker fields must be
     * non-null.
     */
    public MapFigure findFigureByMarker(Marker marker) {
        for (MapFigure mf: (ArrayList<MapFigure>) figures) {
            if (mf.centerMarker.equals(marker)) {
                return mf;
            } else if (mf.nameMarker.equals(marker)) {
                return mf;
            } else if (mf.highlightMarker.equals(marker)) {
                return mf;
            }
        }
        return null;
    }

    /**
     * The smallest containing figure wins: if areas 500 and 200 both contain the point, the 200
     * one is returned. With equal areas the later figure replaces the earlier one, because the
     * skip needs a strictly smaller area.
     */
    public MapFigure findFigureAt(LatLng point) {
        if (point == null) return null;
        MapFigure found = null;



        for (MapFigure mf: (ArrayList<MapFigure>) figures) {

            if (mf.containsPoint(point) ) {

                if(found != null && found.area < mf.area) continue;
                found = mf;

            }
        }
        return found;
    }

    /**
     * Deselects every figure first, then selects each figure equal to the argument; passing null
     * leaves all of them deselected.
     */
    public void setSelectedFigure(MapFigure figure) {
        selectedFigure = figure;

        for (MapFigure mf: (ArrayList<MapFigure>) figures) {
            mf.updateSelection(false, false);
        }
        if (figure != null) {
            for (MapFigure mf: (ArrayList<MapFigure>) figures) {
                if (mf.equals(figure)) {
                    mf.updateSelection(true,false);
                }
            }

        }
    }

    public void setLabelsVisible(boolean visible) {
        for (MapFigure mf: (ArrayList<MapFigure>) figures) {
            // Figures with a zero fillColor are left untouched.
            if (mf.fillColor != 0) {
                mf.updateFillColors(visible);
            }
        }
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }
}
