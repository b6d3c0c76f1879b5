/*
 * Robolectric tests of Google Drive linking and syncing through GoogleDrivePreferencesActivity and
 * GCMService. Results are checked by walking the Drive folder tree under the app files directory,
 * where each child is a directory with a metadata properties file and, for files, a content file.
 * setUp sets the preferences singleton, the account root and a Wi-Fi connection. link() drives the
 * account picker. Each link and each scheduleDriveSync is expected to start GCMService with the
 * Drive one-off tag, and nextSyncStart consumes that start. Uploads run either from the sync
 * preference with its progress dialog, or by building GCMService from the captured intent.
 */
package polis.app.callrecorder.pro.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import polis.app.callrecorder.pro.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.pro.cloud.drive.GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

/** Google Drive on the Play services stand-in, whose Drive keeps files/drive-standin/<account>/root. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
    /**
     * Value of the tag extra that marks a started GCMService intent as the one-off Drive sync.
     */
    private static final String SYNC_TAG = "oneoff_sync_google_drive";
    private Application app;
    private AppPreferences settings;
    /**
     * The account's root folder. folder() takes its first subdirectory as the app folder, so it is
     * only used after linking has made one.
     */
    private File root;
    /**
     * Controller of the latest screen built by open(), kept so a test can drive its lifecycle.
     */
    private ActivityController<GoogleDrivePreferencesActivity> screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settings = AppPreferences.getInstance();
        settings.init(app);
        root = new File(app.getFilesDir(), "drive-standin/me@example.com/root");
        // Wi-Fi by default, so the Wi-Fi-only sync setting does not hold back scheduling.
        network(ConnectivityManager.TYPE_WIFI);
    }

    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void record(String number) throws Exception {
        // The name is built from date, time, number and direction, for example
        // 2020_01_01_10_00_111_In.wav. The inserted row points at this path, so an upload reads
        // the bytes written here.
        File file = new File(app.getFilesDir(), "2020_01_01_10_00_" + number + "_In.wav");
        Files.write(file.toPath(), ("audio of " + number).getBytes());
        new RecordsDatabase(app).insertRecord(new CallRecord("", number, "In", 1L, 0, file.getPath(), 0));
    }

    /** Titles and contents of the children of a stand-in Drive folder. */
    private static List<String> children(File dir) throws Exception {
        List<String> out = new ArrayList<>();
        // Only subdirectories count as children, and listFiles returns null for a missing dir,
        // which makes the loop throw. Each entry is the title, followed by = and the content when
        // a content file exists, so a folder shows as a bare title such as CallRecorder.
        for (File f : dir.listFiles(File::isDirectory)) {
            Properties p = new Properties();
            p.load(new FileInputStream(new File(f, "metadata")));
            File content = new File(f, "content");
            out.add(p.getProperty("title") + (content.exists() ? "=" + new String(Files.readAllBytes(content.toPath())) : ""));
        }
        return out;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GoogleDrivePreferencesFragment open() {
        // Builds and sets up a new activity on every call, replacing screen. Idling lets the
        // fragment attach to android.R.id.content before the lookup.
        screen = Robolectric.buildActivity(GoogleDrivePreferencesActivity.class).setup();
        idle();
        return (GoogleDrivePreferencesFragment) screen.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps "Log in" and picks the account in the account picker. */
    private GoogleDrivePreferencesFragment link() {
        GoogleDrivePreferencesFragment fragment = open();
        fragment.findPreference("google_drive_link").performClick();
        ShadowActivity activity = shadowOf(fragment.getActivity());
        // The log-in tap must start the account picker for a result, limited to the com.google
        // account type.
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertArrayEquals(new String[]{"com.google"}, picker.intent.getStringArrayExtra("allowableAccountTypes"));
        // Answers with the account name and RESULT_OK, as the picker does. Idling lets the linking
        // that follows finish before the fragment is returned.
        activity.receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"));
        idle();
        return fragment;
    }

    private Intent nextSyncStart() {
        // Takes the next started service off the queue, so each expected sync start is consumed
        // once. If no service was started, start is null and the next line throws.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GCMService.class.getName(), start.getComponent().getClassName());
        assertEquals(SYNC_TAG, start.getStringExtra("tag"));
        return start;
    }

    private File folder() {
        return root.listFiles(File::isDirectory)[0];
    }

    @Test
    public void linkCreatesFolderOnceAndSchedulesSyncUnlinkDisablesSync() throws Exception {
        link();
        assertTrue(settings.isGoogleDriveConnected());
        assertEquals("me@example.com", settings.getGoogleDriveEmail());
        // Linking makes one folder titled CallRecorder and stores its id, which is compared again
        // after relinking.
        assertEquals("[CallRecorder]", children(root).toString());
        String folderId = settings.getGoogleDriveFolderId();
        nextSyncStart();

        GoogleDrivePreferencesFragment fragment = open();
        assertTrue(fragment.findPreference("google_drive_sync").isEnabled());
        // A tap on link while linked unlinks: the connected flag is false, the email is cleared
        // and the sync preference is disabled.
        fragment.findPreference("google_drive_link").performClick();
        assertFalse(settings.isGoogleDriveConnected());
        assertNull(settings.getGoogleDriveEmail());
        assertFalse(fragment.findPreference("google_drive_sync").isEnabled());

        // Linking again finds the folder instead of making another one.
        link();
        assertEquals("[CallRecorder]", children(root).toString());
        assertEquals(folderId, settings.getGoogleDriveFolderId());
        nextSyncStart();
    }

    private List<String> uploaded() throws Exception {
        List<String> files = children(folder());
        // Sorted because listFiles gives no fixed order.
        Collections.sort(files);
        return files;
    }

    private ProgressDialog syncNow(GoogleDrivePreferencesFragment fragment) throws Exception {
        fragment.findPreference("google_drive_sync").performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Polls up to 500 times at 10 ms, about five seconds in all, for the dialog to close. It
        // idles the main looper each round so results posted from the upload thread are handled,
        // then idles once more to flush the rest.
        for (int i = 0; i < 500 && dialog.isShowing(); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
        return dialog;
    }

    @Test
    public void syncNowUploadsWhatTheFolderLacksWithProgress() throws Exception {
        record("111");
        GoogleDrivePreferencesFragment fragment = link();
        ProgressDialog dialog = syncNow(fragment);
        // One recording gives a dialog maximum of 1.
        assertEquals(1, dialog.getMax());
        assertEquals("[2020_01_01_10_00_111_In.wav=audio of 111]", uploaded().toString());

        // Leaving the screen disconnects it; coming back connects it again.
        screen.pause().stop().restart().start().resume();
        idle();
        record("222");
        dialog = syncNow(fragment);
        assertFalse(dialog.isShowing());
        assertEquals(2, dialog.getMax());
        assertEquals(2, dialog.getProgress());
        assertEquals("[2020_01_01_10_00_111_In.wav=audio of 111, 2020_01_01_10_00_222_In.wav=audio of 222]",
                uploaded().toString());
    }

    @Test
    public void afterARecordingTheDriveTaskUploadsTheNewFile() throws Exception {
        link();
        // Run with the captured intent while nothing is recorded, the service uploads nothing.
        Robolectric.buildService(GCMService.class, nextSyncStart()).create().startCommand(0, 1);
        idle();
        assertEquals("[]", uploaded().toString());

        record("333");
        // Scheduling after a new recording queues a fresh start, and running it uploads just that
        // file.
        GCMService.scheduleDriveSync(app);
        Robolectric.buildService(GCMService.class, nextSyncStart()).create().startCommand(0, 1);
        idle();
        assertEquals("[2020_01_01_10_00_333_In.wav=audio of 333]", uploaded().toString());
    }

    @Test
    public void aRecordingWhoseFileIsGoneIsNotUploaded() throws Exception {
        link();
        record("444");
        // The row stays but its file is deleted, so the service run leaves the folder empty.
        new File(app.getFilesDir(), "2020_01_01_10_00_444_In.wav").delete();
        Robolectric.buildService(GCMService.class, nextSyncStart()).create().startCommand(0, 1);
        idle();
        assertEquals("[]", uploaded().toString());
    }

    @Test
    public void syncNowEndsWhenTheFolderCouldNotBeMade() throws Exception {
        record("555");
        root.getParentFile().mkdirs();
        // An empty file where the root directory belongs means the app folder cannot be made. The
        // sync must still close its dialog, and no folder id is stored.
        Files.write(root.toPath(), new byte[0]); // the stand-in Drive can make no folder
        assertFalse(syncNow(link()).isShowing());
        assertNull(settings.getGoogleDriveFolderId());
    }

    @Test
    public void wifiOnlySyncAsksForWifi() {
        // On mobile data with the default Wi-Fi-only behaviour, no service start is queued. Once
        // the setting is false, the same network gets the sync start.
        network(ConnectivityManager.TYPE_MOBILE);
        GCMService.scheduleDriveSync(app);
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("google_drive_wifi_only", false).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        GCMService.scheduleDriveSync(app);
        nextSyncStart();
    }
}
