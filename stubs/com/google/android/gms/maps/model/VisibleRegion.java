// Stand-in for the Maps SDK's com.google.android.gms.maps.model.VisibleRegion (Google Play
// services is not served here): the part of the earth that the map view shows; CREATOR reads its
// bounds from a parcel.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class VisibleRegion {
    public static final Parcelable.Creator<VisibleRegion> CREATOR = new Parcelable.Creator<>() {
        @Override
        public VisibleRegion createFromParcel(Parcel in) {
            // Unlike the Maps SDK's, reads no corner points.
            return new VisibleRegion(LatLngBounds.CREATOR.createFromParcel(in));
        }

        @Override
        public VisibleRegion[] newArray(int size) {
            return new VisibleRegion[size];
        }
    };

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
