package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.Drive (Play services is not
 * served). The stand-in Drive keeps each account's folders and files in a local folder of the
 * device: files/drive-standin/<account>/root/, one sub-folder per file or folder, named by its
 * id, holding "metadata" (title, mimeType, trashed), the file's "content", and a folder's children.
 */
public final class Drive {
    public static final Api API = new Api();
    public static final Scope SCOPE_FILE = new Scope();
    public static final Scope SCOPE_APPFOLDER = new Scope();
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
