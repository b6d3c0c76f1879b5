package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.ResultCallback (Play
 * services is not served).
 */
public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
