// Stand-in for the Maps SDK's info window click listener base (com.google.android.gms.maps.
// internal, imported here as D0.n_2): g is called with the raw delegate of the marker whose info
// window was clicked.
package D0;

import mapsbase.Marker;

public abstract class n_2 {
    public abstract void g(Marker marker);
}
