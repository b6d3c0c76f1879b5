/*
 * Records one call per service start. onStartCommand takes the number and call direction from the
 * intent and builds a timestamped output path. It then starts either a RecordingSession (mode
 * "audio") or an AudioRecorder (mode "media"), as the preferences choose. onDestroy stops
 * whichever recorder mode names and, if no step failed, saves a database row for the file. It then
 * either opens KeepRecord to ask whether to keep it, or shows a notification and schedules cloud
 * sync. The lastRecordingSuccessful preference links the two ends: onCreate sets it true, and an
 * exception while starting or stopping sets it false, so no row is saved.
 */
package polis.app.callrecorder.pro.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import polis.app.callrecorder.pro.Logger;
import polis.app.callrecorder.pro.cloud.GCMService;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;
import polis.app.callrecorder.pro.notification.NotificationHelper;

/**
 * Recording service.
 */

public class CallRecorderService extends Service {
    AppPreferences settings;
    /**
     * Only the recorder that matches mode is created; the other stays null.
     */
    private RecordingSession audioRecorder = null;
    private AudioRecorder mediaRecorder = null;

    /**
     * Filled from the CallState extra, which PhoneCallReceiver sets to "In" or "Out".
     */
    String callState = "NotSet";
    String phoneNumber = "";
    String sanitizedNumber = "";

    private String outputFileName;
    String mode;

    private void showRecordingNotification(CallRecord r) {
        NotificationHelper notificationHelper = NotificationHelper.getInstance();
        notificationHelper.setContext(this);
        notificationHelper.show(r);
    }

    /**
     * Wall-clock start time in milliseconds, taken when recording starts and passed to the
     * CallRecord built in onDestroy.
     */
    Long startTime = 0l;

