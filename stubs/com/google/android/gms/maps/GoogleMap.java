// Stand-in for the Maps SDK's com.google.android.gms.maps.GoogleMap (Google Play services is not
// served here; the app's map is com.androidmapsextensions.GoogleMap): only its listeners of
// marker drags and info window clicks.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;

public final class GoogleMap {

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }
}
