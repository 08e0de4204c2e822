// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusterOptions (not served
// here): how a cluster of markers is drawn. The stand-in map draws nothing, so the options are
// accepted and dropped.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {
    public ClusterOptions alpha(float alpha) {
        return this;
    }

    public ClusterOptions flat(boolean flat) {
        return this;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
