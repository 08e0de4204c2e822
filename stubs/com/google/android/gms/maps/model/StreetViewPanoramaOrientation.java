// Stand-in for the Maps SDK's com.google.android.gms.maps.model.StreetViewPanoramaOrientation
// (Google Play services is not served here): a direction in a street view panorama, tilt and
// bearing (degrees).
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class StreetViewPanoramaOrientation implements Parcelable {
    public static final Parcelable.Creator<StreetViewPanoramaOrientation> CREATOR = new Parcelable.Creator<>() {
        @Override
        public StreetViewPanoramaOrientation createFromParcel(Parcel in) {
            return new StreetViewPanoramaOrientation(in.readFloat(), in.readFloat());
        }

        @Override
        public StreetViewPanoramaOrientation[] newArray(int size) {
            return new StreetViewPanoramaOrientation[size];
        }
    };

    public final float tilt;
    public final float bearing;

    /**
     * Unchecked; Play services rejects tilt outside ±90 and wraps bearing into [0, 360).
     */
    public StreetViewPanoramaOrientation(float tilt, float bearing) {
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeFloat(tilt);
        out.writeFloat(bearing);
    }
}
