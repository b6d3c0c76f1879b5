/*
 * Uploads call recordings to Dropbox and keeps each record's cloud status in RecordsDatabase up to
 * date. Small files go up in one request; larger ones go through an upload session that retries
 * from the offset the server reports. It also links and unlinks the account through the shared
 * DropboxClientHolder client and the token stored in AppPreferences. It starts a SyncTask behind a
 * progress dialog when the current network is allowed.
 */
package polis.app.callrecorder.pro.cloud.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.DbxException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.RecordsDatabase;

public class DropboxManager {
	Context context;
	ProgressDialog progressDialog;
	AppPreferences settings;
	SyncTask syncTask;

	/**
	 * When a token is already stored, the shared client is built here. Otherwise
	 * DropboxClientHolder.getClient() throws IllegalStateException until finishLink() stores one.
	 */
	public DropboxManager(Context context) {
		this.context = context;
		settings = AppPreferences.getInstance();
		settings.init(context);
		if (settings.hasDropboxAccessToken()) {
			DropboxClientHolder.initClient(settings.getDropboxAccessToken());
		}
	}

	/**
	 * Returns true only after uploadSessionFinish commits the file; the client argument is used
	 * only on the chunked path.
	 */
	private Boolean uploadFile(DbxClientV2 client, File localFile,
			String id) {
		long size = localFile.length();

		// Files under 8 MiB go up in a single request; a file of exactly 8 MiB takes the session
		// path and finishes with a zero-byte commit.
		if (size < 8 * 1024 * 1024) {
			return uploadSmallFile(localFile, id);
		}
		int retryCount = 0;

		int maxRetries = 50;
		long maxRange = 8L * 1024L * 1024L;

		String sessionId = null;

		// Each pass reopens the file and skips to offset, so a failed pass resumes at the last
		// chunk that was confirmed. Offset only advances after a chunk call returns.
		for (long offset = 0; retryCount < maxRetries; retryCount++) {
			if (retryCount > 0) {
				System.out.printf(
						"Retrying chunked upload (%d / %d attempts)\n",
						retryCount + 1, maxRetries);
			}

			try (InputStream inputStream = new FileInputStream(localFile)) {
				inputStream.skip(offset);

				if (sessionId == null) {
					// Starting the session sends the first 8 MiB chunk.
					sessionId = client.files().uploadSessionStart().uploadAndFinish(inputStream, maxRange)
							.getSessionId();
					offset += maxRange;
					logProgress(offset, size);
				}

				UploadSessionCursor cursor = new UploadSessionCursor(
						sessionId, offset);

				// Appends whole chunks while more than one chunk remains. For a 20 MiB file, start
				// sends 8, one append brings offset to 16, and the last 4 MiB go with the finish
				// call.
				while ((size - offset) > maxRange) {
					client.files().uploadSessionAppendV2(cursor).uploadAndFinish(inputStream, maxRange);
					offset += maxRange;
					logProgress(offset, size);

					cursor = new UploadSessionCursor(sessionId,
							offset);
				}

				// Session uploads use ADD mode, so an existing name is kept and the server picks
				// another path. Single-request uploads overwrite instead.
				CommitInfo commitInfo = CommitInfo
						.newBuilder("/" + localFile.getName()).withMode(WriteMode.ADD)
						.withClientModified(new Date(localFile.lastModified())).build();
				FileMetadata metadata = client
						.files().uploadSessionFinish(cursor, commitInfo)
						.uploadAndFinish(inputStream, size - offset);

				System.out.println(metadata.getPathLower());
				return true;
			} catch (RetryException ex) {
				// Back off before the next attempt
				try {
					// Waits the number of milliseconds given by ex.getBackoffMillis() before trying again.
					Thread.sleep(ex.getBackoffMillis());
				} catch (InterruptedException iex) {
					iex.printStackTrace();
				}
				continue;
			} catch (NetworkIOException ex) {
				// Retried on the next attempt
				continue;
			} catch (UploadSessionLookupErrorException ex) {
				// We can only retry if the server tells us where to retry from
				if (ex.errorValue.isIncorrectOffset()) {
					// The server reports the offset it actually holds, so the next pass skips to
					// that point in the file.
					offset = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
					continue;
				} else {
					System.err.println("Error uploading to Dropbox: "
							+ ex.getMessage());
					return false;
				}
			} catch (UploadSessionFinishErrorException ex) {
				// We can only retry if the server tells us where to restart
				// from.
				if (ex.errorValue.isLookupFailed()) {
					if (ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
						offset = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
						continue;
					}
				}
				System.err.println("Error uploading to Dropbox: "
						+ ex.getMessage());
				return false;
			} catch (DbxException ex) {
				System.err.println("Error uploading to Dropbox: "
						+ ex.getMessage());
				return false;
			} catch (IOException ex) {
				System.err.println("Error reading from file \"" + localFile
						+ "\": " + ex.getMessage());
				return false;
			}
		}
		// Reached once 50 passes have all ended in a retryable error.
		return false;
	}

