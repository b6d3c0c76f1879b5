package polis.app.callrecorder.pro.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import polis.app.callrecorder.pro.MainActivity;
import polis.app.callrecorder.pro.R;
import polis.app.callrecorder.pro.util.AppPreferences;
import polis.app.callrecorder.pro.util.CallRecord;

/**
 * Posts the recording status notification (on or off, ongoing when "persistent" is set) and one
 * "recording saved" notification per record.
 */
public class NotificationHelper {
    private static final int STATUS_ID = 1;
    // Saved-recording notifications take ids above the status one, from the notification counter.
    private static final int RECORD_ID_BASE = 100;
    private static final String CHANNEL_ID = "callrecorder";
    private static NotificationHelper instance = null;
    private Context context;

    private NotificationHelper() {
    }

    public static NotificationHelper getInstance() {
        if (instance == null)
            instance = new NotificationHelper();
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void init(Context context) {
        setContext(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager().createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    private NotificationManager manager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private AppPreferences settings() {
        AppPreferences settings = AppPreferences.getInstance();
        settings.init(context);
        return settings;
    }

    private NotificationCompat.Builder builder() {
        init(context);
        PendingIntent open = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(open);
    }

    /**
     * Shows the status notification as the settings say, or removes it when notifications are off.
     */
    public void update() {
        AppPreferences settings = settings();
        if (settings.isNotificationEnabled()) {
            showPersistent(settings.isPersistentNotification());
        } else {
            cancel();
        }
    }

    /**
     * Posts the status notification; persistent makes it ongoing.
     */
    public void showPersistent(boolean persistent) {
        boolean on = settings().isServiceRunning();
        manager().notify(STATUS_ID, builder()
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(on ? R.string.start_recording : R.string.stop_recording))
                .setOngoing(persistent)
                .build());
    }

    public void cancel() {
        manager().cancel(STATUS_ID);
    }

    /**
     * Posts a "recording saved" notification for the record.
     */
    public void show(CallRecord record) {
        AppPreferences settings = settings();
        settings.incrementNotificationCounter();
        // The record carries the raw lookup result: "unknown" when no contact matched.
        String who = "hidden".equals(record.getPhoneNumber()) ? context.getString(R.string.hidden)
                : record.getContactName() != null && record.getContactName().length() > 0
                && !"unknown".equals(record.getContactName()) ? record.getContactName() : record.getPhoneNumber();
        manager().notify(RECORD_ID_BASE + settings.getNotificationCounter(), builder()
                .setContentTitle(context.getString(R.string.recording_saved))
                .setContentText(who)
                .setAutoCancel(true)
                .build());
    }
}
