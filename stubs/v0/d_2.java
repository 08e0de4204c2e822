// Stand-in for Play services' ObjectWrapper (com.google.android.gms.dynamic, imported here as
// v0.d_2): m0 wraps an object for a binder call, d0 gives back the object of a wrapper made in
// this process (null for null).
package v0;

import dynamic.ActivityCallbacks;

public final class d_2 extends ActivityCallbacks.Stub {
    private final Object object;

    private d_2(Object object) {
        this.object = object;
    }

    public static ActivityCallbacks m0(Object object) {
        return new d_2(object);
    }

    public static Object d0(ActivityCallbacks wrapper) {
        return wrapper == null ? null : ((d_2) wrapper.asBinder()).object;
    }
}
