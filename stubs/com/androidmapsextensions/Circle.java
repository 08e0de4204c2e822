// Stand-in for android-maps-extensions' com.androidmapsextensions.Circle (not served here): a
// circle kept by the stand-in GoogleMap.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.LatLng;

public class Circle {
    private final GoogleMap map;
    private LatLng center;
    private double radius;
    private boolean visible = true;

    Circle(GoogleMap map, CircleOptions options) {
        this.map = map;
        this.center = options.center;
        this.radius = options.radius;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        // Nothing is drawn here, so removing only drops the circle from the list that getCircles
        // copies.
        map.circles.remove(this);
    }
}
