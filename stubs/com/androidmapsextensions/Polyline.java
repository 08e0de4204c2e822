// Stand-in for android-maps-extensions' com.androidmapsextensions.Polyline (not served here): a
// line kept by the stand-in GoogleMap. The stroke pattern only changes the drawing, which the
// stand-in does not do, so it is accepted and dropped.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final GoogleMap map;
    private final List<LatLng> points;
    private final int color;
    private float width;
    private boolean visible = true;
    private boolean clickable;
    private Object tag;
    private Object data;

    Polyline(GoogleMap map, PolylineOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * The pattern is not kept and cannot be read back, unlike the library Polyline, whose
     * getPattern returns it.
     */
    public void setPattern(List<PatternItem> pattern) {
    }

    public void remove() {
        // Only leaves the list that getPolylines copies; clickPolyline still passes a removed
        // clickable line to the listener.
        map.polylines.remove(this);
    }
}
