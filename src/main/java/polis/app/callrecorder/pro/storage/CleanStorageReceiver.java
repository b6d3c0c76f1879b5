/*
 * Receives the daily cleanup broadcast armed by CleanStorageScheduler and deletes old recordings
 * in the background without progress.
 */
package polis.app.callrecorder.pro.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CleanStorageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new StorageCleaner(context).clean(false);
    }
}
