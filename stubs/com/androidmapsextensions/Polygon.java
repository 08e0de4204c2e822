// Stand-in for android-maps-extensions' com.androidmapsextensions.Polygon (not served here): an
// area kept by the stand-in GoogleMap. Stroke, fill and z-index only change the drawing, which
// the stand-in does not do, so they are accepted and dropped.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class Polygon {
    private final GoogleMap map;
    private final List<LatLng> points;

    Polygon(GoogleMap map, PolygonOptions options) {
        this.map = map;
        this.points = new ArrayList<>(options.points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setStrokeColor(int color) {
    }

    public void setStrokeWidth(float width) {
    }

    public void setFillColor(int color) {
    }

    public void setZIndex(float zIndex) {
    }

    public void remove() {
        map.polygons.remove(this);
    }
}
