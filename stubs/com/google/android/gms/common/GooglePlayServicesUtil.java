// Stand-in for Play services' com.google.android.gms.common.GooglePlayServicesUtil (not served
// here): whether Play services can be used. Its stand-ins (stubs/) always can.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** A dialog telling the user that Play services failed with the given result code. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        // Always builds a dialog, where Play services may return null.
        return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
    }
}
