// Stand-in for the Maps SDK's loader of the Maps module's creator (com.google.android.gms.maps.
// internal, imported here as D0.o0_2): the creator makes the remote delegates. No Maps module
// comes with the stand-ins: a creates nothing itself; it returns the creator that was installed
// in o0_2.creator, and reports Play services as not available while there is none.
package D0;

import android.content.Context;
import android.os.RemoteException;

import com.google.android.gms.maps.MapsInitializer;

import dynamic.ActivityCallbacks;
import l0.b_2;
import maps.delegate.StreetViewFragmentDelegate;

public final class o0_2 {
    /** The Maps module's creator; null while none is installed. */
    public static Creator creator;

    private o0_2() {
    }

    public static Creator a(Context context, MapsInitializer.Renderer renderer) throws b_2 {
        if (creator == null) {
            throw new b_2();
        }
        return creator;
    }

    /** Makes the remote delegates; u2 the one of a street view fragment, for a wrapped activity. */
    public interface Creator {
        StreetViewFragmentDelegate u2(ActivityCallbacks activity) throws RemoteException;
    }
}