	/**
	 * Marks the record as uploaded (1) when metadata comes back, and as not uploaded (0) on any
	 * exception.
	 */
	private Boolean uploadSmallFile(File localFile, String id) {
		boolean result = false;
		try (InputStream inputStream = new FileInputStream(localFile)) {
			FileMetadata md = (FileMetadata) DropboxClientHolder.getClient()
					.files().uploadBuilder("/" + localFile.getName())
					.withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

			if (md != null) {
				RecordsDatabase rb = new RecordsDatabase(context);
				rb.updateCloudStatus(id, 1);
				rb.close();
			}
			result = true;
		} catch (DbxException | IOException ex) {
			RecordsDatabase rb = new RecordsDatabase(context);
			rb.updateCloudStatus(id, 0);
			rb.close();
			result = false;
		} catch (Exception ex) {
			RecordsDatabase rb = new RecordsDatabase(context);
			rb.updateCloudStatus(id, 0);
			rb.close();
			result = false;
		}

		return result;
	}

	/**
	 * Logs the upload progress to stdout.
	 */
	private static void logProgress(long uploaded, long size) {
		// Prints the share sent so far, e.g. 16 MiB of 20 MiB gives 80.00%.
		System.out.printf("Uploaded %12d / %12d bytes (%5.2f%%)\n",
				uploaded, size, 100 * (uploaded / (double) size));
	}

	private void startLink(Activity activity) {
		Auth.startOAuth2Authentication(activity, "YOUR_DROPBOX_APP_KEY");
	}

	/**
	 * Clears the stored token and resets the stored cloud status through RecordsDatabase.
	 */
	private void unlink() {
		settings.clearDropboxAccessToken();
		// The SDK keeps the last sign-in answer, which finishLink() would otherwise store again.
		AuthActivity.result = null;
		RecordsDatabase db = new RecordsDatabase(context);
		db.resetCloudStatus();
		db.close();
	}

	/**
	 * Returns true in every case, so callers can learn the outcome only from the record's stored
	 * cloud status. Any exception, including IllegalStateException from an uninitialised client,
	 * stores status 0.
	 */
	public Boolean uploadRecording(String recordPath, String id) {
		try {
			File localFile = new File(recordPath);
			if (uploadFile(DropboxClientHolder.getClient(), localFile, id)) {
				RecordsDatabase db = new RecordsDatabase(context);
				db.updateCloudStatus(id, 1);
				db.close();
			}
		} catch (Exception e) {
			try {
				e.printStackTrace();
				RecordsDatabase db = new RecordsDatabase(context);
				db.updateCloudStatus(id, 0);
				db.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}

	/**
	 * Called after the sign-in activity returns; storing the token first means the client is built
	 * from the persisted value.
	 */
	public void finishLink() {
		String accessToken = Auth.getOAuth2Token();

		if (accessToken != null) {
			settings.setDropboxAccessToken(accessToken);
			DropboxClientHolder.initClient(settings.getDropboxAccessToken());
		}
	}

	/**
	 * Acts as a toggle: signs out when a token is stored, and starts sign-in otherwise.
	 */
	public void link(Activity activity) {
		if (settings.hasDropboxAccessToken()) {
			unlink();
		} else {
			startLink(activity);
		}
	}

	/**
	 * The dialog cannot be dismissed by the user. Its button cancels the running task, and the
	 * task checks for cancellation before each record.
	 */
	public void startSync(final Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(context.getString(R.string.dropbox));
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
				this.context.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (syncTask != null) {
							syncTask.cancel(true);
						}
					}
				});
		progressDialog.show();
		if (isSyncAllowed()) {
			// Runs only when isSyncAllowed() passes. getClient() throws when no token is stored,
			// and the sync preference is enabled only while linked.
			syncTask = new SyncTask(this.context, DropboxClientHolder
					.getClient(), progressDialog, this);
			syncTask.execute();
		}
	}

	/**
	 * Wi-Fi is always allowed, and mobile data only when the Wi-Fi-only setting is off. Any other
	 * network type, or no network at all, gives false.
	 */
	public boolean isSyncAllowed() {
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
		boolean isWifi = activeNetwork != null
				&& activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
		boolean isMobile = activeNetwork != null
				&& activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
		boolean wifiOnly = settings.isDropboxWifiOnly();
		if (isMobile && !wifiOnly) {
			result = true;
		} else if (isWifi) {
			result = true;
		}

		return result;
	}
}
