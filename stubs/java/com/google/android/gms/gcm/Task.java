package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' com.google.android.gms.gcm.Task (Play services is not
 * served): a task for GcmNetworkManager, with the network it needs and the service that runs it.
 */
public abstract class Task {
    /** Any connected network. */
    public static final int NETWORK_STATE_CONNECTED = 0;
    /** An unmetered (Wi-Fi) network. */
    public static final int NETWORK_STATE_UNMETERED = 1;
    /** Runs with or without a network. */
    public static final int NETWORK_STATE_ANY = 2;

    final String serviceName;
    final String tag;
    final int requiredNetwork;
    final boolean requiresCharging;
    final boolean updateCurrent;
    long scheduledAt;

    Task(String serviceName, String tag, int requiredNetwork, boolean requiresCharging, boolean updateCurrent) {
        if (serviceName == null || tag == null)
            throw new IllegalArgumentException("Must provide a service and a tag");
        this.serviceName = serviceName;
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
        this.requiresCharging = requiresCharging;
        this.updateCurrent = updateCurrent;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }
}
