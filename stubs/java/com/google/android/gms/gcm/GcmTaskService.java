package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' com.google.android.gms.gcm.GcmTaskService (Play services is
 * not served). GcmNetworkManager starts the service with SERVICE_ACTION_EXECUTE_TASK and the
 * task's tag; the task then runs here through onRunTask, on the main thread.
 */
public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction()))
            onRunTask(new TaskParams(intent.getStringExtra("tag")));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
