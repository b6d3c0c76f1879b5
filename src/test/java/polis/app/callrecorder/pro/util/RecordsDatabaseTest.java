/*
 * For each older schema (1, then 2), the test writes a raw SQLite file named callRecorder with
 * tbl_records and one locked row, stamps that schema version, and then opens it through
 * RecordsDatabase. It checks that the row survives and that the file now reports version 3. The
 * AppPreferences singleton must be initialised before the first open, because the first-run flag
 * is read after each upgrade.
 */
package polis.app.callrecorder.pro.util;

import static org.junit.Assert.*;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Databases written by versions 1 and 2 of the app open as version 3 with their rows. */
@RunWith(RobolectricTestRunner.class)
public class RecordsDatabaseTest {
    Application app = RuntimeEnvironment.getApplication();

    @Test
    public void versionsOneAndTwoUpgradeKeepingRows() {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(app);
        for (int version = 1; version <= 2; version++) {
            // Clear the flag on each pass, so the check at the end sees only what this upgrade
            // set.
            prefs.setFirstRun(false);
            File file = app.getDatabasePath("callRecorder");
            // The databases folder may not exist yet, and deleting last pass's file makes each
            // version start from its own schema.
            file.getParentFile().mkdirs();
            file.delete();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE tbl_records(id INTEGER PRIMARY KEY AUTOINCREMENT,contact_name TEXT,"
                    + "phone_number TEXT,call_state TEXT,call_time NUMERIC,file_name TEXT,isLocked INTEGER"
                    + (version == 2 ? ",call_duration INTEGER)" : ")"));
            // The insert leaves call_duration out, so the same statement fits both schemas.
            old.execSQL("INSERT INTO tbl_records(contact_name,phone_number,call_state,call_time,file_name,isLocked)"
                    + " VALUES('Bob','5551234','Out',1000,'/r/a_lock.amr',1)");
            // The stamped version is what RecordsDatabase compares with 3 to pick its upgrade
            // steps.
            old.setVersion(version);
            old.close();

            RecordsDatabase db = new RecordsDatabase(app);
            List<CallRecord> rows = db.getAllRecords();
            assertEquals(1, rows.size());
            CallRecord row = rows.get(0);
            assertEquals("Bob", row.getContactName());
            assertEquals("5551234", row.getPhoneNumber());
            assertEquals("/r/a_lock.amr", row.getFileName());
            assertEquals(1, row.getLocked().intValue());
            assertEquals(3, db.getReadableDatabase().getVersion());
            // Closing lets the next pass delete and rebuild the file.
            db.close();
            // Only the move from version 1 adds the duration column and marks a fresh run.
            assertEquals(version == 1, prefs.isFirstRun());
        }
    }
}
