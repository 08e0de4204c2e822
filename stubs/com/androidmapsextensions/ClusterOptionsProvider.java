// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusterOptionsProvider (not
// served here): gives the drawing options of a cluster of markers.
package com.androidmapsextensions;

import java.util.List;

public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
