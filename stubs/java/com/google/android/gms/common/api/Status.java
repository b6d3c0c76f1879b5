package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.Status (Play services is not
 * served): a call's status code; codes up to 0 are success.
 */
public final class Status {
    public static final Status RESULT_SUCCESS = new Status(0);
    /** CommonStatusCodes.INTERNAL_ERROR */
    public static final Status RESULT_INTERNAL_ERROR = new Status(8);

    private final int statusCode;

    private Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
