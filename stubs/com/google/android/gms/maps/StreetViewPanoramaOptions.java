// Stand-in for the Maps SDK's com.google.android.gms.maps.StreetViewPanoramaOptions (Google Play
// services is not served here): the options a street view panorama is made with. It goes into a
// parcel as a SafeParcel object (the format p0.a_2 reads), fields 2 to 11 with null ones left
// out, and CREATOR (zzap) rebuilds it.
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaCamera;
import com.google.android.gms.maps.model.StreetViewSource;

public final class StreetViewPanoramaOptions implements Parcelable {
    public static final zzap CREATOR = new zzap();

    final StreetViewPanoramaCamera camera;
    final String panoramaId;
    final LatLng position;
    final Integer radius;
    final byte zoomGesturesEnabled, panningGesturesEnabled, streetNamesEnabled;
    final byte useViewLifecycleInFragment, userNavigationEnabled;
    final StreetViewSource source;

    StreetViewPanoramaOptions(StreetViewPanoramaCamera camera, String panoramaId, LatLng position, Integer radius,
            byte zoomGesturesEnabled, byte panningGesturesEnabled, byte streetNamesEnabled,
            byte useViewLifecycleInFragment, byte userNavigationEnabled, StreetViewSource source) {
        this.camera = camera;
        this.panoramaId = panoramaId;
        this.position = position;
        this.radius = radius;
        this.zoomGesturesEnabled = zoomGesturesEnabled;
        this.panningGesturesEnabled = panningGesturesEnabled;
        this.streetNamesEnabled = streetNamesEnabled;
        this.useViewLifecycleInFragment = useViewLifecycleInFragment;
        this.userNavigationEnabled = userNavigationEnabled;
        this.source = source;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The object's own header (id 20293), then the fields.
        int start = begin(out, 20293);
        field(out, 2, camera, flags);
        field(out, 3, panoramaId, flags);
        field(out, 4, position, flags);
        field(out, 5, radius, flags);
        field(out, 6, zoomGesturesEnabled, flags);
        field(out, 7, panningGesturesEnabled, flags);
        field(out, 8, streetNamesEnabled, flags);
        field(out, 9, useViewLifecycleInFragment, flags);
        field(out, 10, userNavigationEnabled, flags);
        field(out, 11, source, flags);
        end(out, start);
    }

    private static void field(Parcel out, int id, Object value, int flags) {
        if (value == null) {
            return;
        }
        int start = begin(out, id);
        if (value instanceof Parcelable) {
            ((Parcelable) value).writeToParcel(out, flags);
        } else if (value instanceof String) {
            out.writeString((String) value);
        } else {
            out.writeInt(((Number) value).intValue());
        }
        end(out, start);
    }

    /** Writes a header whose size end() fills in; returns where the value starts. */
    private static int begin(Parcel out, int id) {
        // Always the long header form, a marker and then the size. Play services packs the size of
        // fixed-size fields into the header's high half. SafeParcel readers accept both forms.
        out.writeInt(0xFFFF0000 | id);
        out.writeInt(0);
        return out.dataPosition();
    }

    private static void end(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start - 4);
        out.writeInt(end - start);
        out.setDataPosition(end);
    }
}
