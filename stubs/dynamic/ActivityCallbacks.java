// Stand-in for Play services' object wrapper interface (com.google.android.gms.dynamic, imported
// here as dynamic): an object (view, inflater, activity, point) passed across a binder as a
// binder. Stub is the local side; asInterface gives the local wrapper behind a binder, or one
// that only carries a binder of another process.
package dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ActivityCallbacks extends IInterface {

    abstract class Stub extends Binder implements ActivityCallbacks {
        private static final String DESCRIPTOR = "com.google.android.gms.dynamic.IObjectWrapper";

        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static ActivityCallbacks asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ActivityCallbacks ? (ActivityCallbacks) local : () -> binder;
        }
    }
}
