package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play services' com.google.android.gms.gcm.GcmNetworkManager (Play services
 * is not served). A scheduled task stays pending until its service has run it or it is cancelled.
 * Its service is started (SERVICE_ACTION_EXECUTE_TASK, extra "tag") once the window has opened and
 * the required network (unmetered = Wi-Fi-like) and charging state are there; otherwise the task
 * waits for a connectivity or power change.
 */
public class GcmNetworkManager {
    private static GcmNetworkManager instance;

    private final Context context;
    private final Map<String, Task> pending = new LinkedHashMap<>();
    private final Set<String> started = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new GcmNetworkManager(app);
        return instance;
    }

    public synchronized void schedule(Task task) {
        final String key = task.serviceName + "/" + task.tag;
        if (pending.containsKey(key) && !task.updateCurrent)
            return;
        task.scheduledAt = SystemClock.elapsedRealtime();
        pending.put(key, task);
        started.remove(key);
        if (!listening) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    startReadyTasks();
                }
            }, filter);
            listening = true;
        }
        long start = task instanceof OneoffTask ? ((OneoffTask) task).getWindowStart() : 0;
        if (start > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startReadyTasks();
                }
            }, start * 1000);
        }
        startReadyTasks();
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> gcmTaskService) {
        String key = gcmTaskService.getName() + "/" + tag;
        pending.remove(key);
        started.remove(key);
    }

    /** Called by GcmTaskService: true (and the task is no longer pending) if the task is to run now. */
    synchronized boolean taskStarting(String serviceName, String tag) {
        String key = serviceName + "/" + tag;
        started.remove(key);
        return pending.remove(key) != null;
    }

    private synchronized void startReadyTasks() {
        for (Map.Entry<String, Task> e : pending.entrySet()) {
            Task task = e.getValue();
            if (!started.contains(e.getKey()) && conditionsMet(task)) {
                started.add(e.getKey());
                context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                        .setClassName(context, task.serviceName).putExtra("tag", task.tag));
            }
        }
    }

    private boolean conditionsMet(Task task) {
        if (task instanceof OneoffTask && ((OneoffTask) task).getWindowStart() > 0
                && SystemClock.elapsedRealtime() < task.scheduledAt + ((OneoffTask) task).getWindowStart() * 1000)
            return false;
        if (task.requiresCharging) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null || battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0)
                return false;
        }
        if (task.requiredNetwork == Task.NETWORK_STATE_ANY)
            return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return false;
        return task.requiredNetwork != Task.NETWORK_STATE_UNMETERED || !cm.isActiveNetworkMetered();
    }
}
