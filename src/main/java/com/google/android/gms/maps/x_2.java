/*
 * Lazily creates the panorama delegate for a fragment and holds ready callbacks until it exists. x
 * acts only once both an activity (from access$300) and an e_2 creator (from a) are set, in either
 * order, and only while b() is null. It then initializes Maps, obtains the delegate, hands a new
 * w_2 to the creator, and replays and clears the queue.
 */
package com.google.android.gms.maps;

import D0.o0_2;
import l0.b_2;
import maps.delegate.StreetViewFragmentDelegate;
import v0.a_2;
import v0.d_2;
import v0.e_2;

import android.app.Activity;
import android.os.RemoteException;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class x_2 extends a_2 {
    protected e_2 delegateCreator;
    Activity activity;
    /**
     * Callbacks that w received while b() was null; x drains them through w_2.c.
     */
    private final List pendingCallbacks = new ArrayList();
    private final Fragment fragment;

    x_2(Fragment fragment) {
        this.fragment = fragment;
    }

    // Stores the host activity and tries to create the delegate.
    static void access$300(x_2 helper, Activity activity) {
        helper.activity = activity;
        helper.x();
    }

    @Override
    protected final void a(e_2 delegateCreator) {
        this.delegateCreator = delegateCreator;
        x();
    }

    public final void w(OnStreetViewPanoramaReadyCallback callback) {
        if (b() != null) {
            ((w_2) b()).c(callback);
        } else {
            pendingCallbacks.add(callback);
        }
    }

    // Creates the delegate once activity and creator are both set, then hands over the queued callbacks.
    public final void x() {
        // Any missing input makes this a no-op, so whichever of a or access$300 arrives last
        // triggers creation; a non-null b() also stops later calls.
        if (activity == null || delegateCreator == null || b() != null) {
            return;
        }
        try {
            MapsInitializer.initialize(activity);
            StreetViewFragmentDelegate delegate = o0_2.a(activity, null).u2(d_2.m0(activity));
            delegateCreator.a(new w_2(fragment, delegate));
            Iterator iterator = pendingCallbacks.iterator();
            while (iterator.hasNext()) {
                OnStreetViewPanoramaReadyCallback callback = (OnStreetViewPanoramaReadyCallback) iterator.next();
                ((w_2) b()).c(callback);
            }
            pendingCallbacks.clear();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        } catch (b_2 e) {
        }
    }
}
