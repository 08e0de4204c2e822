// Stand-in for the Maps SDK's marker drag listener base (com.google.android.gms.maps.internal,
// imported here as D0.F_2): the three calls the map makes on a drag, each with the raw marker
// delegate: n1 when it starts, g while it moves, X when it ends.
package D0;

import mapsbase.Marker;

public abstract class F_2 {
    public abstract void X(Marker marker);

    public abstract void g(Marker marker);

    public abstract void n1(Marker marker);
}
