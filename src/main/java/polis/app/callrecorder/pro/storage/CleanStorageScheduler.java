/*
 * Arms an inexact daily alarm that wakes the device and broadcasts to CleanStorageReceiver. The
 * PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so a later call to schedule replaces
 * the earlier alarm instead of adding another.
 */
package polis.app.callrecorder.pro.storage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class CleanStorageScheduler {
    private Context context;
    private AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    public CleanStorageScheduler(Context context) {
        this.context = context;
    }

    public void schedule() {
        Calendar alarmStartTime = Calendar.getInstance();
        alarmStartTime.setTimeInMillis(System.currentTimeMillis());
        // Keeps today's date, minutes and seconds and moves only the hour, so at 14:30 the first
        // trigger becomes 02:30 the same day, already in the past.
        alarmStartTime.set(Calendar.HOUR_OF_DAY, 2);

        this.alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this.context, CleanStorageReceiver.class);
        this.pendingIntent = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmStartTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }
}
