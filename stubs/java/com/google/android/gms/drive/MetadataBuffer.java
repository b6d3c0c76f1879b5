package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.MetadataBuffer (Play services is
 * not served): the metadata a query found; empty once released.
 */
public class MetadataBuffer {
    private List<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public Metadata get(int index) {
        return items.get(index);
    }

    public void release() {
        items = new ArrayList<>();
    }

    public void close() {
        release();
    }
}
