/*
 * Offers only eq and and; Play services' Filters also has or, not, contains and in.
 */
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.SearchableMetadataField;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.query.Filters (Play services is
 * not served): builds query filters.
 */
public class Filters {
    public static <T> Filter eq(final SearchableMetadataField<T> field, final T value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(field.readFrom(metadata));
            }
        };
    }

    public static Filter and(final Filter filter, final Filter... additionalFilters) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                if (!filter.matches(metadata))
                    return false;
                for (Filter f : additionalFilters)
                    if (!f.matches(metadata))
                        return false;
                return true;
            }
        };
    }
}
