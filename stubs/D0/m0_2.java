// Stand-in for the Maps SDK's bundle helper (com.google.android.gms.maps.internal, imported here
// as D0.m0_2): copies saved state between the fragment's bundle and the one sent to the remote
// delegate (nothing to copy from or into null), and puts a Parcelable into a bundle.
package D0;

import android.os.Bundle;
import android.os.Parcelable;

public final class m0_2 {
    private m0_2() {
    }

    public static void b(Bundle from, Bundle to) {
        if (from != null && to != null) {
            to.putAll(from);
        }
    }

    public static void c(Bundle bundle, String key, Parcelable value) {
        bundle.putParcelable(key, value);
    }
}
