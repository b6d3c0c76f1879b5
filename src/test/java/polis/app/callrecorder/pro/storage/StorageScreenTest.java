/*
 * Exercises the storage screen, opened as drawer item 2 of MainActivity, against a root taken from
 * the app's first external files directory. setUp points the stored path at that root and puts a
 * 300-byte recording and a 200-byte text file in the recording folder; record() adds a file
 * together with a database row dated a given number of days back and carrying a lock flag. Each
 * test acts on views of whatever fragment sits in R.id.container, then calls settle() so
 * main-looper work and worker threads finish before its assertions. A system property set before
 * the class and cleared after it gives the spinners real selection behaviour.
 */
package polis.app.callrecorder.pro.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import polis.app.callrecorder.pro.MainActivity;
import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.recordings.RecordingsFragment;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

/** The storage screen as reached through MainActivity's drawer (item 2), and the daily clean alarm. */
@RunWith(RobolectricTestRunner.class)
public class StorageScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = AppPreferences.getInstance();
    private String root;
    private MainActivity activity;

    /** Spinner selection as Android does it (notify on change, after layout), not the shadow's on every call. */
    @BeforeClass
    public static void realSpinner() {
        // Set before any test so every spinner built in this class uses real selection.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinner() {
        // Cleared after the class so other test classes get the shadow's spinner behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Before
    public void setUp() throws Exception {
        // init comes before setSdCardPath, and write() depends on the recording folder that
        // setSdCardPath establishes.
        prefs.init(app);
        root = app.getExternalFilesDirs(null)[0].getAbsolutePath();
        prefs.setSdCardPath(root, app);
        // Together the two files take 300 + 200 = 500 bytes, the figure the screen must show.
        write("2026_03_01_10_15_5551234_In.amr", 300);
        write("notes.txt", 200);
    }

    private File write(String name, int size) throws Exception {
        File file = new File(prefs.getRecordingFolder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private File record(String name, int daysAgo, int locked) throws Exception {
        File file = write(name, 100);
        new RecordsDatabase(app).insertRecord(new CallRecord("n", "555", "In",
                System.currentTimeMillis() - daysAgo * AlarmManager.INTERVAL_DAY, 0, file.getPath(), locked));
        return file;
    }

    private int rows() {
        return new RecordsDatabase(app).getAllRecords().size();
    }

    /** Runs the main looper and waits for the screen's worker threads, until both are done. */
    private static void settle() throws Exception {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().startsWith("Thread-")) thread.join(10000);
            }
        }
        // A final idle delivers what the last workers posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() throws Exception {
        // Permissions are granted before the activity is built.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.navigationDrawer.selectItem(2);
        settle();
    }

    private View view(int id) {
        // Looks views up in the fragment currently in the container, so after a navigation they
        // come from the new screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Opens the days dialog, types the given text into its field and confirms with the positive
     * button.
     */
    private void enterDays(String days) throws Exception {
        view(R.id.button_number_picker_delete_records_older_then).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input_clean_storage_deys)).setText(days);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    @Test
    public void showsRootAndFiguresAndStoresTheChosenRoot() throws Exception {
        open();
        Spinner roots = (Spinner) view(R.id.spinner_sd_card_selection);
        assertEquals(1, roots.getCount());
        assertEquals(root, roots.getItemAtPosition(0));
        // three entries, less the .nomedia marker
        assertEquals("2", text(R.id.text_sd_card_total_files_value));
        assertEquals("500 B", text(R.id.text_sd_card_memory_occupied_value));
        // Only the shape of the free-space figure is checked: digits with separators, a space, and
        // a unit from kB to EB.
        assertTrue(text(R.id.text_sd_card_free_memory_value).matches("[0-9.,]+ [kMGTPE]B"));

        // Stores another path, then fires selection of position 0 by hand; the listener writes
        // that item, root, back.
        prefs.setSdCardPath(Environment.getExternalStorageDirectory().getPath(), app);
        roots.getOnItemSelectedListener().onItemSelected(roots, null, 0, 0);
        assertEquals(root, prefs.getSdCardPath());
    }

    @Test
    public void tickingStoresAllowWriteAndUntickingAsksAndFollowsTheAnswer() throws Exception {
        open();
        CheckBox allow = (CheckBox) view(R.id.checkbox_sd_card_allow_to_write);
        // Ticking asks nothing and stores the app's files path under root.
        allow.performClick();
        settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(prefs.isAllowWriteToSdCard());
        assertEquals(root + "/Android/data/polis.app.callrecorder.pro/files", prefs.getSdCardPath());

        allow.performClick();
        // The neutral answer unticks the box, clears the flag and restores root as the path.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
        assertFalse(allow.isChecked() || prefs.isAllowWriteToSdCard());
        assertEquals(root, prefs.getSdCardPath());

        allow.performClick();
        // Ticked again, then unticked; the positive answer keeps the box ticked and writing
        // allowed.
        allow.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(allow.isChecked() && prefs.isAllowWriteToSdCard());
    }

    @Test
    public void importRebuildsTheTableFromFileNamesAndReturnsToTheList() throws Exception {
        write("2026_03_02_11_00_5559876_Out_lock.mp3", 10);
        // A row whose file does not exist; it must not survive the import.
        new RecordsDatabase(app).insertRecord(new CallRecord("n", "555", "In", 0L, 0, "/gone.amr", 0));
        open();
        view(R.id.button_import_recordings).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        settle();

        StringBuilder found = new StringBuilder();
        for (CallRecord r : new RecordsDatabase(app).getAllRecords()) {
            // Renders each row back into file-name form, adding "_lock" when the row is locked, so
            // a row built from a parsed name matches that name.
            found.append(new SimpleDateFormat("yyyy_MM_dd_HH_mm_", Locale.US).format(new Date(r.getCallTime())))
                    .append(r.getPhoneNumber()).append('_').append(r.getCallState())
                    .append(r.getLocked() == 1 ? "_lock " : " ").append(new File(r.getFileName()).getName()).append(';');
        }
        // Expects the mp3 row first, then the amr row, with no row for notes.txt or /gone.amr.
        assertEquals("2026_03_02_11_00_5559876_Out_lock 2026_03_02_11_00_5559876_Out_lock.mp3;"
                + "2026_03_01_10_15_5551234_In 2026_03_01_10_15_5551234_In.amr;", found.toString());
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        // After the import the progress dialog is dismissed and the container holds the recordings
        // list.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecordingsFragment);
    }

    @Test
    public void enteredDaysArmTheDailyAlarmWhoseReceiverCleansOldUnlockedOnly() throws Exception {
        File old = record("old.amr", 40, 0);
        File oldLocked = record("old_lock.amr", 40, 1);
        File recent = record("new.amr", 5, 0);
        open();
        // An empty entry stores 0 days, and a clean sent directly to CleanStorageReceiver then
        // deletes no file and no row.
        enterDays("");
        assertEquals(0, prefs.getCleanStorageInterval());
        app.sendBroadcast(new Intent(app, CleanStorageReceiver.class));
        settle();
        assertTrue(old.exists());
        assertEquals(3, rows());

        enterDays("30");
        assertEquals(30, prefs.getCleanStorageInterval());
        assertEquals("30", text(R.id.button_number_picker_delete_records_older_then));
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // Entering 30 schedules an alarm repeating every day; sending its PendingIntent runs the
        // clean.
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
        alarm.operation.send();
        settle();
        assertFalse(old.exists());
        // Only the 40-day-old unlocked recording goes; the locked one of the same age and the
        // 5-day-old one stay, leaving 2 rows.
        assertTrue(oldLocked.exists() && recent.exists());
        assertEquals(2, rows());
    }

    @Test
    public void cleanNowShowsProgressThenRefreshesTheFigures() throws Exception {
        File old = record("old.amr", 40, 0);
        record("new.amr", 5, 0);
        open();
        // Set through the preferences after the screen is open, so Clean now uses 30 days without
        // the dialog.
        prefs.setCleanStorageInterval(30);
        // Two files from setUp plus the two recordings gives 4.
        assertEquals("4", text(R.id.text_sd_card_total_files_value));
        view(R.id.button_clean_now).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is showing right after the click, before the worker has run.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        settle();
        assertFalse(progress.isShowing());
        assertFalse(old.exists());
        assertEquals(1, rows());
        // The old file and its row are gone, so 3 files and 1 row remain.
        assertEquals("3", text(R.id.text_sd_card_total_files_value));
    }

    @Test
    public void untickingWithNoRecorderFolderLeftKeepsTheStoredPath() throws Exception {
        open();
        CheckBox allow = (CheckBox) view(R.id.checkbox_sd_card_allow_to_write);
        allow.performClick();
        settle();
        File folder = new File(root, "CallRecorder");
        for (File file : folder.listFiles()) file.delete();
        // Removes the recorder folder under root so no root with a recorder folder is left to
        // list.
        assertTrue(folder.delete());
        allow.performClick();
        settle();
        // Unticking then lists no roots and keeps the path stored by the earlier tick.
        assertEquals(0, ((Spinner) view(R.id.spinner_sd_card_selection)).getCount());
        assertEquals(root + "/Android/data/polis.app.callrecorder.pro/files", prefs.getSdCardPath());
    }

    @Test
    public void unwritableRootAndDefaultRootLeaveThePathAsItWas() throws Exception {
        // plain files stand for roots where no folder can be made
        ShadowEnvironment.setExternalStorageDirectory(write("default", 1).toPath());
        // Both the requested card and the default root are plain files, so the stored path stays
        // at root.
        prefs.setSdCardPath(write("card", 1).getPath(), app);
        assertEquals(root, prefs.getSdCardPath());
    }
}
