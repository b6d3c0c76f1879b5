package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.PendingResult (Play services
 * is not served): the result of an API call that is still to come. The callback is called on the
 * main looper once both the result and the callback are there.
 */
public class PendingResult<R extends Result> {
    private R result;
    private ResultCallback<? super R> callback;

    public synchronized void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        deliverIfReady();
    }

    /** Called by the stand-in API once the call has been carried out. */
    public synchronized void setResult(R result) {
        this.result = result;
        deliverIfReady();
    }

    private void deliverIfReady() {
        if (result == null || callback == null)
            return;
        final R r = result;
        final ResultCallback<? super R> c = callback;
        callback = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c.onResult(r);
            }
        });
    }
}
