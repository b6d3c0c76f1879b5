/*
 * Schedules, cancels and runs one-off background upload jobs through the Google Play services
 * GcmNetworkManager, with one job per cloud service, each identified by a string tag. The schedule
 * methods read a Wi-Fi-only preference to choose between needing an unmetered network and
 * accepting any network, and ask for the job to run within an hour. The cancel methods remove a
 * job by the same tag. When a job runs, onRunTask matches its tag and starts an upload for that
 * service if its account is linked, so the tag strings must stay the same across scheduling,
 * cancelling and onRunTask.
 */
package polis.app.callrecorder.pro.cloud;

import android.content.Context;

import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;

import polis.app.callrecorder.pro.cloud.drive.GoogleDriveUploader;
import polis.app.callrecorder.pro.cloud.dropbox.DropboxClientHolder;
import polis.app.callrecorder.pro.cloud.dropbox.DropboxManager;
import polis.app.callrecorder.pro.cloud.dropbox.UploadTask;
import polis.app.callrecorder.pro.util.AppPreferences;

public class GCMService extends com.google.android.gms.gcm.GcmTaskService {
    private static final String TAG = GCMService.class.getSimpleName();

    /**
     * setUpdateCurrent(true) makes a new schedule with the same tag replace a pending one, so
     * repeated calls leave a single pending Dropbox job. The window of 0 to 3600 seconds lets the
     * job run as soon as the network condition is met, with an end point one hour after
     * scheduling.
     */
    public static void scheduleDropboxSync(Context c) {
        AppPreferences appPrefs = AppPreferences.getInstance();
        // init gets the given context before the Wi-Fi-only preference is read.
        appPrefs.init(c);


        OneoffTask task;
        try {
            if (appPrefs.isDropboxWifiOnly()) {
                // The Wi-Fi-only branch and the other branch differ only in the network required,
                // NETWORK_STATE_UNMETERED versus NETWORK_STATE_ANY.
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
                        .setRequiresCharging(false)
                        .setUpdateCurrent(true)
                        .build();
            } else {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                        .setRequiresCharging(false)
                        .setUpdateCurrent(true)
                        .build();
            }

            // Any exception thrown while building or scheduling is printed and swallowed, so the
            // caller gets no sign that nothing was scheduled.
            com.google.android.gms.gcm.GcmNetworkManager.getInstance(c).schedule(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like scheduleDropboxSync but uses its own tag and Wi-Fi-only preference, so the
     * Dropbox and Drive jobs replace and cancel each other only within their own service.
     */
    public static void scheduleDriveSync(Context c) {
        AppPreferences appPrefs = AppPreferences.getInstance();
        appPrefs.init(c);


        OneoffTask task;
        try {
            if (appPrefs.isGoogleDriveWifiOnly()) {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
                        .setRequiresCharging(false)
                        .setUpdateCurrent(true)
                        .build();
            } else {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0L, 3600L)
                        .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                        .setRequiresCharging(false)
                        .setUpdateCurrent(true)
                        .build();
            }

            com.google.android.gms.gcm.GcmNetworkManager.getInstance(c).schedule(task);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void cancelDropboxSync(Context c) {
        // Cancels by the same tag and service class that scheduling used; a different tag would
        // cancel nothing.
        com.google.android.gms.gcm.GcmNetworkManager.getInstance(c).cancelTask("oneoff_sync_dropbox", GCMService.class);
    }

    public static void cancelDriveSync(Context c) {
        com.google.android.gms.gcm.GcmNetworkManager.getInstance(c).cancelTask("oneoff_sync_google_drive", GCMService.class);
    }

    /**
     * Dispatches on params.getTag() against the scheduling tags. An upload starts only when that account is
     * linked. Other strings are ignored, and 0 is returned in every case.
     */
    @Override
    public int onRunTask(TaskParams params) {
        AppPreferences appPrefs = AppPreferences.getInstance();
        appPrefs.init(getApplicationContext());

        // getApplicationContext is used both for the preferences and for the upload objects,
        // because this service has no Activity.
        if (params.getTag().equals("oneoff_sync_dropbox")) {
            if (appPrefs.hasDropboxAccessToken()) {
                DropboxManager manager;
                manager = new DropboxManager(getApplicationContext());
                // The client comes from DropboxClientHolder, and a new DropboxManager is built on
                // every run.
                new UploadTask(getApplicationContext(), DropboxClientHolder.getClient(), manager).execute();
            }

        } else if (params.getTag().equals("oneoff_sync_google_drive")) {
            if (appPrefs.isGoogleDriveConnected()) {
                // Only the constructor is called; the object it creates is not stored.
                new GoogleDriveUploader(getApplicationContext());
            }
        }


        // 0 is GcmNetworkManager.RESULT_SUCCESS, so the job counts as done and is not rescheduled,
        // whether or not an upload was started.
        return 0;
    }

    @Override
    public void onInitializeTasks() {
        // Only the base behaviour runs, so nothing here schedules the sync jobs again.
        super.onInitializeTasks();
    }
}
