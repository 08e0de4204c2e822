// Stand-in for Play services' LocationServices, which the app's location services import as
// fusedlocation.FusedLocationApis (Play services is not served here): the API token to add to
// the client and the fused location provider.
package fusedlocation;

public final class FusedLocationApis {
    public static final Object api = new Object();
    public static final FusedLocationProvider provider = new FusedLocationProvider();

    private FusedLocationApis() {
    }
}
