/*
 * Rebuilds GoogleMapOptions from a Parcel by reading tagged fields until the end position. Each
 * field id fills one local, and the locals go to the constructor in id order (2 to 12, then 14 to
 * 21). Ids not listed, including 13, go to the default branch. Fields never seen keep their
 * starting value: -1 for the byte fields, 0 for zOrderOnTop and null for the objects. For example,
 * a parcel carrying only id 3 yields rotateGesturesEnabled set and every other byte argument -1.
 */
package com.google.android.gms.maps;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

import p0.a_2;

public final class zzab implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        Integer num = null;
        // The loop below reads no header at or past this position.
        int end = a_2.x(parcel);
        int zOrderOnTop = 0;
        byte compassEnabled = -1;
        byte rotateGesturesEnabled = -1;
        byte scrollGesturesEnabled = -1;
        byte zoomGesturesEnabled = -1;
        byte tiltGesturesEnabled = -1;
        byte zoomControlsEnabled = -1;
        byte liteMode = -1;
        byte mapToolbarEnabled = -1;
        byte ambientEnabled = -1;
        byte minZoomPreference = -1;
        byte byte15 = -1;
        Float float16 = null;
        Float float17 = null;
        LatLngBounds bounds = null;
        byte byte19 = -1;
        String str = null;
        CameraPosition cameraPosition = null;
        while (parcel.dataPosition() < end) {
            int header = a_2.p(parcel);
            // The switch key comes from each header, so fields may arrive in any order, and a
            // repeated id overwrites the earlier value.
            switch (a_2.j(header)) {
                case 2:
                    compassEnabled = a_2.l(parcel, header);
                    break;
                case 3:
                    rotateGesturesEnabled = a_2.l(parcel, header);
                    break;
                case 4:
                    // Unlike the other ids from 2 to 12, id 4 goes into an int via a_2.r rather
                    // than into a byte.
                    zOrderOnTop = a_2.r(parcel, header);
                    break;
                case 5:
                    cameraPosition = a_2.d(parcel, header, CameraPosition.CREATOR);
                    break;
                case 6:
                    scrollGesturesEnabled = a_2.l(parcel, header);
                    break;
                case 7:
                    zoomGesturesEnabled = a_2.l(parcel, header);
                    break;
                case 8:
                    tiltGesturesEnabled = a_2.l(parcel, header);
                    break;
                case 9:
                    zoomControlsEnabled = a_2.l(parcel, header);
                    break;
                case 10:
                    liteMode = a_2.l(parcel, header);
                    break;
                case 11:
                    mapToolbarEnabled = a_2.l(parcel, header);
                    break;
                case 12:
                    ambientEnabled = a_2.l(parcel, header);
                    break;
                case 14:
                    minZoomPreference = a_2.l(parcel, header);
                    break;
                case 15:
                    byte15 = a_2.l(parcel, header);
                    break;
                case 16:
                    float16 = a_2.o(parcel, header);
                    break;
                case 17:
                    float17 = a_2.o(parcel, header);
                    break;
                case 18:
                    bounds = a_2.d(parcel, header, LatLngBounds.CREATOR);
                    break;
                case 19:
                    byte19 = a_2.l(parcel, header);
                    break;
                case 20:
                    num = a_2.s(parcel, header);
                    break;
                case 21:
                    str = a_2.e(parcel, header);
                    break;
                default:
                    a_2.w(parcel, header);
                    break;
            }
        }
        a_2.i(parcel, end);
        // Arguments follow field-id order, so cameraPosition (id 5) comes fourth, right after
        // zOrderOnTop (id 4).
        return new GoogleMapOptions(compassEnabled, rotateGesturesEnabled, zOrderOnTop, cameraPosition, scrollGesturesEnabled, zoomGesturesEnabled, tiltGesturesEnabled, zoomControlsEnabled, liteMode, mapToolbarEnabled, ambientEnabled, minZoomPreference, byte15, float16, float17, bounds, byte19, num, str);
    }

    @Override
    public final Object[] newArray(int size) {
        // Array factory for the Parcelable machinery; its entries start null.
        return new GoogleMapOptions[size];
    }
}
