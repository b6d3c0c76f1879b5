/*
 * Robolectric tests of Dropbox linking, unlinking and uploading through
 * DropboxPreferencesActivity, GCMService and CallRecorderService. They run against a DropboxServer
 * that stores uploaded files in a temporary folder and records the last Authorization header.
 * AsyncTask work is redirected to a PausedExecutorService, so background uploads run only when a
 * test calls runAll, and the state before that can be checked first. Recordings are files in the
 * temporary folder plus database rows whose cloud flag is 0 before upload and 1 after. flags()
 * reads the flags back by file name.
 */
package polis.app.callrecorder.pro.cloud.dropbox;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.preference.Preference;

import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import polis.app.callrecorder.pro.cloud.GCMService;
import polis.app.callrecorder.pro.service.CallRecorderService;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;
import stubs.dropbox.DropboxServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class DropboxTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds AsyncTask work until runAll is called; it is shut down after each test.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private AppPreferences settings;

    @Before
    public void setUp() throws Exception {
        // A new temporary folder per test gives the server an empty file store.
        DropboxServer.install(tmp.newFolder("account"));
        ShadowPausedAsyncTask.overrideExecutor(background);
        // AuthActivity.result is static, so it is cleared before and after each test to keep a
        // sign-in answer from carrying into the next one.
        AuthActivity.result = null;
        settings = AppPreferences.getInstance();
        settings.init(app);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        AuthActivity.result = null;
        background.shutdown();
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private DropboxPreferencesActivity.DropboxSettingsFragment screen(ActivityController<DropboxPreferencesActivity> c) {
        return (DropboxPreferencesActivity.DropboxSettingsFragment)
                c.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** A recording of the given size in the recording folder, stored with the given cloud flag. */
    private CallRecord record(String name, int size, int cloud) throws Exception {
        File file = new File(tmp.getRoot(), name);
        byte[] bytes = new byte[size];
        // Seeding Random with the size makes the bytes repeatable for a given size.
        new Random(size).nextBytes(bytes);
        Files.write(file.toPath(), bytes);
        RecordsDatabase db = new RecordsDatabase(app);
        CallRecord r = db.insertRecord(new CallRecord("", "12345", "In", 0L, 0, file.getPath(), 0));
        // The flag is written to the database and mirrored on the returned object, since the
        // object from insertRecord does not carry it yet.
        db.updateCloudStatus(String.valueOf(r.getId()), cloud);
        r.setCloud(cloud);
        return r;
    }

    private Map<String, Integer> flags() {
        Map<String, Integer> flags = new HashMap<>();
        // Keyed by base file name, so two rows with the same name would keep only the later flag.
        for (CallRecord r : new RecordsDatabase(app).getAllRecords())
            flags.put(new File(r.getFileName()).getName(), r.getCloud());
        return flags;
    }

    private void assertUploaded(String name) throws Exception {
        // Compares the local file and the server copy byte for byte; a missing server copy makes
        // readAllBytes throw NoSuchFileException.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()),
                Files.readAllBytes(new File(DropboxServer.filesFolder(), name).toPath()));
    }

    private void click(DropboxPreferencesActivity.DropboxSettingsFragment screen, String key) {
        screen.findPreference(key).performClick();
    }

    @Test
    public void linkStartsSignInAndItsAnswerLinksOnReturn() throws Exception {
        ActivityController<DropboxPreferencesActivity> c = Robolectric.buildActivity(DropboxPreferencesActivity.class).setup();
        // While unlinked, the sync preference starts disabled.
        assertFalse(screen(c).findPreference("dropbox_sync").isEnabled());

        click(screen(c), "dropbox_link");
        // The link tap starts AuthActivity as a plain activity, not for a result; its answer is
        // read when the screen resumes.
        Intent signIn = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());

        // The answer AuthActivity keeps after a sign-in: an OAuth2 token comes as the "secret".
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-1").putExtra(AuthActivity.EXTRA_UID, "42");
        // Pausing and resuming makes the screen read AuthActivity.result. The token stored is the
        // secret, token-1. Linking enables both preferences and schedules the Dropbox one-off
        // task.
        c.pause().resume();

        assertEquals("token-1", settings.getDropboxAccessToken());
        assertTrue(screen(c).findPreference("dropbox_sync").isEnabled());
        assertTrue(screen(c).findPreference("dropbox_wifi_only").isEnabled());
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(GCMService.class.getName(), task.getComponent().getClassName());
        assertEquals("oneoff_sync_dropbox", task.getStringExtra("tag"));

        // Unlinked, the screen coming back must not take the old sign-in answer again.
        click(screen(c), "dropbox_link");
        c.pause().resume();
        // After the unlink and the resume, no token is stored.
        assertFalse(settings.hasDropboxAccessToken());

        // Signed in with another account, uploads carry the new token.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-2").putExtra(AuthActivity.EXTRA_UID, "43");
        c.pause().resume();
        record("a.amr", 10, 0);
        click(screen(c), "dropbox_sync");
        background.runAll();
        // The server saw the new token as a Bearer header, so the upload used token-2 and not
        // token-1.
        assertEquals("Bearer token-2", DropboxServer.lastAuthorization());
    }

    @Test
    public void unlinkClearsTokenCancelsTaskAndResetsFlags() throws Exception {
        settings.setDropboxAccessToken("token-1");
        record("a.amr", 10, 1);
        network(ConnectivityManager.TYPE_MOBILE); // the Wi-Fi-only task waits for Wi-Fi
        ActivityController<DropboxPreferencesActivity> c = Robolectric.buildActivity(DropboxPreferencesActivity.class).setup();

        // With a token present, the link preference acts as unlink. It removes the token, disables
        // both preferences and resets a.amr's flag from 1 to 0.
        click(screen(c), "dropbox_link");

        assertFalse(settings.hasDropboxAccessToken());
        assertFalse(screen(c).findPreference("dropbox_sync").isEnabled());
        assertFalse(screen(c).findPreference("dropbox_wifi_only").isEnabled());
        assertEquals(0, (int) flags().get("a.amr"));
        network(ConnectivityManager.TYPE_WIFI);
        // Switching to Wi-Fi and broadcasting the connectivity change must start no sync, so the
        // waiting task ended with the unlink.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void syncNowOnWifiUploadsPendingRecordingsWholeOrInChunks() throws Exception {
        settings.setDropboxAccessToken("token-1");
        record("small.amr", 3000, 0);
        // big.amr is 2 × 8 × 1024 × 1024 + 1000 = 16,778,216 bytes, against 3000 for small.amr.
        record("big.amr", 2 * 8 * 1024 * 1024 + 1000, 0);
        record("done.amr", 10, 1);
        ActivityController<DropboxPreferencesActivity> c = Robolectric.buildActivity(DropboxPreferencesActivity.class).setup();

        click(screen(c), "dropbox_sync");
        // The dialog is still up here because the upload task is only queued.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        assertUploaded("small.amr");
        assertUploaded("big.amr");
        // done.amr already has flag 1 and is not sent. Both pending files reach the server, end
        // with flag 1, and the dialog closes.
        assertFalse(new File(DropboxServer.filesFolder(), "done.amr").exists());
        assertEquals(1, (int) flags().get("small.amr"));
        assertEquals(1, (int) flags().get("big.amr"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void noUploadOnMobileDataWithWifiOnlyAndFailedUploadKeepsFlagZero() throws Exception {
        settings.setDropboxAccessToken("token-1");
        record("a.amr", 3000, 0);
        ActivityController<DropboxPreferencesActivity> c = Robolectric.buildActivity(DropboxPreferencesActivity.class).setup();

        network(ConnectivityManager.TYPE_MOBILE);
        click(screen(c), "dropbox_sync");
        // On mobile data with Wi-Fi only set, a sync tap queues no background task at all.
        assertFalse(background.hasQueuedTasks());

        network(ConnectivityManager.TYPE_WIFI);
        new File(tmp.getRoot(), "a.amr").delete(); // the recording's file is gone
        click(screen(c), "dropbox_sync");
        background.runAll();

        // With its file gone, nothing reaches the server and the flag stays 0.
        assertFalse(new File(DropboxServer.filesFolder(), "a.amr").exists());
        assertEquals(0, (int) flags().get("a.amr"));
    }

    @Test
    public void recordingWhileLinkedIsUploadedByGcmService() throws Exception {
        settings.setDropboxAccessToken("token-1");
        // Grants the manifest's requested permissions so the recorder service can record.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent call = new Intent(app, CallRecorderService.class).putExtra("PhoneNumber", "12345")
                .putExtra("CallState", "In");
        // One start and destroy of the recorder service inserts a database row and queues the
        // service start that is later run as the upload task.
        Robolectric.buildService(CallRecorderService.class, call).create().startCommand(0, 1).destroy();

        // Robolectric's MediaRecorder writes no file; put there what the phone's would have.
        File recording = new File(new RecordsDatabase(app).getAllRecords().get(0).getFileName());
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[]{1, 2, 3, 4});
        Intent task = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMService.class, task).create().startCommand(0, 1);
        // runAll performs the upload; the server copy must hold exactly the four bytes written
        // above.
        background.runAll();

        assertArrayEquals(new byte[]{1, 2, 3, 4},
                Files.readAllBytes(new File(DropboxServer.filesFolder(), recording.getName()).toPath()));
    }
}
