/*
 * Unlike Play services, this stub keeps folders on local disk and serves each call from a task
 * queued on the client. A query lists the sub-folders that have a metadata file and applies the
 * query's filter to them, so trashed items stay in the results unless the filter drops them. A new
 * file or folder is given a random id. If making the folder, writing its metadata or committing
 * its contents fails, the result carries an internal-error status.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveFolder (Play services is
 * not served): a folder of the stand-in Drive (see Drive). Titles need not be unique, as on Drive:
 * each new file or folder gets its own id.
 */
public class DriveFolder {
    public static final String MIME_TYPE = "application/vnd.google-apps.folder";

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    public interface DriveFileResult extends Result {
    }

    private final DriveId driveId;

    DriveFolder(DriveId driveId) {
        this.driveId = driveId;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(final GoogleApiClient client, final Query query) {
        final PendingResult<DriveApi.MetadataBufferResult> pending = new PendingResult<>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                final List<Metadata> found = new ArrayList<>();
                File dir = folder(client);
                File[] children = dir == null ? null : dir.listFiles();
                Filter filter = query.getFilter();
                try {
                    for (int i = 0; children != null && i < children.length; i++) {
                        Metadata m = Metadata.read(children[i], new DriveId(driveId.path + "/" + children[i].getName()));
                        if (m != null && filter.matches(m))
                            found.add(m);
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("Drive folder can't be read", e);
                }
                pending.setResult(new DriveApi.MetadataBufferResult() {
                    @Override
                    public MetadataBuffer getMetadataBuffer() {
                        return new MetadataBuffer(found);
                    }

                    @Override
                    public Status getStatus() {
                        return Status.RESULT_SUCCESS;
                    }
                });
            }
        });
        return pending;
    }

    public PendingResult<DriveFolderResult> createFolder(final GoogleApiClient client, final MetadataChangeSet changeSet) {
        final PendingResult<DriveFolderResult> pending = new PendingResult<>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                final DriveId id = create(client, changeSet.getTitle(), MIME_TYPE, null);
                pending.setResult(new DriveFolderResult() {
                    @Override
                    public DriveFolder getDriveFolder() {
                        return new DriveFolder(id);
                    }

                    @Override
                    public Status getStatus() {
                        return id == null ? Status.RESULT_INTERNAL_ERROR : Status.RESULT_SUCCESS;
                    }
                });
            }
        });
        return pending;
    }

    public PendingResult<DriveFileResult> createFile(final GoogleApiClient client, final MetadataChangeSet changeSet,
            final DriveContents contents) {
        final PendingResult<DriveFileResult> pending = new PendingResult<>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                final DriveId id = create(client, changeSet.getTitle(), changeSet.getMimeType(), contents);
                pending.setResult(new DriveFileResult() {
                    @Override
                    public Status getStatus() {
                        return id == null ? Status.RESULT_INTERNAL_ERROR : Status.RESULT_SUCCESS;
                    }
                });
            }
        });
        return pending;
    }

    /** This folder on disk, or null if it is not there (the root is made on first use). */
    private File folder(GoogleApiClient client) {
        File dir = driveId.locate(client);
        if (DriveId.ROOT.equals(driveId.path))
            dir.mkdirs();
        return dir.isDirectory() ? dir : null;
    }

    /** Makes a child with a new id; null if that failed. */
    private DriveId create(GoogleApiClient client, String title, String mimeType, DriveContents contents) {
        File parent = folder(client);
        if (parent == null)
            return null;
        String name = UUID.randomUUID().toString();
        File dir = new File(parent, name);
        try {
            if (!dir.mkdir())
                return null;
            Metadata.write(dir, title, mimeType);
            if (contents != null && !contents.commitTo(new File(dir, "content")))
                return null;
        } catch (IOException e) {
            return null;
        }
        return new DriveId(driveId.path + "/" + name);
    }
}
