// Stand-in for android-maps-extensions' com.androidmapsextensions.Marker (not served here): a
// marker kept by the stand-in GoogleMap. Anchor, alpha, z-index and cluster group only change the
// drawing, which the stand-in does not do, so they are accepted and dropped.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
    private final GoogleMap map;
    private final BitmapDescriptor icon;
    private LatLng position;
    private String title;
    private Object data;
    private boolean visible = true;
    private float rotation;

    Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
        this.title = options.title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setAnchor(float anchorU, float anchorV) {
    }

    public void setAlpha(float alpha) {
    }

    public void setZIndex(float zIndex) {
    }

    public void setClusterGroup(int clusterGroup) {
    }

    public void remove() {
        map.markers.remove(this);
    }
}
