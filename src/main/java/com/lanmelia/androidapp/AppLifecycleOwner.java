/*
 * Minimal lifecycle owner driven by hand: resume builds a fresh registry already in RESUMED,
 * destroy moves that registry to DESTROYED, and getLifecycle hands it to observers.
 */
package com.lanmelia.androidapp;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

public class AppLifecycleOwner implements LifecycleOwner {
    private LifecycleRegistry lifecycleRegistry;

    public void resume() {
        lifecycleRegistry = new LifecycleRegistry(this);
        lifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
    }

    public void destroy() {
        lifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }
}
