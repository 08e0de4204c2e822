/*
 * Debounces Actions on the thread the Handler is bound to. Each schedule call cancels any run that
 * is still pending and posts the new action after the given delay, so only the latest one fires.
 */
package com.lanmelia.androidapp;

import android.os.Handler;

public class DelayedTask {
    private Handler handler = new Handler();
    private Runnable taskBody = null;

    public void schedule(final Action action, long waitMillis) {
        if (this.taskBody != null) {
            this.handler.removeCallbacks(this.taskBody);
        }
        this.taskBody = new Runnable() {
            @Override
            public void run() {
                action.execute();
            }
        };
        this.handler.postDelayed(taskBody, waitMillis);
    }
}
