package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (Play
 * services is not served). connect() answers on the main looper: with an account name set the
 * client is connected (any account is taken: the stand-in Drive keeps it in a local folder) and
 * onConnected runs; without one, onConnectionFailed gets SIGN_IN_REQUIRED. API calls made before
 * the client is connected wait and run once it connects; disconnect() drops them.
 */
public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private final String accountName;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Runnable> waitingCalls = new ArrayList<>();
    private boolean connecting;
    private boolean connected;

    private GoogleApiClient(Builder b) {
        context = b.context;
        accountName = b.accountName;
        callbacks = b.callbacks;
        failedListeners = b.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    /** Stand-in only: the account whose local folder the stand-in APIs use. */
    public String getAccountName() {
        return accountName;
    }

    public synchronized void connect() {
        if (connected || connecting)
            return;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                finishConnect();
            }
        });
    }

    private void finishConnect() {
        List<Runnable> calls;
        synchronized (this) {
            if (!connecting)
                return;
            connecting = false;
            connected = accountName != null;
            calls = new ArrayList<>(waitingCalls);
            waitingCalls.clear();
        }
        if (!connected) {
            for (OnConnectionFailedListener l : failedListeners)
                l.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
            return;
        }
        for (Runnable call : calls)
            call.run();
        for (ConnectionCallbacks c : callbacks)
            c.onConnected(null);
    }

    public synchronized void disconnect() {
        connected = false;
        connecting = false;
        waitingCalls.clear();
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    /** Stand-in only: runs an API call now if connected, else once connected. */
    public void enqueue(Runnable call) {
        synchronized (this) {
            if (!connected) {
                waitingCalls.add(call);
                return;
            }
        }
        call.run();
    }

    public static final class Builder {
        private final Context context;
        private String accountName;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
