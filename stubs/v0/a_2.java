// Stand-in for Play services' DeferredLifecycleHelper (com.google.android.gms.dynamic, imported
// here as v0.a_2): a fragment's helper whose lifecycle delegate may be made later than the
// fragment's onCreate. onCreate asks the subclass for the delegate through a(listener); once
// the listener is told of it, b() returns it and the create step is handed to it.
package v0;

import android.os.Bundle;

public abstract class a_2 {
    private c_2 delegate;
    private Bundle createState;

    /** Makes the delegate, now or later, and tells the listener of it. */
    protected abstract void a(e_2 listener);

    public c_2 b() {
        return delegate;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (delegate != null) {
            delegate.t(savedInstanceState);
            return;
        }
        // Stored uncopied here, whereas Play services clones the bundle.
        createState = savedInstanceState;
        a(created -> {
            delegate = created;
            created.t(createState);
        });
    }
}
