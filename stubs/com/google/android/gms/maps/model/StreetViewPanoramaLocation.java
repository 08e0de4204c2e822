// Stand-in for the Maps SDK's com.google.android.gms.maps.model.StreetViewPanoramaLocation
// (Google Play services is not served here): where the shown panorama is and its id, as the
// remote panorama reports them (a LatLng, then a string).
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class StreetViewPanoramaLocation {
    public static final Parcelable.Creator<StreetViewPanoramaLocation> CREATOR = new Parcelable.Creator<>() {
        @Override
        public StreetViewPanoramaLocation createFromParcel(Parcel in) {
            return new StreetViewPanoramaLocation(LatLng.CREATOR.createFromParcel(in), in.readString());
        }

        @Override
        public StreetViewPanoramaLocation[] newArray(int size) {
            return new StreetViewPanoramaLocation[size];
        }
    };

    public final LatLng position;
    public final String panoId;

    /**
     * Play services' location also carries the links to neighbouring panoramas.
     */
    public StreetViewPanoramaLocation(LatLng position, String panoId) {
        this.position = position;
        this.panoId = panoId;
    }
}
