/*
 * Rebuilds StreetViewPanoramaOptions from a Parcel. Each header's id, from 2 to 11, selects which
 * local to fill, unknown ids go to the default branch, and the loop ends at the position read
 * first. Unlike zzab, absent byte flags stay 0, while camera, panoramaId, latLng, radius and
 * source stay null. A parcel holding only ids 3 and 6, for instance, gives a panorama id and
 * zoomGesturesEnabled, with everything else at those defaults.
 */
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewSource;

import p0.a_2;

public final class zzap implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Integer radius = null;
        int end = a_2.x(parcel);
        StreetViewSource streetViewSource = null;
        LatLng latLng = null;
        StreetViewPanoramaCamera streetViewPanoramaCamera = null;
        String panoramaId = null;
        byte zoomGesturesEnabled = 0;
        byte panningGesturesEnabled = 0;
        byte streetNamesEnabled = 0;
        byte useViewLifecycleInFragment = 0;
        byte userNavigationEnabled = 0;
        while (parcel.dataPosition() < end) {
            int header = a_2.p(parcel);
            switch (a_2.j(header)) {
                case 2:
                    streetViewPanoramaCamera = a_2.d(parcel, header, StreetViewPanoramaCamera.CREATOR);
                    break;
                case 3:
                    panoramaId = a_2.e(parcel, header);
                    break;
                case 4:
                    latLng = a_2.d(parcel, header, LatLng.CREATOR);
                    break;
                case 5:
                    // radius is a boxed Integer, so a parcel without id 5 passes null rather than
                    // 0 to the constructor.
                    radius = a_2.s(parcel, header);
                    break;
                case 6:
                    zoomGesturesEnabled = a_2.l(parcel, header);
                    break;
                case 7:
                    panningGesturesEnabled = a_2.l(parcel, header);
                    break;
                case 8:
                    streetNamesEnabled = a_2.l(parcel, header);
                    break;
                case 9:
                    useViewLifecycleInFragment = a_2.l(parcel, header);
                    break;
                case 10:
                    userNavigationEnabled = a_2.l(parcel, header);
                    break;
                case 11:
                    streetViewSource = a_2.d(parcel, header, StreetViewSource.CREATOR);
                    break;
                default:
                    a_2.w(parcel, header);
                    break;
            }
        }
        a_2.i(parcel, end);
        // Constructor arguments follow field-id order: camera (2), panoramaId (3), latLng (4),
        // radius (5), the five flags (6 to 10), then source (11).
        return new StreetViewPanoramaOptions(streetViewPanoramaCamera, panoramaId, latLng, radius, zoomGesturesEnabled, panningGesturesEnabled, streetNamesEnabled, useViewLifecycleInFragment, userNavigationEnabled, streetViewSource);
    }

    @Override
    public final Object[] newArray(int size) {
        return new StreetViewPanoramaOptions[size];
    }
}
