package com.google.android.gms.drive;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveContents (Play services is
 * not served): contents being written to a scratch file; DriveFolder.createFile commits them.
 */
public class DriveContents {
    private final File scratch;
    private OutputStream out;

    DriveContents(File scratch) {
        this.scratch = scratch;
    }

    public synchronized OutputStream getOutputStream() {
        if (out == null) {
            try {
                out = new FileOutputStream(scratch);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException("DriveContents can't be written", e);
            }
        }
        return out;
    }

    /** Closes the contents and moves them to the file's content. */
    synchronized boolean commitTo(File content) throws IOException {
        out.close();
        return scratch.renameTo(content);
    }
}
