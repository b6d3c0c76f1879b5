package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.query.Query (Play services is not
 * served): the filters a query's results must all meet.
 */
public class Query {
    private final Filter filter;

    private Query(Filter filter) {
        this.filter = filter;
    }

    public Filter getFilter() {
        return filter;
    }

    public static class Builder {
        private final List<Filter> filters = new ArrayList<>();

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Query build() {
            return new Query(Filters.and(filters.get(0), filters.subList(1, filters.size()).toArray(new Filter[0])));
        }
    }
}
