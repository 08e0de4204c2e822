// Stand-in for android-maps-extensions' com.androidmapsextensions.ClusteringSettings (not served
// here): how markers are grouped when drawn. The stand-in map draws nothing, so it has nothing to
// group and the settings are accepted and dropped.
package com.androidmapsextensions;

public class ClusteringSettings {
    public ClusteringSettings clusterSize(double clusterSize) {
        return this;
    }

    public ClusteringSettings enabled(boolean enabled) {
        return this;
    }

    public ClusteringSettings addMarkersDynamically(boolean addMarkersDynamically) {
        return this;
    }

    public ClusteringSettings minMarkersCount(int minMarkersCount) {
        return this;
    }

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider provider) {
        return this;
    }
}
