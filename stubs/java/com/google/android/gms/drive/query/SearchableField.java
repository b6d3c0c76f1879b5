/*
 * Only three fields here; Play services' SearchableField also has STARRED, PARENTS and
 * MODIFIED_DATE, among others.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.query.SearchableField (Play
 * services is not served): the metadata fields a query can filter on.
 */
public class SearchableField {
    public static final SearchableMetadataField<String> TITLE = new SearchableMetadataField<String>() {
        @Override
        public String readFrom(Metadata metadata) {
            return metadata.getTitle();
        }
    };
    public static final SearchableMetadataField<String> MIME_TYPE = new SearchableMetadataField<String>() {
        @Override
        public String readFrom(Metadata metadata) {
            return metadata.getMimeType();
        }
    };
    public static final SearchableMetadataField<Boolean> TRASHED = new SearchableMetadataField<Boolean>() {
        @Override
        public Boolean readFrom(Metadata metadata) {
            return metadata.isTrashed();
        }
    };
}