    private boolean hasRequiredPermissions() {
        // Every permission below must be granted; the && chain stops checking at the first one
        // that is not.
        boolean result = true;

        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED);
        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED);

        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED);
        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) ==
                PackageManager.PERMISSION_GRANTED);

        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED);

        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) ==
                PackageManager.PERMISSION_GRANTED);
        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) ==
                PackageManager.PERMISSION_GRANTED);

        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) ==
                PackageManager.PERMISSION_GRANTED);

        // audio recording
        result = result && (ContextCompat.checkSelfPermission(this, Manifest.permission.MODIFY_AUDIO_SETTINGS) ==
                PackageManager.PERMISSION_GRANTED);

        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: returning null refuses any binding.
        return null;
    }

    @Override
    public void onCreate() {
        settings = AppPreferences.getInstance();
        settings.init(getApplicationContext());
        // Resetting the flag on each creation keeps a failure from an earlier call from blocking
        // this call's save.
        settings.setLastRecordingSuccessful(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops what onStartCommand started, whatever the service setting says now.
        if (mode != null) {
            // Permissions are checked again, so if one was revoked during the call nothing is
            // stopped and no row is saved.
            boolean hasRequiredPermissions = hasRequiredPermissions();

            try {
                if (hasRequiredPermissions) {
                    // A mode other than "audio" or "media" stops nothing but still reaches the
                    // save step below.
                    switch (mode) {
                        case "audio":
                            audioRecorder.stop();
                            break;
                        case "media":
                            // A stop that throws (no audio yet) still frees the native recorder.
                            try {
                                mediaRecorder.stop();
                            } finally {
                                mediaRecorder.reset();
                                mediaRecorder.release();
                            }
                            break;
                    }
                    // False when starting failed in onStartCommand or stopping failed above; then
                    // the file gets no database row.
                    if (settings.isLastRecordingSuccessful()) {
                        CallRecord callRecord;
                        RecordsDatabase db = new RecordsDatabase(this);
                        // The row takes the sanitized number, the call state, startTime and
                        // outputFileName from onStartCommand, with the other fields empty or zero.
                        // The returned record is the one shown in the notification.
                        callRecord = db.insertRecord(new CallRecord("", sanitizedNumber, callState, startTime, 0, outputFileName, 0));
                        db.close();
                        // When the user is asked, sync is left to the yes button in KeepRecord.
                        if (settings.isSaveRecordQuestion()) {
                            Intent intent = new Intent(getApplicationContext(), KeepRecord.class);
                            // Starting an activity from a service context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                        else {
                            showRecordingNotification(callRecord);
                            // Failures while scheduling sync are only printed, so the saved row
                            // and the notification still stand.
                            try {
                                if (settings.isGoogleDriveConnected()) {
                                    GCMService.scheduleDriveSync(getApplicationContext());
                                }
                                if (settings.hasDropboxAccessToken()) {
                                    GCMService.scheduleDropboxSync(getApplicationContext());
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                // Any other exception from stopping, saving or opening the prompt marks the
                // recording as failed.
                settings.setLastRecordingSuccessful(false);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without extras, the number and state keep their values from an earlier start, or their
        // initial ones.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            phoneNumber = extras.getString("PhoneNumber");
            callState = extras.getString("CallState");

            Logger.log("!!!Service", "onStartCommand: PhoneNumber=" + phoneNumber);
            Logger.log("!!!Service", "onStartCommand: CallState=" + callState);
        }
        // Recording starts only when the service switch is on and every permission is held;
        // otherwise mode is left unchanged.
        if (settings.isServiceRunning()) {
            if (hasRequiredPermissions()) {
                mode = settings.getRecordingMethod();
                String audioFormat = settings.getFileFormat();
                String inputSource = settings.getAudioSource();
                // VOICE_CALL is the default. Each matching substring below replaces it and later
                // checks win, so a setting containing both "mic" and "uplink" gives VOICE_UPLINK.
                int audioSource = MediaRecorder.AudioSource.VOICE_CALL;

                // Getting the audio input source
                if (inputSource.contains("mic")) {
                    audioSource = MediaRecorder.AudioSource.MIC;
                }
                if (inputSource.contains("uplink")) {
                    audioSource = MediaRecorder.AudioSource.VOICE_UPLINK;
                }
                if (inputSource.contains("downlink")) {
                    audioSource = MediaRecorder.AudioSource.VOICE_DOWNLINK;
                }
                if (inputSource.contains("communication")) {
                    audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                }

                // Only this fixed CallRecorder folder is created here; the output path itself
                // comes from getRecordingFolder().
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CallRecorder/");

                // A null or empty number becomes "hidden", which KeepRecord shows as the localized
                // hidden label.
                if (phoneNumber == null) {
                    phoneNumber = "hidden";
                }
                else if ("".equals(phoneNumber)) {
                    phoneNumber = "hidden";
                }

                // Removes every # and * from the number before it goes into the file name; for
                // example "*31#123" becomes "31123".
                sanitizedNumber = phoneNumber.replaceAll("#|\\*",  "");
                // The timestamp has minute precision, so two calls in the same minute with the
                // same number and state get the same file name.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.getDefault());
                Date resultdate = new Date();
                startTime = resultdate.getTime();
                String currentDateandTime = sdf.format(resultdate);

                // getRecordingFolder() is joined directly to the name, so it must end with a path
                // separator. The name takes the form time_number_state.format.
                outputFileName = settings.getRecordingFolder() + currentDateandTime + "_" + sanitizedNumber + "_" + callState + "." + audioFormat;

                if (!folder.isDirectory()) {
                    folder.mkdirs();
                }

                try {
                    switch (mode) {
                        case "audio":
                            audioRecorder = new RecordingSession(outputFileName, audioFormat, audioSource, getApplicationContext());
                            audioRecorder.start();
                            break;
                        case "media":
                            mediaRecorder = new AudioRecorder(outputFileName, audioFormat, audioSource);
                            // prepare() has to succeed before start() is called.
                            mediaRecorder.prepare();
                            mediaRecorder.start();
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    settings.setLastRecordingSuccessful(false);
                }
            }
        }
        // START_REDELIVER_INTENT makes the system restart a killed service with the same intent,
        // so the number and state extras arrive again.
        return START_REDELIVER_INTENT;
    }
}
