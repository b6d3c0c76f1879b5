package com.google.android.gms.drive;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.MetadataChangeSet (Play services
 * is not served): the title and MIME type a new file or folder gets.
 */
public final class MetadataChangeSet {
    private final String title;
    private final String mimeType;

    private MetadataChangeSet(Builder b) {
        title = b.title;
        mimeType = b.mimeType;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public static class Builder {
        private String title;
        private String mimeType;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
