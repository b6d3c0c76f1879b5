/*
 * Uploads recordings to the same "CallRecorder" Drive folder without any UI, using the account
 * email and linked flag stored in AppPreferences. The constructor connects only when an account is
 * linked; onConnected then looks up the folder, creates it if absent, and stores its id. Once the
 * id is stored, either pendingFile alone or every recording in RecordsDatabase is uploaded.
 * uploadAllRecordings skips files whose name already exists in the folder, and uploadFile copies
 * one file into new Drive contents and creates it there.
 */
package polis.app.callrecorder.pro.cloud.drive;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

public class GoogleDriveUploader implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    AppPreferences settings;
    GoogleApiClient apiClient;
    String accountName = null;
    /**
     * Decides what runs once the folder id is known: when null all recordings are synced,
     * otherwise only this file.
     */
    File pendingFile = null;
    Context context;

    public GoogleDriveUploader(Context context) {
        this.context = context;
        settings = AppPreferences.getInstance();
        settings.init(context);

        // Without a linked account and stored email, apiClient stays null until a caller runs
        // connectDrive.
        accountName = settings.getGoogleDriveEmail();
        if (settings.isGoogleDriveConnected() && accountName != null)
            connectDrive(accountName);
    }

    /**
     * The name must match the lookup in onConnected(Bundle). The id is stored and uploading starts only on
     * success; on failure nothing is uploaded.
     */
    private void ensureAppFolder() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle("CallRecorder").build();
        Drive.DriveApi.getRootFolder(apiClient).createFolder(apiClient, changeSet).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
            @Override
            public void onResult(DriveFolder.DriveFolderResult driveFolderResult) {
                if (driveFolderResult.getStatus().isSuccess()) {
                    settings.setGoogleDriveFolderId(driveFolderResult.getDriveFolder().getDriveId().encodeToString());
                    // The same choice between one file and all recordings as in onConnected, made
                    // here because the folder only now has a stored id.
                    if (pendingFile == null)
                        uploadAllRecordings();
                    else
                        uploadFile(pendingFile);
                }
            }
        });
    }

    /**
     * Each record's base name is queried in the stored folder and the file uploaded only when no
     * child has that title; the database closes once all queries are queued.
     */
    public void uploadAllRecordings() {
        List<CallRecord> records = new ArrayList<>();
        RecordsDatabase db = new RecordsDatabase(context);
        records.addAll(db.getAllRecords());

        for (final CallRecord record : records) {
            final File file = new File(record.getFileName());
            final String fileName = file.getName();
            Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, fileName)).build();
            // Upload only recordings that are not yet in the app folder
            DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder().queryChildren(apiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                    if (metadataBufferResult.getMetadataBuffer().getCount() <= 0)
                        uploadFile(file);
                    // The buffer is closed here once its count has been read.
                    metadataBufferResult.getMetadataBuffer().close();
                }
            });
        }
        db.close();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void uploadFile(final File file) {
        // The upload starts only while the client is connected.
        if (apiClient.isConnected()) {
            final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                    .setTitle(file.getName())
                    .setMimeType("audio/file").build();

            // Contents are requested, the file is copied in 1 KB chunks, then the file is created
            // in the stored folder; a read failure returns before createFile.
            Drive.DriveApi.newDriveContents(apiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                @Override
                public void onResult(DriveApi.DriveContentsResult result) {
                    final OutputStream outputStream = result.getDriveContents().getOutputStream();
                    try (FileInputStream inputStream = new FileInputStream(file)) {
                        byte[] buf = new byte[1024];
                        int bytesRead;
                        while ((bytesRead = inputStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, bytesRead);
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }

                    DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder().createFile(apiClient, changeSet, result.getDriveContents())
                            .setResultCallback(new ResultCallback<DriveFolder.DriveFileResult>() {
                                @Override
                                public void onResult(DriveFolder.DriveFileResult result) {
                                    if (result.getStatus().isSuccess()) {

                                    }
                                }
                            });
                }
            });
        }
    }

    /**
     * Builds a new client for the given account, replacing any earlier one, with this object
     * receiving connection callbacks.
     */
    public void connectDrive(String name) {
        apiClient = new GoogleApiClient.Builder(context)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .setAccountName(name)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        apiClient.connect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Look up the app folder, creating it if it does not exist
        Query query = new Query.Builder()
                .addFilter(Filters.and(
                                Filters.eq(SearchableField.TITLE, "CallRecorder"),
                                Filters.eq(SearchableField.MIME_TYPE,
                                        "application/vnd.google-apps.folder"),
                                Filters.eq(SearchableField.TRASHED, false)))
                .build();

        Drive.DriveApi.getRootFolder(apiClient).queryChildren(apiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
            @Override
            public void onResult(DriveApi.MetadataBufferResult result) {
                // With several matches the first one's id is stored; with none, ensureAppFolder
                // creates the folder and continues the upload from its own callback.
                if (result.getMetadataBuffer().getCount() > 0) {
                    settings.setGoogleDriveFolderId(result.getMetadataBuffer().get(0).getDriveId().encodeToString());
                    if (pendingFile == null)
                        uploadAllRecordings();
                    else
                        uploadFile(pendingFile);
                } else {
                    ensureAppFolder();
                }
                // Closed after the id has been read, so the buffer is not used again.
                result.getMetadataBuffer().close();
            }
        });
    }

}
