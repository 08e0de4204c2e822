// Stand-in for Play services' GooglePlayServicesNotAvailableException
// (com.google.android.gms.common, imported here as l0.b_2): the Maps module cannot be had.
package l0;

public final class b_2 extends Exception {
}
