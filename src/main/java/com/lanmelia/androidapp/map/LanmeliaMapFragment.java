package com.lanmelia.androidapp.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidmapsextensions.MapFragment;

import app.mapsettings.MapTouchOverlay;

/**
 * The map fragment; its map view sits inside the ruler overlay, which measures once a map handler
 * is set.
 */
public class LanmeliaMapFragment extends MapFragment {

    private MapTouchOverlay touchOverlay = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = super.onCreateView(inflater, container, savedInstanceState);
        touchOverlay = new MapTouchOverlay(getActivity());
        touchOverlay.addView(mapView);
        // The overlay, holding the map view, becomes the fragment's view.
        return touchOverlay;
    }

    /**
     * Call this only after onCreateView; until then touchOverlay is null.
     */
    public void setMapHandler(MapHandler mapHandler) {
        touchOverlay.setMap(mapHandler);
    }
}
