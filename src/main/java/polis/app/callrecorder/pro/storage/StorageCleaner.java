/*
 * Deletes recordings older than the configured number of days, both the file and its database row,
 * and skips locked ones. clean returns at once when the interval is 0; otherwise the work runs on
 * a new thread. With showProgress it shows a horizontal progress dialog on the activity, and when
 * the work is done it dismisses the dialog and calls the listener on the UI thread. The
 * one-argument constructor leaves activity and listener null, so it fits only clean(false).
 */
package polis.app.callrecorder.pro.storage;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

public class StorageCleaner {
    Context context;
    Activity activity;
    AppPreferences settings;
    /**
     * Reused across runs and cleared at the start of each one, so records from an earlier run are
     * not counted again.
     */
    List<CallRecord> recordings = new ArrayList<>();
    OnCleanedListener listener;
    ProgressDialog progressDialog;

    public StorageCleaner(Context context) {
        this.context = context;
        this.settings = AppPreferences.getInstance();
        this.settings.init(this.context);
    }

    public StorageCleaner(Context context, Activity activity, OnCleanedListener listener) {
        this.context = context;
        this.activity = activity;
        this.listener = listener;
        this.settings = AppPreferences.getInstance();
        this.settings.init(this.context);
    }

    private void deleteOldRecordings(boolean showProgress) {
        Calendar intervalDate = Calendar.getInstance();
        // With an interval of 30 on 31 March, the cutoff is 1 March at the current time of day.
        // Only calls strictly before that are deleted.
        intervalDate.add(Calendar.DAY_OF_MONTH, -settings.getCleanStorageInterval());
        RecordsDatabase rdb = new RecordsDatabase(this.context);
        this.recordings.clear();
        this.recordings.addAll(rdb.getAllRecords());
        if (showProgress) {
            this.progressDialog.setMax(this.recordings.size());
        }

        Calendar callDate = Calendar.getInstance();
        for (int i = 0; i < this.recordings.size(); i++) {
            callDate.setTimeInMillis(this.recordings.get(i).getCallTime());
            // Only records whose locked value is 0 are removed.
            if (callDate.before(intervalDate) && recordings.get(i).getLocked() == 0) {

                // A failure on one record is printed and the loop goes on with the next, so one
                // bad entry does not stop the cleanup.
                try {
                    File deletingFile = new File(this.recordings.get(i).getFileName());
                    deletingFile.delete();
                    rdb.deleteRecord(this.recordings.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The bar's maximum is the record count, and every record, deleted or not, moves it
            // on.
            if (showProgress) {
                this.progressDialog.setProgress(i);
            }
        }
        rdb.close();
    }

    public void clean(final boolean showProgress) {
        if (settings.getCleanStorageInterval() == 0) {
            return;
        }

        if (showProgress) {
            // The dialog is built and shown on the calling thread before the worker starts, so
            // clean(true) must be called from the UI thread with a non-null activity.
            this.progressDialog = new ProgressDialog(this.activity);
            this.progressDialog.setTitle(this.context.getString(R.string.cleaning));
            this.progressDialog.setCancelable(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setProgress(0);
            this.progressDialog.show();
        }

        Thread thread = new Thread(new Runnable() {
            public void run() {
                deleteOldRecordings(showProgress);
                if (showProgress) {
                    // The dialog dismissal and the listener, which updates views, are posted back
                    // to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            progressDialog.dismiss();
                            listener.onCleaned();
                        }
                    });
                }
            }
        });

        thread.start();
    }

    public interface OnCleanedListener {
        void onCleaned();
    }
}
