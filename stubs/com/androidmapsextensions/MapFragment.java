// Stand-in for android-maps-extensions' com.androidmapsextensions.MapFragment over the Maps
// SDK's MapFragment (neither is served here): a platform Fragment whose view holds the stand-in
// GoogleMap, handed to the callbacks of getExtendedMapAsync once the view exists; the map then
// loads (GoogleMap.load) when the view is laid out. Like a map view, the view takes the touches.
package com.androidmapsextensions;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private GoogleMap map;
    /** Callbacks asked for before the view (and so the map) existed. */
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setClickable(true); // a map view takes the touches (for its gestures)
        map = new GoogleMap(view);
        for (OnMapReadyCallback callback : waiting) {
            handOver(callback);
        }
        waiting.clear();
        return view;
    }

    /**
     * Any thread is accepted here, whereas the Maps SDK throws unless this is called on the main
     * thread.
     */
    public void getExtendedMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waiting.add(callback);
        } else {
            handOver(callback);
        }
    }

    /** Calls back on the main thread after the current work, as the map is ready then. */
    private void handOver(final OnMapReadyCallback callback) {
        final GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
                readyMap.load();
            }
        });
    }
}
