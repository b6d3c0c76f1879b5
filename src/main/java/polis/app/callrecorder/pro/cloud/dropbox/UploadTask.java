/*
 * Uploads, off the UI thread, every record from RecordsDatabase whose cloud status is not 1, using
 * DropboxManager.uploadRecording. It is the same walk as SyncTask but without a dialog. It stops
 * before the next record once cancelled. The result is true only if every attempted upload
 * returned true.
 */
package polis.app.callrecorder.pro.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

public class UploadTask extends AsyncTask<String, Void, Boolean> {
	private final Context context;
	private final DbxClientV2 client;

	private DropboxManager manager;

	public UploadTask(Context context, DbxClientV2 client,
			DropboxManager manager) {
		this.context = context;
		this.client = client;
		this.manager = manager;
	}

	protected Boolean uploadPending(String... params) {
		Boolean result = true;
		List<CallRecord> data = new ArrayList<CallRecord>();
		RecordsDatabase db = new RecordsDatabase(context);
		data.addAll(db.getAllRecords());
		int progress = 0;
		for (CallRecord cr : data) {
			progress++;
			if (isCancelled()) {
				break;
			}
			if (cr.getCloud() != 1) {
				result = result & manager.uploadRecording(cr.getFileName(), String.valueOf(cr.getId()));
			}
		}
		db.close();
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		return uploadPending(params);
	}
}
