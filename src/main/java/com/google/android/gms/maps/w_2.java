/*
 * Forwards each lifecycle step of a fragment to one StreetViewFragmentDelegate, which is fixed at
 * construction along with the fragment. The four methods that take saved state (a, b, r and t)
 * never give the delegate the caller's Bundle. Each builds a new one and calls m0_2.b with the two
 * bundles before the remote call, then again with them swapped after it. t also draws panorama
 * options from the fragment's arguments, and c registers ready callbacks through a v_2 wrapper.
 * x_2 constructs this class and routes callbacks to c.
 */
package com.google.android.gms.maps;

import D0.m0_2;
import dynamic.ActivityCallbacks;
import maps.delegate.StreetViewFragmentDelegate;
import v0.c_2;
import v0.d_2;

import android.app.Activity;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.RuntimeRemoteException;

/**
 * Adapts a fragment's lifecycle calls onto the remote panorama delegate; every call turns a
 * RemoteException into the unchecked RuntimeRemoteException.
 */
final class w_2 implements c_2 {
    /**
     * Target of every forwarding call; both fields are final, so one instance stays bound to one
     * delegate and one fragment.
     */
    private final StreetViewFragmentDelegate delegate;
    private final Fragment fragment;

    public w_2(Fragment fragment, StreetViewFragmentDelegate delegate) {
        this.delegate = o0.f_2.i(delegate);
        this.fragment = o0.f_2.i(fragment);
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            Bundle remoteState = new Bundle();
            // Same sequence as in b, r and t: m0_2.b runs with (saved, fresh) before the remote
            // call and with (fresh, saved) after it, so the delegate works only on remoteState.
            m0_2.b(savedInstanceState, remoteState);
            ActivityCallbacks objectWrapper = delegate.onCreateView(d_2.m0(inflater), d_2.m0(container), remoteState);
            m0_2.b(remoteState, savedInstanceState);
            // Whatever d_2.d0 yields for the returned wrapper is cast to View, so any other type
            // fails with ClassCastException.
            return (View) d_2.d0(objectWrapper);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void b(Activity activity, Bundle attributes, Bundle savedInstanceState) {
        try {
            Bundle remoteState = new Bundle();
            m0_2.b(savedInstanceState, remoteState);
            delegate.initialize(d_2.m0(activity), null, remoteState);
            m0_2.b(remoteState, savedInstanceState);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    public final void c(OnStreetViewPanoramaReadyCallback callback) {
        try {
            // Each call passes a new v_2 built from this adapter and the callback. x_2 calls here
            // directly once the delegate exists, and otherwise later for each queued callback.
            delegate.getStreetViewPanoramaAsync(new v_2(this, callback));
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void e() {
        try {
            delegate.onDestroy();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void l() {
        try {
            delegate.onDestroyView();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void o() {
        try {
            delegate.onPause();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void onLowMemory() {
        try {
            delegate.onLowMemory();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void p() {
        try {
            delegate.onResume();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void r(Bundle savedInstanceState) {
        try {
            Bundle remoteState = new Bundle();
            m0_2.b(savedInstanceState, remoteState);
            // Whatever the delegate saves lands in remoteState, and only the m0_2.b call after it
            // links that bundle back to savedInstanceState.
            delegate.onSaveInstanceState(remoteState);
            m0_2.b(remoteState, savedInstanceState);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void s() {
        try {
            delegate.onStart();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void t(Bundle savedInstanceState) {
        try {
            Bundle remoteState = new Bundle();
            m0_2.b(savedInstanceState, remoteState);
            Bundle arguments = fragment.getArguments();
            // Null arguments, or arguments lacking the key, skip this step, and onInflate runs
            // with the saved state alone. The same key string is used to read the argument and to
            // store it in remoteState.
            if (arguments != null && arguments.containsKey("StreetViewPanoramaOptions")) {
                m0_2.c(remoteState, "StreetViewPanoramaOptions", arguments.getParcelable("StreetViewPanoramaOptions"));
            }
            delegate.onInflate(remoteState);
            m0_2.b(remoteState, savedInstanceState);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }

    @Override
    public final void y() {
        try {
            delegate.onStop();
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
