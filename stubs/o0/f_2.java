// Stand-in for Play services' Preconditions (com.google.android.gms.common.internal, imported
// here as o0.f_2): i returns its argument and throws NullPointerException for null.
package o0;

public final class f_2 {
    private f_2() {
    }

    public static <T> T i(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }
}
