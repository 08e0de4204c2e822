// Stand-in for the Maps SDK's com.google.android.gms.maps.model.RuntimeRemoteException (Google
// Play services is not served here): a failed binder call, unchecked.
package com.google.android.gms.maps.model;

import android.os.RemoteException;

public final class RuntimeRemoteException extends RuntimeException {
    public RuntimeRemoteException(RemoteException cause) {
        super(cause);
    }
}
