/*
 * Rebuilds database records from the audio files already in the recording folder. startImport
 * optionally recreates the table, shows a progress dialog and runs importFiles on a worker thread;
 * importFiles parses each file name and inserts a CallRecord. When it finishes, the UI thread
 * dismisses the dialog and selects the first drawer item. The dialog field pd is shared between
 * these steps, so importFiles must only run after startImport has created it.
 */
package polis.app.callrecorder.pro.importer;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.util.GregorianCalendar;

import polis.app.callrecorder.pro.MainActivity;
import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.ContactResolver;
import polis.app.callrecorder.pro.util.RecordsDatabase;

public class RecordingImporter {

    Context context;
    Activity activity;

    ProgressDialog pd;

    AppPreferences settings;

    public RecordingImporter(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;

        settings = AppPreferences.getInstance();
        settings.init(context);
    }

    private void importFiles() {
        RecordsDatabase rdb = new RecordsDatabase(context);
        ContactResolver cr = new ContactResolver(context);
        String fileName;
        String callType = "NotSet";

        File recordingsDir = new File(settings.getRecordingFolder());

        if (!recordingsDir.isDirectory())
            recordingsDir.mkdirs();

        Integer i = 0;
        Integer count = 0;
        try {
            // list() returns null when the folder cannot be read, so the NullPointerException
            // lands here and the import runs over zero files.
            count = recordingsDir.list().length;
        } catch (Exception e) {
            count = 0;
        }

        if (count != 0) {
            pd.setMax(count - 1);
        }

        for (i = 0; i < count; i++) {
            pd.setProgress(i + 1);

            // The name comes from list() and the path from listFiles() at index i, so both
            // listings must give the files in the same order.
            fileName = recordingsDir.list()[i];

            String[] fileSplittedNames = fileName.split("_");

            // Only names with seven or eight underscore-separated parts are used: year, month,
            // day, hour, minute, phone number and direction, plus any eighth part, which marks the
            // record secret.
            if (fileSplittedNames.length == 7 || fileSplittedNames.length == 8) {
                try {
                    GregorianCalendar gc = new GregorianCalendar();
                    // The month part is reduced by one because Calendar months count from zero, so
                    // a part of 3 becomes index 2; seconds and milliseconds keep the current
                    // time's values.
                    gc.set(Integer.valueOf(fileSplittedNames[0]), Integer.valueOf(fileSplittedNames[1]) - 1, Integer.valueOf(fileSplittedNames[2]), Integer.valueOf(fileSplittedNames[3]), Integer.valueOf(fileSplittedNames[4]));

                    Long time = gc.getTimeInMillis();

                    String phoneNumber;
                    String path = recordingsDir.listFiles()[i].getAbsolutePath();

                    // callType is declared outside the loop, so a name whose direction starts with
                    // neither "Out" nor "In" keeps the previous file's value, or "NotSet" for the
                    // first.
                    if (fileSplittedNames[6].startsWith("Out")) {
                        callType = "Out";
                    }
                    if (fileSplittedNames[6].startsWith("In")) {
                        callType = "In";
                    }

                    // The substring spans the whole fifth part, so the full phone number is used
                    // both for the contact lookup and as stored.
                    String name = cr.lookupDisplayName(fileSplittedNames[5].substring(0, fileSplittedNames[5].length()));
                    phoneNumber = fileSplittedNames[5].substring(0, fileSplittedNames[5].length());

                    Integer isSecret = 0;
                    if (fileSplittedNames.length == 8) {
                        isSecret = 1;
                    }

                    rdb.insertRecord(new CallRecord(name, phoneNumber, callType, time, 0, path, isSecret));

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }

        rdb.close();
    }

    /**
     * With truncateTable set, all existing records are dropped first, so the import rebuilds the
     * table from the files alone.
     */
    public void startImport(boolean truncateTable) {
        if (truncateTable) {
            final RecordsDatabase rdb = new RecordsDatabase(context);
            rdb.recreateTable();
            rdb.close();
        }
        // pd is created here, before the worker starts, because importFiles reads it to set the
        // maximum and progress.
        pd = new ProgressDialog(activity);
        pd.setTitle(context.getString(R.string.importing_recordings));
        pd.setCancelable(false);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setProgress(0);
        pd.show();

        new Thread(new Runnable() {
            public void run() {
                importFiles();
                // Dismissing the dialog and changing the drawer touch views, so they go back to
                // the UI thread; the activity must be a MainActivity or the cast throws.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        pd.dismiss();
                        ((MainActivity) activity).navigationDrawer.selectItem(0);
                    }
                });
            }
        }).start();
    }

}
