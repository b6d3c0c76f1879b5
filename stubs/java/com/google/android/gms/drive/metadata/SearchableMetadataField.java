package com.google.android.gms.drive.metadata;

import com.google.android.gms.drive.Metadata;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.metadata.SearchableMetadataField
 * (Play services is not served): a metadata field that query filters can test.
 */
public interface SearchableMetadataField<T> {
    /** Stand-in only: the field's value in the metadata. */
    T readFrom(Metadata metadata);
}
