// Stand-in for the Maps SDK's com.google.android.gms.maps.model.CameraPosition (Google Play
// services is not served here): where the map camera looks and at which zoom level; CREATOR
// reads the target and the zoom from a parcel.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class CameraPosition {
    public static final Parcelable.Creator<CameraPosition> CREATOR = new Parcelable.Creator<>() {
        @Override
        public CameraPosition createFromParcel(Parcel in) {
            return new CameraPosition(LatLng.CREATOR.createFromParcel(in), in.readFloat());
        }

        @Override
        public CameraPosition[] newArray(int size) {
            return new CameraPosition[size];
        }
    };

    public final LatLng target;
    public final float zoom;

    /**
     * Play services' constructor also takes tilt and bearing.
     */
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
