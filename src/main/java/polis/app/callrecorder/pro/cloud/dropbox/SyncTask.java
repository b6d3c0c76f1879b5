/*
 * Runs a manual Dropbox sync off the UI thread. It walks every record from RecordsDatabase and
 * uploads each one whose cloud status is not 1 through DropboxManager.uploadRecording. It advances
 * the progress dialog once per record and dismisses the dialog when done.
 */
package polis.app.callrecorder.pro.cloud.dropbox;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

public class SyncTask extends AsyncTask<String, Void, Boolean> {
	private final Context context;
	private final DbxClientV2 client;
	private ProgressDialog progressDialog;

	private DropboxManager manager;

	public SyncTask(Context context, DbxClientV2 client,
			ProgressDialog progressDialog, DropboxManager manager) {
		this.context = context;
		this.client = client;
		this.progressDialog = progressDialog;
		this.manager = manager;
	}

	protected Boolean syncPending(String... params) {
		Boolean result = true;
		List<CallRecord> data = new ArrayList<CallRecord>();
		RecordsDatabase db = new RecordsDatabase(context);
		data.addAll(db.getAllRecords());
		// The bar counts all records, including those already uploaded, so skipped records still
		// move it forward.
		progressDialog.setMax(data.size());
		int progress = 0;
		for (CallRecord cr : data) {
			progress++;
			progressDialog.setProgress(progress);
			if (isCancelled()) {
				break;
			}
			// Non-short-circuit & makes every pending record upload even after an earlier result
			// was false.
			if (cr.getCloud() != 1)
				result = result & manager.uploadRecording(cr.getFileName(),
						String.valueOf(cr.getId()));
		}
		db.close();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// onPostExecute runs on the UI thread, where the dialog can be dismissed.
		progressDialog.dismiss();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return syncPending(params);
	}

}
