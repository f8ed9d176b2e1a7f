/*
 * Stand-in for Google Play Games services (a sign-in service and a game server; not served): only
 * what the GameCenter plug-in calls. Sign-in succeeds for one local player, and achievements and
 * scores are kept from what the game submits.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** A result that is ready at once; its callback runs on the main thread, as the service's do. */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
