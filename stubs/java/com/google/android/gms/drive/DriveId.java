package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveId (Play services is not
 * served): names a file or folder by its path of ids below the account's folder (see Drive).
 */
public class DriveId {
    static final String ROOT = "root";
    private static final String PREFIX = "DriveId:";

    final String path;

    DriveId(String path) {
        this.path = path;
    }

    public String encodeToString() {
        return PREFIX + path;
    }

    public static DriveId decodeFromString(String s) {
        if (s == null || !s.startsWith(PREFIX))
            throw new IllegalArgumentException("Invalid DriveId: " + s);
        return new DriveId(s.substring(PREFIX.length()));
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    static File accountFolder(GoogleApiClient client) {
        return new File(client.getContext().getFilesDir(), "drive-standin/" + client.getAccountName());
    }

    File locate(GoogleApiClient client) {
        return new File(accountFolder(client), path);
    }
}
