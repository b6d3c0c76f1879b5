package com.google.android.gms.drive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.Metadata (Play services is not
 * served): a file's or folder's metadata, kept in its "metadata" file (see Drive).
 */
public class Metadata {
    private final DriveId driveId;
    private final Properties values;

    private Metadata(DriveId driveId, Properties values) {
        this.driveId = driveId;
        this.values = values;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return values.getProperty("title");
    }

    public String getMimeType() {
        return values.getProperty("mimeType");
    }

    public boolean isTrashed() {
        return Boolean.parseBoolean(values.getProperty("trashed"));
    }

    /** Returns null for a folder that holds no metadata (not a Drive file or folder). */
    static Metadata read(File dir, DriveId id) throws IOException {
        File file = new File(dir, "metadata");
        if (!file.isFile())
            return null;
        Properties values = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            values.load(in);
        }
        return new Metadata(id, values);
    }

    static void write(File dir, String title, String mimeType) throws IOException {
        Properties values = new Properties();
        values.setProperty("title", title);
        values.setProperty("mimeType", mimeType);
        values.setProperty("trashed", "false");
        try (OutputStream out = new FileOutputStream(new File(dir, "metadata"))) {
            values.store(out, null);
        }
    }
}
