// Stand-in for Play services' com.google.android.gms.location.LocationListener, which the app's
// location services import as fusedlocation.LocationUpdateListener (Play services is not served
// here): told each new location fix.
package fusedlocation;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationChanged(Location location);
}
