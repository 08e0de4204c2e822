/*
 * One node in a singly linked chain of drawn points. Each node owns an optional circle at its
 * position and the line segment to its next node. Both are drawn at z 100, above the figures,
 * which use z 0 to 11. The color is kept as the hex string and as the parsed int. A node
 * serializes to and from {"lat", "lon", "color"}.
 */
package com.lanmelia.androidapp.mapdrawtools;

import android.graphics.Color;

import com.androidmapsextensions.Circle;
import com.androidmapsextensions.CircleOptions;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Polyline;
import com.androidmapsextensions.PolylineOptions;
import com.google.android.gms.maps.model.LatLng;
import com.lanmelia.androidapp.DebugLog;

import org.json.JSONObject;

public class DrawPoint {

    private LatLng latLng = null;
    private String colorHex = "#FF0000";
    private Circle circle = null;
    private Polyline polyline = null;
    /**
     * -1 is opaque white in ARGB and stays in place until setColor succeeds.
     */
    private int colorInt = -1;

    /**
     * The segment drawn by addPolylineTo runs from this node to next. The last node has next null.
     */
    DrawPoint next = null;

    public DrawPoint(LatLng latLng, DrawPoint next, String colorHex) {

        this.latLng = latLng;
        this.next = next;
        setColor(colorHex);
    }


    /**
     * Any missing key or unparsable color is logged and not thrown. Fields assigned before the
     * failure keep their values, so latLng can stay null.
     */
    public DrawPoint(JSONObject saved, DrawPoint next) {
        try {
            double lat = saved.getDouble("lat");
            double lon = saved.getDouble("lon");
            String color = saved.getString("color");
            this.latLng = new LatLng(lat, lon);
            setColor(color);

        } catch(Exception e) {
            DebugLog.log("DrawPoint", "constructor failed:"+e.toString());
        }

        this.next = next;
    }

    private void setColor(String colorHex) {
        this.colorHex = colorHex;
        this.colorInt = Color.parseColor(this.colorHex);
    }

    /**
     * The last node draws nothing. A null map is also ignored.
     */
    public void addPolylineTo(GoogleMap map) {
        if(map == null || next == null)
            return;

        this.polyline = map.addPolyline(new PolylineOptions()
                .add(this.latLng, next.latLng)
                .color(colorInt)
                .zIndex(100));
    }

    public void removeFromMap() {
        if(this.circle != null) {
            this.circle.remove();
            this.circle = null;
        }
        if(this.polyline != null) {
            this.polyline.remove();
            this.polyline = null;
        }
    }

    public String getColorHex() {
        return this.colorHex;
    }

    public int getColor() {
        return this.colorInt;
    }

    public LatLng getLatLng() {
        return this.latLng;
    }

    /**
     * The radius is in meters and the stroke width in pixels. Showing again removes the old circle
     * first, so circles do not stack.
     */
    public void showCircle(boolean show, GoogleMap map) {
        if(show) {
            if(this.circle != null) {
                this.circle.remove();
            }
            this.circle = map.addCircle(new CircleOptions()
                    .center(this.latLng)
                    .radius(2D)
                    .strokeWidth(25f)
                    .strokeColor(colorInt)
                    .zIndex(100)
            );
        } else {
            if(this.circle != null) {
                this.circle.remove();
            }
            this.circle = null;
        }
    }

    /**
     * Affects only the circle and segment that currently exist.
     */
    public void setVisible(boolean visible) {
        if(circle != null) {
            circle.setVisible(visible);
        }
        if(polyline != null) {
            polyline.setVisible(visible);
        }
    }

    /**
     * Uses the same keys as the JSON constructor. If a put fails, the object is returned with
     * whatever was added before the failure.
     */
    JSONObject toJson() {

        JSONObject node = null;
        try {
            node = new JSONObject();
            node.put("lat", getLatLng().latitude);
            node.put("lon", getLatLng().longitude);
            node.put("color", getColorHex());
        } catch(Exception e) {
            DebugLog.log("DrawPoint", "toJson failed:"+e.toString());
        }

        return node;
    }
}
