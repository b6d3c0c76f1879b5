/*
 * Stores call recordings in one SQLite table, tbl_records, through SQLiteOpenHelper, mapping each
 * row to a CallRecord. Inserting a record and refreshing contact names both resolve display names
 * with ContactResolver. Inserting also reads the audio file's length with MediaPlayer and keeps
 * the new row id in AppPreferences, so getLastRecord can find it later. Reads that build
 * CallRecords map cursor columns by position, so the schema's column order is part of the
 * contract. Each public method that opens the database closes it before returning, except
 * searchSuggestions, whose cursor stays open for the caller.
 */
package polis.app.callrecorder.pro.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import polis.app.callrecorder.pro.R;

public class RecordsDatabase extends SQLiteOpenHelper {

    private Context context;

    public RecordsDatabase(Context context) {
        // Version 3 is the schema with call_duration and cloud; raising this number makes
        // SQLiteOpenHelper call onUpgrade on the next open.
        super(context, "callRecorder", null, 3);
        this.context = context;
    }

    /**
     * creates a table to manipulate the log records
     *
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Dropping first lets recreateTable and the onUpgrade fallbacks reuse this method to wipe
        // the table; on a fresh database the drop does nothing.
        String CREATE_TABLE_RECORDS = "DROP TABLE IF EXISTS " + "tbl_records";
        db.execSQL(CREATE_TABLE_RECORDS);
        // Column order fixes the cursor indices used below: id 0, contact_name 1, phone_number 2,
        // call_state 3, call_time 4, file_name 5, isLocked 6, call_duration 7, cloud 8.
        CREATE_TABLE_RECORDS = "CREATE TABLE " + "tbl_records" +
                "(id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "contact_name TEXT," +
                "phone_number TEXT," +
                "call_state TEXT," +
                "call_time NUMERIC," +
                "file_name TEXT," +
                "isLocked INTEGER," +
                "call_duration INTEGER," +
                "cloud INTEGER DEFAULT 0);";
        db.execSQL(CREATE_TABLE_RECORDS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Branches on the target version and runs each missing step in order; for example, going
        // from 1 to 3 adds call_duration, then cloud. Any old version other than 1 or 2, and any
        // target other than 2 or 3, falls back to onCreate, which drops every stored row.
        switch (newVersion) {
            case 3: {
                if (oldVersion == 1) {
                    migrateToV2(db);
                    migrateToV3(db);
                } else if (oldVersion == 2) {
                    migrateToV3(db);
                } else {
                    onCreate(db);
                }
                break;
            }
            case 2: {
                if (oldVersion == 1) {
                    migrateToV2(db);
                } else if (oldVersion == 2) {
                    migrateToV3(db);
                } else {
                    onCreate(db);
                }
                break;
            }
            default: {
                onCreate(db);
                break;
            }
        }

    }

    /**
     * Drops tbl_records with all its rows and creates it anew.
     */
    public void recreateTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            onCreate(db);
        } finally {
            db.close();
        }
    }

    private void migrateToV2(SQLiteDatabase db) {
        db.execSQL("ALTER TABLE " + "tbl_records" + " ADD COLUMN call_duration INTEGER");
        // init must come before setFirstRun, as the singleton's editor only exists after init; the
        // first-run flag is set to true again as part of this upgrade step.
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(this.context);
        prefs.setFirstRun(true);
    }

    private void migrateToV3(SQLiteDatabase db) {
        // The DEFAULT clause gives every existing row cloud 0, the same value new rows get, since
        // insertRecord never writes this column.
        db.execSQL("ALTER TABLE " + "tbl_records" + " ADD COLUMN cloud INTEGER DEFAULT 0");
    }

    /**
     * Adds new record to the database
     *
     * @param record the record to store
     */
    public CallRecord insertRecord(CallRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        ContactResolver contactResolver = new ContactResolver(this.context);
        // Requires a non-null phone number, as the equals calls below dereference it. The stored
        // name follows one rule: "hidden" stays "hidden", an unmatched number stores the number
        // itself, and otherwise the contact name is stored.
        String contactName = contactResolver.lookupDisplayName(record.getPhoneNumber());
        if (record.getPhoneNumber().equals("hidden")) {
            values.put("contact_name", record.getPhoneNumber());
        } else if (contactName.equals("unknown")) {
            values.put("contact_name", record.getPhoneNumber());
        } else {
            values.put("contact_name", contactName);
        }
        // The returned record gets the raw lookup result, so for an unmatched number such as
        // 5550100 the row holds "5550100" while the record holds "unknown".
        record.setContactName(contactName);
        // Any duration passed in is replaced by the file's length in milliseconds, or by 0 when
        // MediaPlayer cannot open the file.
        record.setDuration(getMediaDuration(record.getFileName()));
        values.put("phone_number", record.getPhoneNumber());
        values.put("call_state", record.getCallState());
        values.put("call_time", record.getCallTime());
        values.put("file_name", record.getFileName());
        values.put("isLocked", record.getLocked());
        values.put("call_duration", record.getDuration());

        try {
            // insert returns the new row id, or -1 on failure; that value is saved as the last
            // recording id and set on the record either way.
            final long lastRecordingId = db.insert("tbl_records", null, values);
            AppPreferences prefs = AppPreferences.getInstance();
            prefs.init(this.context);
            prefs.setLastRecordingId(lastRecordingId);
            record.setId(lastRecordingId);
        } finally {
            db.close();
        }

        return record;
    }

    public void updateRecord(CallRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();
        String where;
        try {
            // Rewrites every column except id and cloud for the row matching the record's id; an
            // id with no matching row changes nothing.
            ContentValues values = new ContentValues();
            values.put("contact_name", record.getContactName());
            values.put("phone_number", record.getPhoneNumber());
            values.put("call_state", record.getCallState());
            values.put("call_time", record.getCallTime());
            values.put("file_name", record.getFileName());
            values.put("isLocked", record.getLocked());
            values.put("call_duration", record.getDuration());

            where = "id = ?";
            String[] whereArg = new String[]{String.valueOf(record.getId())};

            db.update("tbl_records", values, where, whereArg);
        } finally {
            db.close();
        }
    }

    /**
     * Returns all records available in the database
     *
     * @return an ArrayList with all records
     */
    public ArrayList<CallRecord> getAllRecords() {
        ArrayList<CallRecord> records = new ArrayList<>();
        // Newest first by call_time.
        String selectQuery = "SELECT  * FROM " + "tbl_records" + " ORDER BY " + "call_time" + " DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor row = db.rawQuery(selectQuery, null);
        if (row.moveToFirst()) {
            do {
                CallRecord record = new CallRecord();
                record.setId(Integer.parseInt(row.getString(0)));
                record.setContactName(row.getString(1));
                record.setPhoneNumber(row.getString(2));
                record.setCallState(row.getString(3));
                record.setCallTime(row.getLong(4));
                record.setFileName(row.getString(5));
                record.setLocked(row.getInt(6));
                record.setDuration(row.getInt(7));
                record.setCloud(row.getInt(8));
                // Only the returned record gets the localized hidden label; the stored
                // contact_name stays "hidden".
                if (record.getPhoneNumber().equals("hidden")) {
                    record.setContactName(context.getString(R.string.hidden));
                }
                records.add(record);
            } while (row.moveToNext());
        }
        row.close();
        db.close();

        return records;
    }

    public CallRecord getLastRecord() {
        AppPreferences prefs = AppPreferences.getInstance();
        prefs.init(this.context);
        // Defaults to -1 when nothing has been saved, and a failed insert also stores -1.
        final long lastRecordingId = prefs.getLastRecordingId();

        CallRecord record = new CallRecord();
        record.setId(lastRecordingId);
        // An id of 0 or less skips the query and returns a record with only that id set and every
        // other field at its default; the same happens if that row was deleted.
        if (lastRecordingId > 0) {
            final String selectQuery = "SELECT  * FROM " + "tbl_records" + " WHERE ID = " + lastRecordingId;
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor row = db.rawQuery(selectQuery, null);
            if (row.moveToFirst()) {
                record.setId(Integer.parseInt(row.getString(0)));
                record.setContactName(row.getString(1));
                record.setPhoneNumber(row.getString(2));
                record.setCallState(row.getString(3));
                record.setCallTime(row.getLong(4));
                record.setFileName(row.getString(5));
                record.setLocked(row.getInt(6));
                record.setDuration(row.getInt(7));
                record.setCloud(row.getInt(8));
            }
            row.close();
            db.close();
        }


        return record;
    }


    /**
     * Sets cloud for one row; id is the row id as a decimal string, and a non-matching id updates
     * nothing.
     */
    public void updateCloudStatus(String id, int status) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("cloud", status);

            final String where = "id = ?";
            String[] whereArg = new String[]{id};
            db.update("tbl_records", values, where, whereArg);
        } finally {
            db.close();
        }
    }

    public void deleteRecord(CallRecord record) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Removes only the database row; this method does not touch the audio file named in
            // file_name.
            String where = "id = ?";
            String[] whereArg = new String[]{
                    String.valueOf(record.getId())
            };
            db.delete("tbl_records", where, whereArg);
        } finally {
            db.close();
        }
    }

    /**
     * Returns the records whose contact name or phone number contain the subject
     *
     * @return an ArrayList with the matching records
     */
    public ArrayList<CallRecord> searchRecords(String subject) {
        ArrayList<CallRecord> records = new ArrayList<CallRecord>();
        String selectQuery = "SELECT  * FROM " + "tbl_records" + " WHERE contact_name LIKE ?"
                + " OR phone_number LIKE ?";
        // Matches anywhere in either field, so subject 555 finds "+1 555 0100". A percent sign or
        // underscore in subject acts as a LIKE wildcard, and SQLite's LIKE ignores case only for
        // ASCII letters.
        String pattern = "%" + subject + "%";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor row = db.rawQuery(selectQuery, new String[]{pattern, pattern});
        // Unlike getAllRecords, results come in no guaranteed order, and "hidden" numbers keep
        // their stored name.
        if (row.moveToFirst()) {
            do {
                CallRecord record = new CallRecord();
                record.setId(Integer.parseInt(row.getString(0)));
                record.setContactName(row.getString(1));
                record.setPhoneNumber(row.getString(2));
                record.setCallState(row.getString(3));
                record.setCallTime(row.getLong(4));
                record.setFileName(row.getString(5));
                record.setLocked(row.getInt(6));
                record.setDuration(row.getInt(7));
                record.setCloud(row.getInt(8));

                records.add(record);

            } while (row.moveToNext());
        }
        row.close();
        db.close();

        return records;
    }

    public void refreshContactNames() {

        final String selectQuery = "SELECT  * FROM " + "tbl_records";
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Cursor row = db.rawQuery(selectQuery, null);
            if (row.moveToFirst()) {
                do {
                    // Recomputes contact_name with the same rule as insertRecord, so names follow
                    // later edits to the contacts; each row costs one contacts query.
                    String phoneNumber = row.getString(2);
                    ContactResolver contactResolver = new ContactResolver(this.context);
                    String contactName = contactResolver.lookupDisplayName(phoneNumber);
                    ContentValues values = new ContentValues();
                    if (phoneNumber.equals("hidden")) {
                        values.put("contact_name", phoneNumber);
                    } else if (contactName.equals("unknown")) {
                        values.put("contact_name", phoneNumber);
                    } else {
                        values.put("contact_name", contactName);
                    }

                    String where = "id = ?";
                    String[] whereArg = new String[]{
                            String.valueOf(row.getString(0))
                    };
                    db.update("tbl_records", values, where, whereArg);
                } while (row.moveToNext());
            }
            row.close();
        } finally {
            db.close();
        }
    }

    public void resetCloudStatus() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("cloud", 0);

            // An empty where clause adds no WHERE, so every row is set back to cloud 0.
            db.update("tbl_records", values, "", new String[0]);
        } finally {
            db.close();
        }
    }

    /**
     * Returns search suggestions matching the last path segment of the uri
     *
     * @return a cursor with the suggestion columns
     */
    public Cursor searchSuggestions(Uri uri) {
        // The search text is the URI's last path segment, lowercased with the default locale; a
        // URI without path segments makes this line throw.
        String suggest = uri.getLastPathSegment().toLowerCase(Locale.getDefault());
        // Columns are aliased to the search-suggestion names the framework reads (_id,
        // suggest_text_1, suggest_text_2, suggest_intent_data), and SQLite accepts those aliases
        // in the WHERE clause.
        String selectQuery = "SELECT id AS _id," +
                "contact_name AS suggest_text_1," +
                "phone_number AS suggest_text_2," +
                "contact_name AS suggest_intent_data" +
                " FROM tbl_records WHERE suggest_text_1 LIKE ? OR suggest_text_2 LIKE ?";
        String pattern = "%" + suggest + "%";
        SQLiteDatabase db = this.getReadableDatabase();
        // The database is left open because the returned cursor reads from it, so the caller must
        // close the cursor.
        return db.rawQuery(selectQuery, new String[]{pattern, pattern});
    }

    private int getMediaDuration(String path) {
        // Returns the length in milliseconds, or 0 when the path is missing, unreadable or not
        // playable.
        int timeInMilliseconds = 0;
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            // prepare is synchronous, so this blocks the calling thread until the media is ready.
            mp.prepare();
            timeInMilliseconds = mp.getDuration();
            mp.reset();
            mp.release();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
            // Released in the failure path too, so no player stays held when the file cannot be
            // opened.
            mp.release();
        }
        return timeInMilliseconds;
    }
}
