package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.query.Filter (Play services is
 * not served): a condition on a file's metadata, made by Filters.
 */
public interface Filter {
    /** Stand-in only: whether the metadata meets the condition. */
    boolean matches(Metadata metadata);
}
