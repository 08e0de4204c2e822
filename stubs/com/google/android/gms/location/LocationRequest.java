// Stand-in for Play services' com.google.android.gms.location.LocationRequest (not served
// here): how often, and how accurately, location updates are wanted. The stand-in fused provider
// (fusedlocation) asks both the platform's GPS and network providers at the interval, so the
// fastest interval and the priority are accepted and dropped.
package com.google.android.gms.location;

public class LocationRequest {
    /**
     * Starts at 0, unlike Play services' default of one hour.
     */
    private long interval;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Wanted time between updates, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
