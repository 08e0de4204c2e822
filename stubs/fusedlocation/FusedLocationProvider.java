// Stand-in for Play services' FusedLocationProviderApi, which the app's location services import
// as fusedlocation.FusedLocationProvider (Play services is not served here). It fuses the
// platform's GPS and network providers through LocationManager: updates from either reach the
// listener on the main thread, and the last fix is the newer of theirs.
package fusedlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import apiclient.ApiClient;

import com.google.android.gms.location.LocationRequest;

public class FusedLocationProvider {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static LocationManager locationManager(ApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(ApiClient client, LocationRequest request, final LocationUpdateListener listener) {
        LocationManager locationManager = locationManager(client);
        LocationListener platformListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        for (String provider : PROVIDERS) {
            if (locationManager.getAllProviders().contains(provider)) {
                // Priority and smallest displacement are ignored, and updates always come on the
                // main looper, not the calling thread's looper as in Play services.
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0, platformListener, Looper.getMainLooper());
            }
        }
        client.locationListeners.add(platformListener);
    }

    /** The newest last known fix of the platform providers, or null if there is none. */
    public Location getLastLocation(ApiClient client) {
        LocationManager locationManager = locationManager(client);
        Location last = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getAllProviders().contains(provider) ? locationManager.getLastKnownLocation(provider) : null;
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }
}
