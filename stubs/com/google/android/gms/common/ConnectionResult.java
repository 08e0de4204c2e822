// Stand-in for Play services' com.google.android.gms.common.ConnectionResult (not served here):
// the outcome of connecting to Play services.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
