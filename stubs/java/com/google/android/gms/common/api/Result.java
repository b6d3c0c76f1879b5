package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.Result (Play services is not
 * served): what an API call's PendingResult delivers.
 */
public interface Result {
    Status getStatus();
}
