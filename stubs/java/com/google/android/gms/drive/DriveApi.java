/*
 * Unlike Play services, which keeps contents on the Drive service, this stub writes new contents
 * to a local scratch file under the account's folder, and only once the client is connected.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.util.UUID;

/**
 * Stand-in for Google Play services' com.google.android.gms.drive.DriveApi (Play services is not
 * served); see Drive for where the stand-in keeps its data.
 */
public class DriveApi {
    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    DriveApi() {
    }

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(new DriveId(DriveId.ROOT));
    }

    /** New contents are written to a scratch file until createFile takes them. */
    public PendingResult<DriveContentsResult> newDriveContents(final GoogleApiClient client) {
        final PendingResult<DriveContentsResult> pending = new PendingResult<>();
        client.enqueue(new Runnable() {
            @Override
            public void run() {
                File scratch = new File(DriveId.accountFolder(client), ".contents");
                scratch.mkdirs();
                final DriveContents contents = new DriveContents(new File(scratch, UUID.randomUUID().toString()));
                pending.setResult(new DriveContentsResult() {
                    @Override
                    public DriveContents getDriveContents() {
                        return contents;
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
}
