/*
 * Holds one polygon ring parsed from a JSON array of [lat, lng] pairs. It works out the bounding
 * box and the midpoint of that box once, at construction. addToMap draws the ring with the style
 * given at construction, and setStyle restyles the drawn polygon in place. contains first rejects
 * points outside the bounding box, then runs a ray-crossing test over the stored corners.
 */
package com.lanmelia.androidapp.map;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polygon;
import com.androidmapsextensions.PolygonOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class PolygonRegion {


    /**
     * Corners kept in JSON order, and the closing edge is implied. removeFromMap clears them.
     */
    private ArrayList corners = null;

    private LatLng southWest = null;
    private LatLng northEast = null;

    /**
     * Midpoint of the bounding box, not the area centroid. For latitudes 10..20 and longitudes
     * 30..50 it is (15, 40).
     */
    public  LatLng center = null;

    private Polygon polygon = null;
    private int strokeColor = MapFigure.defaultStrokeColor;
    private int strokeWidth = 2;
    private int fillColor = 0x00000000;

    /**
     * -1 means unset, because addToMap only applies values above zero. setZIndex affects only the
     * next addToMap, not a polygon already drawn.
     */
    private int zIndex = -1;


    /**
     * Each element must be an array with latitude at index 0 and longitude at index 1. It needs at
     * least one corner, because with an empty array the bounds stay null and fail to unbox when
     * the LatLng is built.
     */
    public PolygonRegion(JSONArray geometry) throws JSONException {

        corners = new ArrayList(geometry.length());

        Double latMin = null;
        Double lngMin = null;
        Double latMax = null;
        Double lngMax = null;

        for(int i=0; i<geometry.length(); ++i) {
            JSONArray latlng = geometry.getJSONArray(i);
            double lat = latlng.getDouble(0);
            double lng = latlng.getDouble(1);
            corners.add(new LatLng(lat, lng));

            /* look for bounds */
            if(latMin == null || lat < latMin) {
                latMin = lat;
            }
            if(latMax == null || lat > latMax) {
                latMax = lat;
            }
            if(lngMin == null || lng < lngMin) {
                lngMin = lng;
            }
            if(lngMax == null || lng > lngMax) {
                lngMax = lng;
            }
        }

        southWest = new LatLng(latMin, lngMin);
        northEast = new LatLng(latMax, lngMax);
        /* calculate center */
        center = new LatLng((southWest.latitude + northEast.latitude)/2.0, (southWest.longitude + northEast.longitude)/2.0);
    }

    public PolygonRegion(JSONArray geometry, int strokeColor, int strokeWidth, int fillColor) throws JSONException {
        // Delegates first so the corners and bounds exist before the style fields are overwritten.
        this(geometry);
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.fillColor = fillColor;
    }


    /**
     * Returns only the two bounding corners, south-west then north-east, not the stored corners.
     */
    public ArrayList getCorners() {
        ArrayList bounds = new ArrayList(4);
        bounds.add(southWest);
        bounds.add(northEast);
        return bounds;
    }

    /**
     * Needs addToMap to have run, since polygon is null until then.
     */
    public void removeFromMap() {
        polygon.remove();
        corners.clear();
    }

    public void addToMap(GoogleMap map) {
        PolygonOptions polyOptions = new PolygonOptions().addAll(corners)
                .strokeWidth(strokeWidth)
                .strokeColor(strokeColor).fillColor(fillColor);
        // Default blue gets the library's default z, editedStrokeColor gets 0 and any other stroke
        // gets 1. A positive zIndex set through setZIndex then overrides all three.
        if(strokeColor != MapFigure.defaultStrokeColor) {
            if(strokeColor != MapFigure.editedStrokeColor) {
                polyOptions.zIndex(1.0f);
            } else {
                polyOptions.zIndex(0.0f);
            }
        }
        if(zIndex > 0) {
            polyOptions.zIndex(zIndex);
        }
        polygon = map.addPolygon(polyOptions);
    }

    public boolean contains(LatLng point) {

        // A point exactly on the box edge is not rejected and goes on to the ray test.
        if(point.latitude < southWest.latitude || point.latitude > northEast.latitude) {
            return false;
        }

        if(point.longitude < southWest.longitude || point.longitude > northEast.longitude) {
            return false;
        }

        boolean contains = false, vYFlag, uYFlag;
        double vX, vY, uX, uY;

        LatLng v, u;

        // Ray-crossing test: each edge crossed to the right of the point flips the result. j
        // trails i, starting at the last corner so the closing edge is tested too.
        for (int i = 0, j = corners.size() - 1; i < corners.size(); j = i++) {

            v = (LatLng) corners.get(i);
            u = (LatLng) corners.get(j);

            vY = v.latitude;
            uY = u.latitude;

            vYFlag = vY > point.latitude;
            uYFlag = uY > point.latitude;

            // Only edges that straddle the point's latitude can cross the ray, which also makes
            // sure uY differs from vY before the division.
            if (vYFlag != uYFlag) {
                vX = v.longitude;
                uX = u.longitude;

                // This is the edge's longitude at the point's latitude. For an edge from (0,0) to
                // (10,10) and a point at latitude 5, that gives 5, so a point at longitude 3 flips
                // the result.
                if (point.longitude < (uX - vX) * (point.latitude - vY) / (uY - vY) + vX)
                    contains = !contains;
            }
        }
        return contains;
    }

    public Polygon getPolygon() {
        return polygon;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    /**
     * Does nothing before addToMap. The zIndex passed here is not stored, so a later addToMap
     * draws with the constructor style again.
     */
    public void setStyle(int strokeColor, float strokeWidth, int fillColor, int zIndex) {

        if(polygon != null) {
            polygon.setStrokeColor(strokeColor);
            polygon.setStrokeWidth(strokeWidth);
            polygon.setFillColor(fillColor);
            polygon.setZIndex(zIndex);
        }
    }

}
