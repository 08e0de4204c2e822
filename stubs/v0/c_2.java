// Stand-in for Play services' LifecycleDelegate (com.google.android.gms.dynamic, imported here as
// v0.c_2): a fragment's lifecycle steps, handed to the object that does the fragment's work.
// a is onCreateView, b onInflate (activity, attributes, saved state), t onCreate, r
// onSaveInstanceState; the other letters follow the alphabetical order of their steps: e
// onDestroy, l onDestroyView, o onPause, p onResume, s onStart, y onStop.
package v0;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface c_2 {
    View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    void b(Activity activity, Bundle attributes, Bundle savedInstanceState);

    void e();

    void l();

    void o();

    void onLowMemory();

    void p();

    void r(Bundle outState);

    void s();

    void t(Bundle savedInstanceState);

    void y();
}
