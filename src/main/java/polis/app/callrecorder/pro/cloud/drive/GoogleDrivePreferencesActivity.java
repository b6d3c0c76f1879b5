/*
 * Links a Google account to Drive from a settings screen, keeps the id of a "CallRecorder" folder
 * in AppPreferences, and copies recordings into that folder on request. Tapping the link entry
 * checks Play services, opens the account picker, stores the chosen email and builds a
 * GoogleApiClient with the fragment as its listener. onConnected then marks the account linked,
 * enables the sync entries, finds or creates the folder and schedules background sync through
 * GCMService. The sync entry runs uploadAllRecordings on a worker thread behind a progress dialog,
 * and it uploads each recording whose file name is not yet in the folder. onStart and onStop
 * reconnect and disconnect the client, and the resolvingError flag is saved across recreation.
 */
package polis.app.callrecorder.pro.cloud.drive;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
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

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.cloud.GCMService;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

/**
 * This class represents a preference activity of Google Drive service.
 */
public class GoogleDrivePreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This runs on every creation, so a new fragment fills the content view even when one was
        // restored.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new GoogleDrivePreferencesFragment()).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen; any other item goes to the superclass.
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * This fragment links Google Drive and syncs the recordings to it.
     */
    public static class GoogleDrivePreferencesFragment extends PreferenceFragmentCompat implements
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        /**
         * Shared preferences singleton; apiClient stays null until connectDrive builds it.
         */
        AppPreferences settings;
        GoogleApiClient apiClient;

        private Preference linkPreference;
        private Preference syncPreference;
        private Preference wifiOnlyPreference;
        private ProgressDialog connectingDialog;
        private ProgressDialog syncProgressDialog;
        /**
         * Request codes that tell onActivityResult which launched screen returned.
         */
        private static final int REQUEST_RESOLVE_ERROR = 1001;
        private static final int ACCOUNT_REQUEST = 1002;
        /**
         * Starts as the stored email and is replaced after a pick; together with the connected
         * flag it decides whether a tap on the link entry unlinks or links.
         */
        String accountName = null;

        /**
         * Static, so every instance shares it: true while a resolution screen is open so that
         * onConnectionFailed does not launch a second one.
         */
        public static boolean resolvingError = false;

        private void startAccountPicker() {
            // Only accounts of type "com.google" are offered; the choice comes back to
            // onActivityResult under ACCOUNT_REQUEST.
            Intent intent = AccountPicker.newChooseAccountIntent(
                    null, null, new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, ACCOUNT_REQUEST);
        }

        private void startSync() {
            syncProgressDialog = new ProgressDialog(getActivity());
            // The dialog cannot be cancelled, so it stays until the worker posts its dismissal;
            // horizontal style lets the record count and position show.
            syncProgressDialog.setCancelable(false);
            syncProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            syncProgressDialog.setProgress(0);
            syncProgressDialog.show();

            // The dialog closes once every folder query has been queued, not when uploads finish,
            // because those results and uploads arrive later through callbacks.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    uploadAllRecordings();
                    // Dismissal is posted to the UI thread because the dialog belongs to it.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            syncProgressDialog.dismiss();
                        }
                    });
                }
            });
            t.start();
        }

        private void uploadAllRecordings() {
            // No folder id is stored until the folder lookup or creation after linking succeeds.
            if (settings.getGoogleDriveFolderId() == null)
                return;
            // For example, with three records the maximum becomes 3 and progress steps 1, 2, 3 as
            // each query is queued.
            List<CallRecord> records = new ArrayList<>();
            RecordsDatabase db = new RecordsDatabase(getContext());
            records.addAll(db.getAllRecords());

            syncProgressDialog.setMax(records.size());
            int progress = 0;
            for (final CallRecord record : records) {
                progress += 1;
                syncProgressDialog.setProgress(progress);
                final File file = new File(record.getFileName());
                // Only the base name is matched, so "/x/a.amr" is looked up as "a.amr", and a
                // different file with the same name already in the folder causes a skip.
                final String fileName = file.getName();
                Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, fileName)).build();
                // Upload only recordings that are not yet in the app folder
                DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder().queryChildren(apiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                    @Override
                    public void onResult(DriveApi.MetadataBufferResult metadataBufferResult) {
                        // No child with that title means the recording is missing and gets
                        // uploaded; with one or more it is left alone.
                        if (metadataBufferResult.getMetadataBuffer().getCount() <= 0)
                            uploadFile(file);
                        metadataBufferResult.getMetadataBuffer().release();
                    }
                });
            }
            // Closed once all queries are queued; the callbacks use only the File objects.
            db.close();
        }

        /**
         * The name must match the one searched for in onConnected(Bundle), or each connect would add
         * another folder. The id is stored only on success, and every upload targets that stored
         * id.
         */
        private void createAppFolder() {
            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle("CallRecorder").build();
            Drive.DriveApi.getRootFolder(apiClient).createFolder(apiClient, changeSet).setResultCallback(new ResultCallback<DriveFolder.DriveFolderResult>() {
                @Override
                public void onResult(DriveFolder.DriveFolderResult driveFolderResult) {
                    // On failure no id is stored, so uploadAllRecordings returns early until a
                    // later connect finds or creates the folder.
                    if (driveFolderResult.getStatus().isSuccess()) {
                        settings.setGoogleDriveFolderId(driveFolderResult.getDriveFolder().getDriveId().encodeToString());
                    }
                }
            });
        }

        private void connectDrive(String name) {
            // The dialog is dismissed by onConnected or onConnectionFailed, whichever the client
            // calls.
            connectingDialog = new ProgressDialog(getActivity());
            connectingDialog.setMessage(getString(R.string.connecting_to_google_drive));
            connectingDialog.show();
            // Each call builds a new client for the given account and replaces any earlier one;
            // the fragment receives both success and failure callbacks.
            apiClient = new GoogleApiClient.Builder(getContext())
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
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            switch (requestCode) {
            case REQUEST_RESOLVE_ERROR:
                // Cleared for any result, so a later failure may start a new resolution.
                resolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    // Make sure the app is not already connected or attempting to connect
                    if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                        apiClient.connect();
                    }
                }
                break;
            case ACCOUNT_REQUEST:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // "authAccount" is the extra in which the picker returns the account name; it
                    // is saved first so onCreate can reconnect to it later.
                    accountName = data.getStringExtra("authAccount");
                    settings.setGoogleDriveEmail(accountName);
                    connectDrive(accountName);
                }
                break;
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Preferences are loaded here, which is why onCreatePreferences is empty.
            addPreferencesFromResource(R.xml.google_drive_preferances);

            // The flag is restored so it survives recreation. The key must match the one written
            // in onSaveInstanceState(Bundle).
            resolvingError = savedInstanceState != null && savedInstanceState.getBoolean("resolving_error", false);

            settings = AppPreferences.getInstance();
            // init must run before any getter, since the email and connected flag are read right
            // after.
            settings.init(getContext());
            accountName = settings.getGoogleDriveEmail();

            linkPreference = findPreference("google_drive_link");
            linkPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Same condition as the one that builds apiClient at the end of onCreate, so
                    // in this branch a client exists to disconnect.
                    if (settings.isGoogleDriveConnected() && accountName != null) {
                        apiClient.disconnect();
                        settings.setGoogleDriveConnected(false);
                        settings.setGoogleDriveEmail(null);
                        linkPreference.setTitle(GoogleDrivePreferencesFragment.this.getString(R.string.login));
                        linkPreference.setSummary(GoogleDrivePreferencesFragment.this.getString(R.string.google_drive_link));
                        syncPreference.setEnabled(false);
                        wifiOnlyPreference.setEnabled(false);
                        // Unlinking also cancels the background sync scheduled in onConnected.
                        GCMService.cancelDriveSync(getContext());
                    } else {
                        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
                        int result = googleAPI.isGooglePlayServicesAvailable(getContext());
                        // A missing but resolvable Play services install shows the platform
                        // dialog; an unresolvable one does nothing, and only a working install
                        // opens the picker.
                        if (result != ConnectionResult.SUCCESS) {
                            if (googleAPI.isUserResolvableError(result)) {
                                googleAPI.getErrorDialog(getActivity(), result, REQUEST_RESOLVE_ERROR).show();
                            }
                        } else {
                            startAccountPicker();
                        }
                    }
                    // Returning false leaves the click to the default preference handling.
                    return false;
                }
            });

            syncPreference = findPreference("google_drive_sync");
            syncPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startSync();
                    return false;
                }
            });

            wifiOnlyPreference = findPreference("google_drive_wifi_only");

            // A previously linked account reconnects on its own, and onConnected then switches the
            // entries to their linked state.
            if (settings.isGoogleDriveConnected() && accountName != null)
                connectDrive(accountName);
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            // While a resolution is open, later failures are ignored after the dialog is closed.
            if (resolvingError)
                return;
            if (result.hasResolution()) {
                try {
                    result.startResolutionForResult(getActivity(), REQUEST_RESOLVE_ERROR);
                    // Set only after the launch succeeds; if it throws, the flag stays false and
                    // the next failure may try again.
                    resolvingError = true;
                } catch (IntentSender.SendIntentException e) {
                    // The resolution could not be started.
                }
            } else {
                // Without a resolution the account is marked unlinked; the error dialog's result
                // also arrives under REQUEST_RESOLVE_ERROR.
                settings.setGoogleDriveConnected(false);
                GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result.getErrorCode(), REQUEST_RESOLVE_ERROR).show();
            }
        }

        /**
         * Nothing happens unless apiClient.isConnected() holds. A file passed in while it doesn't is
         * dropped, not queued.
         */
        public void uploadFile(final File file) {
            if (apiClient.isConnected()) {
                final MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setTitle(file.getName())
                        .setMimeType("video/file").build();

                // Contents are requested first, the file is copied into them, and only then is the
                // file created in the stored folder.
                Drive.DriveApi.newDriveContents(apiClient).setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
                    @Override
                    public void onResult(DriveApi.DriveContentsResult result) {
                        final OutputStream outputStream = result.getDriveContents().getOutputStream();
                        try (FileInputStream inputStream = new FileInputStream(file)) {
                            byte[] buf = new byte[1024];
                            int bytesRead;
                            // Copies in 1 KB chunks: a 2500-byte file reads 1024, 1024 and 452
                            // bytes, then -1 ends the loop.
                            while ((bytesRead = inputStream.read(buf)) != -1) {
                                outputStream.write(buf, 0, bytesRead);
                            }
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            // On a read failure the method returns before createFile, so no file
                            // is made in Drive.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            return;
                        }

                        DriveId.decodeFromString(settings.getGoogleDriveFolderId()).asDriveFolder().createFile(apiClient,
                                changeSet, result.getDriveContents())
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

        @Override
        public void onConnected(Bundle connectionHint) {
            // Linked state is recorded and the UI switched before the folder lookup, which
            // finishes later through its callback.
            settings.setGoogleDriveConnected(true);
            linkPreference.setTitle(getString(R.string.logout));
            linkPreference.setSummary(getString(R.string.google_drive_unlink));
            syncPreference.setEnabled(true);
            wifiOnlyPreference.setEnabled(true);

            if (connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            // Look up the app folder, creating it if it does not exist
            Query query = new Query.Builder()
                    .addFilter(Filters.and(
                                    Filters.eq(SearchableField.TITLE, "CallRecorder"),
                                    Filters.eq(SearchableField.MIME_TYPE,
                                            "application/vnd.google-apps.folder"),
                                    Filters.eq(SearchableField.TRASHED, false)))
                    .build();

            // With several matches the first one's id is kept; no match, or any exception while
            // reading the results, leads to creating the folder.
            Drive.DriveApi.getRootFolder(apiClient).queryChildren(apiClient, query).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>() {
                @Override
                public void onResult(DriveApi.MetadataBufferResult result) {
                    try {
                        if (result.getMetadataBuffer().getCount() > 0) {
                            settings.setGoogleDriveFolderId(result.getMetadataBuffer().get(0).getDriveId().encodeToString());
                        } else {
                            createAppFolder();
                        }
                        result.getMetadataBuffer().release();
                    } catch (Exception e) {
                        e.printStackTrace();
                        createAppFolder();
                    }
                }
            });

            // Runs on each successful connect, including reconnects from onStart.
            GCMService.scheduleDriveSync(getContext());
        }

        @Override
        public void onConnectionSuspended(int cause) {
        }

        /**
         * Saves the flag that onCreate(Bundle) reads back under the same key.
         */
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("resolving_error", resolvingError);
        }

        /**
         * Connects a linked account's client again after onStop() has disconnected it.
         */
        @Override
        public void onStart() {
            super.onStart();
            // Needs a client built earlier by connectDrive and an account still marked linked.
            if (apiClient != null && settings.isGoogleDriveConnected() && !apiClient.isConnected()) {
                apiClient.connect();
            }
        }

        @Override
        public void onStop() {
            // Stopping always drops the connection; onStart restores it for a linked account.
            if (apiClient != null) {
                if (apiClient.isConnected()) {
                    apiClient.disconnect();
                }
            }
            super.onStop();
        }
    }
}
