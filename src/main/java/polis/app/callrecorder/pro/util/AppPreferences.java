package polis.app.callrecorder.pro.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import polis.app.callrecorder.pro.R;

/**
 * Process-wide settings holder. Every caller must call init before any getter or setter, because
 * prefs, editor and defaultPrefs stay null until then.
 */
public class AppPreferences {
    private static AppPreferences instance = null;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private SharedPreferences defaultPrefs;
    private Context context;

    private AppPreferences() {
    }

    /**
     * Lazy creation with no locking, so it is meant to be called from one thread.
     */
    public static AppPreferences getInstance() {
        if (instance == null)
            instance = new AppPreferences();
        return instance;
    }

    /**
     * Creates the folder and a .nomedia marker inside it, then reports whether the folder can be
     * written. On failure it shows a toast and points sd_card back at the primary external storage
     * root.
     */
    private boolean ensureWritableFolder(Context context, String path) {
        File file = new File(path);
        if (!file.isDirectory()) {
            // The result of mkdirs is ignored; canWrite below decides the outcome.
            file.mkdirs();
        }
        if (file != null) {
            // Create a file to disable media scanning
            File nomedia = new File(file, ".nomedia");
            if (!nomedia.exists()) {
                // A failure to create the marker is ignored, so recordings may still be saved but
                // become visible to media scanning.
                try {
                    nomedia.createNewFile();
                } catch (IOException e) {

                }
            }
        }
        boolean result = file.canWrite();
        if (!result) {
            Toast.makeText(context, R.string.write_ext_storage_problem_description,
                    Toast.LENGTH_LONG).show();
            // This re-enters setSdCardPath with the default root. If that root is not writable
            // either, it stops there, as the failed folder then lies under that root.
            if (!path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath() + "/"))
                setSdCardPath(Environment.getExternalStorageDirectory().getAbsolutePath(), context);

        }
        return result;
    }

    /**
     * Checks if record status is on or off
     *
     * @return true if record is on, false otherwise
     */
    public boolean isServiceRunning() {
        // The default is true, so recording counts as on until it is turned off explicitly.
        return prefs.getBoolean("serviceStatus", true);
    }

    /**
     * Sets record status to on if record is on, or off else
     *
     * @param value record status
     */
    public void setServiceStatus(boolean value) {
        editor.putBoolean("serviceStatus", value);
        editor.commit();
    }

    public boolean isAllowWriteToSdCard() {
        return prefs.getBoolean("isAllowWriteToSDCard", false);
    }

    public void setAllowWriteToSdCard(boolean value) {
        editor.putBoolean("isAllowWriteToSDCard", value);
        editor.commit();
    }

    public int getPasscodeDeleteCount() {
        return prefs.getInt("passcode_delete_count", 0);
    }

    public void setPasscodeDeleteCount(int value) {
        editor.putInt("passcode_delete_count", value);
        editor.commit();
    }

    /**
     * User-facing options live in defaultPrefs, which the settings screen edits. App state lives
     * in the private CALLRECORDER file.
     */
    public boolean isPasscodeDelete() {
        return defaultPrefs.getBoolean("passcode_delete", false);
    }

    public boolean isGoogleDriveConnected() {
        return prefs.getBoolean("google_drive_connected", false);
    }

    public void setGoogleDriveConnected(boolean value) {
        editor.putBoolean("google_drive_connected", value);
        editor.commit();
    }

    public void setGoogleDriveEmail(String email) {
        editor.putString("google_drive_email", email);
        editor.commit();
    }

    public String getGoogleDriveEmail() {
        return prefs.getString("google_drive_email", null);
    }

    public boolean isGoogleDriveWifiOnly() {
        return defaultPrefs.getBoolean("google_drive_wifi_only", true);
    }

    public void setGoogleDriveFolderId(String value) {
        editor.putString("google_drive_folder_id", value);
        editor.commit();
    }

    public String getGoogleDriveFolderId() {
        return prefs.getString("google_drive_folder_id", null);
    }

    public boolean isDropboxWifiOnly() {
        return defaultPrefs.getBoolean("dropbox_wifi_only", true);
    }

    public String getDropboxAccessToken() {
        return prefs.getString("dropbox_access_token", null);
    }

    public boolean hasDropboxAccessToken() {
        // Only key presence is checked, so a stored empty string still counts as a token.
        return prefs.getString("dropbox_access_token", null) != null;
    }

    public void clearDropboxAccessToken() {
        editor.remove("dropbox_access_token");
        // Uses apply rather than commit like the other setters, so the removal is written
        // asynchronously.
        editor.apply();
    }

    public void setDropboxAccessToken(String value) {
        editor.putString("dropbox_access_token", value);
        editor.commit();
    }

    public boolean isFirstRun() {
        return prefs.getBoolean("isFirstRun", true);
    }

    public void setFirstRun(boolean value) {
        editor.putBoolean("isFirstRun", value);
        editor.commit();
    }

    /**
     * Safe to call repeatedly; each call replaces the context and reopens both preference files
     * and the shared editor.
     */
    public void init(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
        editor = prefs.edit();
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Gets the source from which audio data will be retrieved.
     *
     * @return resource from which audio data will be retrieved
     */
    public String getAudioSource() {
        return defaultPrefs.getString("audioSource", "line");
    }

    /**
     * Sets a source from where audio data will be retrieved.
     *
     * @param audiosource resource from where audio data will be retrieved
     */
    public void setAudioSource(String audiosource) {
        // Writes to the file named package plus "_preferences", which is expected to be the same
        // file defaultPrefs reads, so the getter sees this value.
        SharedPreferences appShared = context.getSharedPreferences(
                "polis.app.callrecorder.pro" + "_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = appShared.edit();
        ed.putString("audioSource", audiosource);
        ed.commit();
    }

    /**
     * Gets a file format in which the audio will be stored.
     *
     * @return file format, 3gp by default
     */
    public String getFileFormat() {
        return defaultPrefs.getString("fileFormat", "3gp");
    }

    /**
     * Sets a file format in which the audio will be stored.
     *
     * @param fileFormat file format
     */
    public void setFileFormat(String fileFormat) {
        SharedPreferences appShared = context.getSharedPreferences(
                "polis.app.callrecorder.pro" + "_preferences",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = appShared.edit();
        ed.putString("fileFormat", fileFormat);
        ed.commit();
    }

    /**
     * Checks if notification for record status will bi posted on the status bar.
     */
    public boolean isNotificationEnabled() {
        return defaultPrefs.getBoolean("notificationStatus", true);
    }

    /**
     * Checks whether is persistent or not notification for record status posted on the status bar.
     */
    public boolean isPersistentNotification() {
        return defaultPrefs.getBoolean("persistent_notification", false);
    }

    /**
     * Checks if record respect the Ask to record dialog box preferences.
     *
     * @return true if ask to record dialog box preferences will be respected, false — otherwise
     */
    public boolean isSaveRecordQuestion() {
        // The key is spelled "saveReocrdQuestion"; it must match the key in the preference XML, so
        // correcting it here alone would lose saved values.
        return defaultPrefs.getBoolean("saveReocrdQuestion", false);
    }

    /**
     * Gets the base path under which the records folder is located.
     *
     * @return base path of the records folder
     */
    public String getSdCardPath() {
        File sdCard = Environment.getExternalStorageDirectory();
        // Defaults to the primary external storage root when the user has never chosen a path.
        return prefs.getString("sd_card", sdCard.getAbsolutePath());
    }

    public String getRecordingFolder() {
        // Example: with root /storage/emulated/0 this gives /storage/emulated/0/CallRecorder/ with
        // a trailing slash.
        return getSdCardPath() + "/" + "CallRecorder/";
    }

    /**
     * Sets a path to the folder where the records will be saved.
     */
    public void setSdCardPath(String sdCardPath, Context context) {
        // When SD card writing is allowed, the path is moved into the app-specific directory under
        // the chosen root.
        if (isAllowWriteToSdCard()) {
            sdCardPath += "/Android/data/polis.app.callrecorder.pro/files";
        }
        // The path is saved only if the CallRecorder subfolder can be written. Otherwise
        // ensureWritableFolder saves the fallback root instead.
        if (ensureWritableFolder(context, sdCardPath + "/CallRecorder")) {
            editor.putString("sd_card", sdCardPath);
            editor.commit();
        }
    }

    public String getPasscode() {
        return prefs.getString("passcode", "");
    }

    /**
     * Sets passcode
     */
    public void setPasscode(String value) {
        editor.putString("passcode", value);
        editor.commit();
    }

    /**
     * Checks if last recording was successful
     */
    public boolean isLastRecordingSuccessful() {
        return prefs.getBoolean("isLastRecordingSuccessful", true);
    }

    public void setLastRecordingSuccessful(boolean value) {
        editor.putBoolean("isLastRecordingSuccessful", value);
        editor.commit();
    }

    public boolean isRecordingMethodFixed() {
        // The long key name is kept because the flag is already stored on existing installs.
        return prefs.getBoolean("isFixRecordingMethodSelectionForExistentUsersDone", false);
    }

    public void setRecordingMethodFixed(boolean value) {
        editor.putBoolean("isFixRecordingMethodSelectionForExistentUsersDone", value);
        editor.commit();
    }

    public float getPlayerYCoordinate() {
        return prefs.getFloat("player_y_coordinate", 0f);
    }

    public void setPlayerYCoordinate(float value) {
        editor.putFloat("player_y_coordinate", value);
        editor.commit();
    }

    public boolean isShowHints() {
        return prefs.getBoolean("isShowHints", true);
    }

    public void setShowHints(boolean value) {
        editor.putBoolean("isShowHints", value);
        editor.commit();
    }

    public boolean isUseExternalPlayer() {
        return defaultPrefs.getBoolean("useExternalPlayer", false);
    }

    public void setCheckIt(int value) {
        editor.putInt("check_it", value);
        editor.commit();
    }

    public int getCleanStorageInterval() {
        return prefs.getInt("clean_storage_interval", 0);
    }

    public void setCleanStorageInterval(int value) {
        editor.putInt("clean_storage_interval", value);
        editor.commit();
    }

    public long getLastRecordingId() {
        // -1 means no recording yet. getLastRecord only queries when the id is above 0.
        return prefs.getLong("last_recording_ID", -1);
    }

    public void setLastRecordingId(long value) {
        editor.putLong("last_recording_ID", value);
        editor.commit();
    }

    public float getInCallDelay() {
        // Stored as a string by the list preference. A non-numeric value throws
        // NumberFormatException.
        return Float.parseFloat(defaultPrefs.getString("in_call_delay", "1.5"));
    }

    public float getOutCallDelay() {
        return Float.parseFloat(defaultPrefs.getString("out_call_delay", "1.5"));
    }

    public String getRecordingMethod() {
        return defaultPrefs.getString("recording_method", "media");
    }

    public void setRecordingMethod(String value) {
        SharedPreferences appShared = context.getSharedPreferences(
                "polis.app.callrecorder.pro" + "_preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor ed = appShared.edit();
        ed.putString("recording_method", value);
        ed.commit();
    }

    public int getNotificationCounter() {
        return prefs.getInt("notification_counter", 0);
    }

    public void incrementNotificationCounter() {
        // Read, then write, with no locking, so concurrent increments can lose a count.
        int result = getNotificationCounter() + 1;
        editor.putInt("notification_counter", result);
        editor.commit();
    }

    public void resetNotificationCounter() {
        editor.putInt("notification_counter", 0);
        editor.commit();
    }

    public int getSettingsVersion() {
        // Hard-coded; it is not read from storage.
        return 1;
    }

    public boolean shouldShowProDialog() {
        return prefs.getBoolean("show_pro_dialog", true);
    }

    public void setShowProDialog(boolean value) {
        editor.putBoolean("show_pro_dialog", value);
        editor.commit();
    }

    public int getRunCount() {
        return prefs.getInt("RunCount", 0);
    }

    public void setRunCount(int value) {
        editor.putInt("RunCount", value);
        editor.commit();
    }
}
