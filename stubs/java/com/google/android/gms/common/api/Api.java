package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (Play services is not
 * served): an API a GoogleApiClient is built with.
 */
public final class Api {
}
