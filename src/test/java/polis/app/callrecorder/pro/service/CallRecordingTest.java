/*
 * Drives the recording pipeline end to end by broadcasting phone-state and outgoing-call intents,
 * running the services those broadcasts start or stop, and checking the resulting database row,
 * file name and file bytes. setUp grants every requested permission, zeroes both call delays,
 * selects the "audio" method and feeds every AudioRecord a half-second 440 Hz tone through the
 * static counters served and toneDone. run() resets those counters whenever it builds
 * CallRecorderService, then polls until the tone is used up, so an audio recording holds the tone
 * and nothing more. Any other started service is taken as a sync job, and its "tag" extra is
 * collected in syncTags.
 */
package polis.app.callrecorder.pro.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaRecorder;

import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;
import polis.app.callrecorder.pro.util.RecordsDatabase;

/**
 * Calls as the phone reports them -> PhoneCallReceiver -> CallRecorderService -> recorders and
 * native codecs. Every test reaching the codecs stays in this class: a JNI library loads in one
 * sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
    /**
     * Counts samples handed out so far for the current recording, across every read; volatile
     * because reads and the reset in run() need not happen on the same thread.
     */
    private static volatile int served;
    /**
     * Set once a read finds the whole half second already served; run() polls it to learn that the
     * recording has taken all the tone.
     */
    private static volatile boolean toneDone;
    private Application app;
    private AppPreferences settings;
    private ServiceController<CallRecorderService> service;
    /**
     * Tags in start order; JUnit makes a new instance per test, so the list starts empty for each
     * test.
     */
    private final List<String> syncTags = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // commit writes synchronously, so the delays and method are stored before settings.init
        // runs on the next lines.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("in_call_delay", "0")
                .putString("out_call_delay", "0").putString("recording_method", "audio").commit();
        settings = AppPreferences.getInstance();
        settings.init(app);
        // A 440 Hz tone for half a second of samples, then silence (no data).
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
                return tone(record, buf, null, off, n);
            }

            @Override
            public int readInByteArray(byte[] buf, int off, int n, boolean blocking) {
                // Byte reads are counted in samples: a request of 4096 bytes asks for 2048
                // samples, and the returned sample count is doubled back into bytes.
                return tone(record, null, buf, off, n / 2) * 2;
            }
        });
    }

    /**
     * Writes up to n tone samples into whichever of s or b is non-null and returns how many it
     * wrote; half a second is getSampleRate() / 2 samples, e.g. 22050 at 44.1 kHz.
     */
    private static int tone(AudioRecord record, short[] s, byte[] b, int off, int n) {
        // Once the tone is used up, every read returns 0, sleeping 2 ms first so repeated empty
        // reads do not spin at full speed.
        if (served >= record.getSampleRate() / 2) {
            toneDone = true;
            try { Thread.sleep(2); } catch (InterruptedException e) { }
            return 0;
        }
        // For example, at 44100 Hz with served at 20000 and n at 4096, only min(4096, 2050) = 2050
        // samples are written.
        n = Math.min(n, record.getSampleRate() / 2 - served); // the tone ends mid-read
        for (int i = 0; i < n; i++, served++) {
            // The phase comes from the running served count, so a wave split over several reads
            // continues without a jump; 8000 keeps the amplitude well inside the 16-bit range.
            short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * served / record.getSampleRate()));
            // Byte buffers get 16-bit little-endian PCM, low byte first.
            if (s != null) s[off + i] = v;
            else { b[off + 2 * i] = (byte) v; b[off + 2 * i + 1] = (byte) (v >> 8); }
        }
        return n;
    }

    /** Sends a broadcast as the system does, then runs what it started or stopped as Android would. */
    private void send(Intent intent) throws Exception {
        app.sendBroadcast(intent);
        run();
    }

    private void run() throws Exception {
        // Idling the main looper delivers the queued broadcast, so the receiver runs before the
        // started and stopped services are read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStoppedService is called first and so consumes one stop request even when no
        // service is held; only one recorder controller is tracked.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
        // Drains every started-service intent in order, since one broadcast may start the recorder
        // and sync jobs together.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(CallRecorderService.class.getName())) {
                // Reset before each new recorder so each recording gets a fresh half second of
                // tone.
                served = 0;
                toneDone = false;
                service = Robolectric.buildService(CallRecorderService.class, i).create().startCommand(0, 1);
                // Waits at most 500 × 10 ms = 5 s; it stops early when recording is switched off
                // or the method is not "audio", where no tone is read.
                for (int t = 0; t < 500 && !toneDone && settings.isServiceRunning()
                        && settings.getRecordingMethod().equals("audio"); t++)
                    Thread.sleep(10);
            } else {
                syncTags.add(i.getStringExtra("tag"));
            }
        }
    }

    private void state(String state, String number) throws Exception {
        Intent i = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
        // The number extra is left out when null, as for a hidden caller or the off-hook and idle
        // states of an outgoing call.
        send(number == null ? i : i.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private void incomingCall(String number) throws Exception {
        state(TelephonyManager.EXTRA_STATE_RINGING, number);
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
        state(TelephonyManager.EXTRA_STATE_IDLE, number);
    }

    /**
     * Checks the newest row's number and direction, that its file lies directly in the recording
     * folder, and a name such as 2026_03_01_10_15_5551234_In.wav; number goes into the regex as
     * is.
     */
    private CallRecord lastRow(String number, String direction, String format) {
        CallRecord row = new RecordsDatabase(app).getLastRecord();
        assertEquals(number, row.getPhoneNumber());
        assertEquals(direction, row.getCallState());
        File file = new File(row.getFileName());
        assertEquals(settings.getRecordingFolder(), file.getParent() + "/");
        assertTrue(file.getName(), file.getName().matches(
                "\\d{4}(_\\d\\d){4}_" + number + "_" + direction + "\\." + format));
        return row;
    }

    @Test
    public void incomingCallIsRecordedInEachAudioFormat() throws Exception {
        // Each format records one more call; lastRow always reads the newest row, so earlier rows
        // do not interfere.
        for (String format : new String[]{"wav", "amr", "mp3"}) {
            settings.setFileFormat(format);
            incomingCall("5551234");
            byte[] data = Files.readAllBytes(new File(lastRow("5551234", "In", format).getFileName()).toPath());
            if (format.equals("wav")) {
                ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                assertEquals("RIFF", new String(data, 0, 4, "US-ASCII"));
                // The RIFF size at offset 4 counts everything after the first 8 bytes, and the
                // data size at offset 40 counts everything after the 44-byte header.
                assertEquals(data.length - 8, header.getInt(4));
                assertEquals(data.length - 44, header.getInt(40));
                assertEquals(44100, data.length - 44); // 0.5 s of 16-bit samples at 44.1 kHz, nothing more
            } else if (format.equals("amr")) {
                assertEquals("#!AMR\n", new String(data, 0, 6, "US-ASCII"));
                // 12.2 kbit/s storage frames: header byte 0x3C, 32 bytes each; 0.5 s = 25 frames.
                assertEquals(0, (data.length - 6) % 32);
                // Accepts up to five fewer than the 25 frames half a second would give.
                assertTrue(data.length - 6 >= 20 * 32);
                for (int i = 6; i < data.length; i += 32) assertEquals(0x3C, data[i]);
            } else {
                // MPEG-1 layer III frames, 32 kbit/s at 44.1 kHz: 104 bytes plus the padding bit.
                int frames = 0;
                // Each frame is 104 bytes, from 144 × 32000 / 44100 ≈ 104.5, plus one when the
                // padding bit, bit 1 of the third header byte, is set; the loop stops once fewer
                // than 4 bytes remain.
                for (int i = 0; i + 4 <= data.length; i += 104 + ((data[i + 2] >> 1) & 1), frames++) {
                    // 0xFF 0xFB is the frame sync with MPEG-1, layer III and no CRC.
                    assertEquals(0xFF, data[i] & 0xFF);
                    assertEquals(0xFB, data[i + 1] & 0xFF);
                }
                // Half a second is about 19 frames of 1152 samples, so more than 10 shows the tone
                // was encoded.
                assertTrue(frames > 10);
            }
        }
    }

    @Test
    public void outgoingCallThroughMediaRecorderIsStoredAsOut() throws Exception {
        settings.setRecordingMethod("media");
        settings.setFileFormat("3gp");
        // The outgoing broadcast gives the number and direction; the later state changes carry no
        // number.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "*31#777"));
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        state(TelephonyManager.EXTRA_STATE_IDLE, null);
        // The stored number keeps only the digits: "*31#777" becomes "31777".
        lastRow("31777", "Out", "3gp");
    }

    @Test
    public void offMissedAndSecondCallRecordNothingNewAndNoNumberIsHidden() throws Exception {
        settings.setFileFormat("wav");
        // With recording switched off, the whole call to 111 must leave no row and no file, and so
        // must the missed call to 222 that follows.
        settings.setServiceStatus(false);
        incomingCall("111");
        settings.setServiceStatus(true);
        state(TelephonyManager.EXTRA_STATE_RINGING, "222");
        state(TelephonyManager.EXTRA_STATE_IDLE, "222");
        assertEquals(0, new RecordsDatabase(app).getAllRecords().size());
        File[] files = new File(settings.getRecordingFolder()).listFiles();
        assertTrue(files == null || files.length == 0);

        // A ringing state without a number, then off hook, starts a call; the later ringing for
        // 333 does not replace its number, so the single row is stored as "hidden".
        state(TelephonyManager.EXTRA_STATE_RINGING, null);
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        state(TelephonyManager.EXTRA_STATE_RINGING, "333");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, "333");
        state(TelephonyManager.EXTRA_STATE_IDLE, "333");
        assertEquals(1, new RecordsDatabase(app).getAllRecords().size());
        lastRow("hidden", "In", "wav");

        // Switched on during a call: nothing was started, so nothing is stored or marked failed.
        settings.setServiceStatus(false);
        state(TelephonyManager.EXTRA_STATE_RINGING, "444");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, "444");
        settings.setServiceStatus(true);
        state(TelephonyManager.EXTRA_STATE_IDLE, "444");
        assertEquals(1, new RecordsDatabase(app).getAllRecords().size());
        assertTrue(settings.isLastRecordingSuccessful());
        // Switched off during a call: what was started is stopped and stored.
        state(TelephonyManager.EXTRA_STATE_RINGING, "555");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, "555");
        settings.setServiceStatus(false);
        state(TelephonyManager.EXTRA_STATE_IDLE, "555");
        byte[] data = Files.readAllBytes(new File(lastRow("555", "In", "wav").getFileName()).toPath());
        // A size field matching the file length shows the header was finished when recording
        // stopped mid-call.
        assertEquals(data.length - 8, ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
        // A second call rings, the first ends meanwhile and the second is not answered: the first is stored.
        settings.setServiceStatus(true);
        state(TelephonyManager.EXTRA_STATE_RINGING, "666");
        state(TelephonyManager.EXTRA_STATE_OFFHOOK, "666");
        state(TelephonyManager.EXTRA_STATE_RINGING, "777");
        state(TelephonyManager.EXTRA_STATE_IDLE, "777");
        lastRow("666", "In", "wav");
    }

    /** MediaRecorder as a device has it: the encoder needs an output format, and prepare opens the file. */
    @Implements(MediaRecorder.class)
    public static class DeviceMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void setAudioEncoder(int encoder) {
            // Rejects the encoder while the output format still reads 0, so setting the encoder
            // before the output format fails.
            if (getOutputFormat() == 0) throw new IllegalStateException("no output format");
            super.setAudioEncoder(encoder);
        }

        @Implementation
        protected void prepare() {
            // Throws when the output file's parent directory does not exist.
            if (!new File(getOutputPath()).getParentFile().isDirectory()) throw new IllegalStateException("cannot open");
            super.prepare();
        }
    }

    @Test
    @Config(shadows = DeviceMediaRecorder.class)
    public void mediaRecorderTakesAmrAndAFailedPrepareStoresNothing() throws Exception {
        settings.setRecordingMethod("media");
        settings.setFileFormat("amr");
        incomingCall("5551234");
        lastRow("5551234", "In", "amr");
        // The chosen storage is gone.
        app.getSharedPreferences("CALLRECORDER", 0).edit().putString("sd_card", "/mnt/removed").commit();
        incomingCall("5559876");
        // Only the earlier amr row remains; the failed call adds none and flags the last recording
        // unsuccessful.
        assertEquals(1, new RecordsDatabase(app).getAllRecords().size());
        assertFalse(settings.isLastRecordingSuccessful());
    }

    @Test
    public void askToSaveYesSyncsEachLinkedCloudNoDeletesRowAndFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("saveReocrdQuestion", true).commit();
        linkClouds();
        incomingCall("5550001");
        // With the question on, the call ends by opening KeepRecord, and no sync job is started
        // before an answer.
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(KeepRecord.class.getName(), ask.getComponent().getClassName());
        KeepRecord keep = Robolectric.buildActivity(KeepRecord.class, ask).setup().get();
        assertTrue(syncTags.isEmpty());
        keep.findViewById(R.id.keep_record_button_yes).performClick();
        // The Yes click starts the sync jobs; run() collects their tags.
        run();
        assertSynced();
        assertTrue(new File(lastRow("5550001", "In", "wav").getFileName()).exists());

        incomingCall("5550002");
        // The file is looked up before No is clicked, because No deletes the row lastRow needs.
        File file = new File(lastRow("5550002", "In", "wav").getFileName());
        keep = Robolectric.buildActivity(KeepRecord.class, shadowOf(app).getNextStartedActivity()).setup().get();
        keep.findViewById(R.id.keep_record_button_no).performClick();
        assertFalse(file.exists());
        // Only the row of the first call, which was kept, remains.
        assertEquals(1, new RecordsDatabase(app).getAllRecords().size());
    }

    @Test
    public void withoutAskToSaveTheSavedNotificationIsPosted() throws Exception {
        linkClouds();
        incomingCall("5550003");
        lastRow("5550003", "In", "wav");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The first posted notification is the saved one; its title is the recording_saved string
        // and its text the caller's number.
        Bundle saved = shadowOf(nm).getAllNotifications().get(0).extras;
        assertEquals(app.getString(R.string.recording_saved), saved.getCharSequence("android.title").toString());
        assertEquals("5550003", saved.getCharSequence("android.text").toString()); // not the "unknown" sentinel
        // No KeepRecord activity is started when the question is off, yet both syncs still run.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertSynced();
    }

    /**
     * Turns off the Wi-Fi-only setting for both clouds, sets wav, marks Google Drive connected and
     * gives Dropbox a token.
     */
    private void linkClouds() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("google_drive_wifi_only", false)
                .putBoolean("dropbox_wifi_only", false).putString("fileFormat", "wav").commit();
        settings.setGoogleDriveConnected(true);
        settings.setDropboxAccessToken("token");
    }

    private void assertSynced() {
        // The message lists every collected tag when either sync tag is absent.
        assertTrue(syncTags.toString(), syncTags.contains("oneoff_sync_google_drive")
                && syncTags.contains("oneoff_sync_dropbox"));
    }
}
