/*
 * Pending tasks live only in this object's memory and start as soon as their network is there,
 * with no execution window, unlike Play services, which holds tasks itself.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' com.google.android.gms.gcm.GcmNetworkManager (Play services
 * is not served). A scheduled task stays pending until its service is started or it is cancelled.
 * Its service is started (SERVICE_ACTION_EXECUTE_TASK, extra "tag") once the required network
 * (unmetered = Wi-Fi-like) is there; otherwise the task waits for a connectivity change.
 */
public class GcmNetworkManager {
    private static GcmNetworkManager instance;

    private final Context context;
    private final Map<String, Task> pending = new LinkedHashMap<>();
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
        pending.put(task.serviceName + "/" + task.tag, task);
        if (!listening) {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    startReadyTasks();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            listening = true;
        }
        startReadyTasks();
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> gcmTaskService) {
        pending.remove(gcmTaskService.getName() + "/" + tag);
    }

    private synchronized void startReadyTasks() {
        for (Iterator<Task> it = pending.values().iterator(); it.hasNext(); ) {
            Task task = it.next();
            if (conditionsMet(task)) {
                it.remove();
                context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                        .setClassName(context, task.serviceName).putExtra("tag", task.tag));
            }
        }
    }

    /**
     * Any value other than unmetered passes even offline; in Play services only NETWORK_STATE_ANY
     * does.
     */
    private boolean conditionsMet(Task task) {
        if (task.requiredNetwork != Task.NETWORK_STATE_UNMETERED)
            return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && !cm.isActiveNetworkMetered();
    }
}
