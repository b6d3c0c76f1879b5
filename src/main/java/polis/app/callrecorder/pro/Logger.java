package polis.app.callrecorder.pro;

import android.util.Log;

/**
 * Writes the app's debug messages to the system log.
 */
public class Logger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
