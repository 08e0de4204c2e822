// Stand-in for the Maps SDK's com.google.android.gms.maps.GoogleMapOptions (Google Play services
// is not served here): the options a map is made with, rebuilt from a parcel by CREATOR (zzab).
// The values are named as zzab reads them; a byte flag is -1 when unset.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Unlike Play services' class, this has no public constructor or setters and is not Parcelable.
 */
public final class GoogleMapOptions {
    public static final zzab CREATOR = new zzab();

    final byte compassEnabled, rotateGesturesEnabled;
    final int zOrderOnTop;
    final CameraPosition cameraPosition;
    final byte scrollGesturesEnabled, zoomGesturesEnabled, tiltGesturesEnabled, zoomControlsEnabled;
    final byte liteMode, mapToolbarEnabled, ambientEnabled, minZoomPreference, byte15;
    final Float float16, float17;
    final LatLngBounds bounds;
    final byte byte19;
    final Integer num;
    final String str;

    GoogleMapOptions(byte compassEnabled, byte rotateGesturesEnabled, int zOrderOnTop, CameraPosition cameraPosition,
            byte scrollGesturesEnabled, byte zoomGesturesEnabled, byte tiltGesturesEnabled, byte zoomControlsEnabled,
            byte liteMode, byte mapToolbarEnabled, byte ambientEnabled, byte minZoomPreference, byte byte15,
            Float float16, Float float17, LatLngBounds bounds, byte byte19, Integer num, String str) {
        this.compassEnabled = compassEnabled;
        this.rotateGesturesEnabled = rotateGesturesEnabled;
        this.zOrderOnTop = zOrderOnTop;
        this.cameraPosition = cameraPosition;
        this.scrollGesturesEnabled = scrollGesturesEnabled;
        this.zoomGesturesEnabled = zoomGesturesEnabled;
        this.tiltGesturesEnabled = tiltGesturesEnabled;
        this.zoomControlsEnabled = zoomControlsEnabled;
        this.liteMode = liteMode;
        this.mapToolbarEnabled = mapToolbarEnabled;
        this.ambientEnabled = ambientEnabled;
        this.minZoomPreference = minZoomPreference;
        this.byte15 = byte15;
        this.float16 = float16;
        this.float17 = float17;
        this.bounds = bounds;
        this.byte19 = byte19;
        this.num = num;
        this.str = str;
    }
}
