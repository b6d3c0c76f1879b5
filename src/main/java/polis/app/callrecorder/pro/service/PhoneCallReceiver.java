/*
 * Turns phone state broadcasts into starts and stops of CallRecorderService. Outgoing-call
 * broadcasts only store the dialled number. State broadcasts are mapped to RINGING, OFFHOOK or
 * IDLE and passed to onCallStateChanged, which acts only when the state has changed. OFFHOOK
 * starts a recording, marked "In" after RINGING and "Out" otherwise, and IDLE stops the service. A
 * ring while already off the hook is flagged, so answering that second call starts no new
 * recording. Call state lives in static fields so it carries over between broadcasts and receiver
 * instances.
 */
package polis.app.callrecorder.pro.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import polis.app.callrecorder.pro.Logger;
import polis.app.callrecorder.pro.util.AppPreferences;

/**
 * Receiver for incoming and outcoming calls.
 */

public class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * Starting at IDLE means an IDLE broadcast before any call is ignored.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean incoming;
    private static boolean incomingDuringRecording = false;
    private static String savedNumber;
    /**
     * Saved when a recording starts so that IDLE stops the same service.
     */
    private static Intent recordingIntent;
    AppPreferences settings;

    public void onCallStateChanged(Context context, int state, String number) {
        // Repeated broadcasts of the same state are dropped before any state is touched.
        if (lastState == state) {
            return;
        }

        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.log("PhoneCallReceiver", "CALL_STATE_RINGING");
                Logger.log("PhoneCallReceiver", "lastState = " + String.valueOf(lastState));
                incoming = true;
                savedNumber = number;
                Logger.log("PhoneCallReceiver", "savedNumer = " + savedNumber);
                // Ringing while already OFFHOOK is a second call arriving during the recorded one.
                if (lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    incomingDuringRecording = true;
                    Logger.log("PhoneCallReceiver", "incomingCallDuringRecording = " + String.valueOf(incomingDuringRecording));
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.log("PhoneCallReceiver", "CALL_STATE_OFFHOOK");
                // OFFHOOK reached without RINGING just before means the user dialled out; after
                // RINGING it means a ringing call was answered.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    incoming = false;
                    Logger.log("PhoneCallReceiver", "onCallStateChanged: OUT phoneNumber = " + savedNumber);
                    // Give the audio-based recorder time before starting the outgoing call recording
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                            settings.getRecordingMethod().contains("audio")) {
                        try {
                            // The delay setting is in seconds and becomes milliseconds; for
                            // example 2 gives a 2000 ms pause. The sleep blocks onReceive for that
                            // long.
                            Thread.sleep((long)(settings.getOutCallDelay() * 1000));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    Logger.log("PhoneCallReceiver", "Start recording service on outgoing call");
                    recordingIntent = new Intent(context, CallRecorderService.class);
                    recordingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    recordingIntent.putExtra("PhoneNumber", savedNumber);
                    recordingIntent.putExtra("CallState", "Out");
                    context.startService(recordingIntent);
                }
                else {
                    incoming = true;
                    Logger.log("PhoneCallReceiver", "incomingCallDuringRecording = " + String.valueOf(incomingDuringRecording));
                    // When the answered call rang during a recording, no second recording starts
                    // and the first keeps running.
                    if (!incomingDuringRecording) {
                        // Give the audio-based recorder time before starting the incoming call recording
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                                settings.getRecordingMethod().contains("audio")) {
                            try {
                                Thread.sleep((long)(settings.getInCallDelay() * 1000));
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        Logger.log("PhoneCallReceiver", "Start recording service on incoming call");
                        recordingIntent = new Intent(context, CallRecorderService.class);
                        recordingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        recordingIntent.putExtra("PhoneNumber", savedNumber);
                        recordingIntent.putExtra("CallState", "In");
                        context.startService(recordingIntent);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Idle after a second call rang during the recorded one ends that recording too.
                boolean rangDuringRecording = incomingDuringRecording;
                // Cleared here so the next call starts without the flag.
                incomingDuringRecording = false;
                Logger.log("PhoneCallReceiver", "CALL_STATE_IDLE");
                // Going from RINGING straight to IDLE, with no call in progress, is a missed call;
                // nothing was started, so nothing is stopped.
                if ((lastState == TelephonyManager.CALL_STATE_RINGING) && !rangDuringRecording) {
                    //Ring but no pickup -  a miss
                    Logger.log("PhoneCallReceiver", "lastState = " + lastState);
                }
                else if (incoming) {
                    // Both directions stop the service through the intent saved when recording
                    // started.
                    Logger.log("PhoneCallReceiver", "Stop recording service for incoming");
                    context.stopService(recordingIntent);
                }
                else {
                    Logger.log("PhoneCallReceiver", "Stop recording service for outgoing");
                    context.stopService(recordingIntent);
                }
        }
        // Updated after every change that is handled, including a missed call.
        lastState = state;
    }

    private void handleIntent(Context context, Intent intent) {
        int state = TelephonyManager.CALL_STATE_IDLE;

        // This broadcast only stores the number; the OFFHOOK state broadcast is what starts the
        // recording.
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            Logger.log("PhoneCallReceiver", "OUT phone number = " + savedNumber);
            if (savedNumber == null) {
                savedNumber = intent.getStringExtra("android.intent.extra.PHONE_NUMBER");
                Logger.log("PhoneCallReceiver", "OUT phone number (second try) = " + savedNumber);
            }
        }
        else {
            String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // A state string matching none of the three leaves state at IDLE.
            if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                state = TelephonyManager.CALL_STATE_IDLE;
            }
            else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            }
            else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(context, state, number);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        settings = AppPreferences.getInstance();
        // The preferences must be set up before handleIntent, because onCallStateChanged reads the
        // recording method and delays from them.
        settings.init(context);
        handleIntent(context, intent);
    }
}
