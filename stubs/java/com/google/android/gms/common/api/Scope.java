package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.Scope (Play services is not
 * served): an OAuth scope a GoogleApiClient asks for.
 */
public final class Scope {
}
