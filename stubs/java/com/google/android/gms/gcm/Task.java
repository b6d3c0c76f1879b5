package com.google.android.gms.gcm;

/**
 * Stand-in for Google Play services' com.google.android.gms.gcm.Task (Play services is not
 * served): a task for GcmNetworkManager, with the network it needs and the service that runs it.
 */
public abstract class Task {
    /** An unmetered (Wi-Fi) network. */
    public static final int NETWORK_STATE_UNMETERED = 1;
    /** Any network, or none. */
    public static final int NETWORK_STATE_ANY = 2;

    final String serviceName;
    final String tag;
    final int requiredNetwork;

    Task(String serviceName, String tag, int requiredNetwork) {
        this.serviceName = serviceName;
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
    }
}
