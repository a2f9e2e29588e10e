// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (the
// services app is absent, so the stand-in serves the connection itself). connect reports back as
// the real client does: on the main thread, after connect has returned, through the callbacks.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<Api> apis = new ArrayList<Api>();

        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /** The stand-in's connection does not fail, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        /** No account server: scopes are granted without asking. */
        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(callbacks, apis);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private final List<Api> apis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting = false;
    private boolean connected = false;

    private final Runnable finishConnect = new Runnable() {
        @Override
        public void run() {
            synchronized (GoogleApiClient.this) {
                if (!connecting) {
                    return;
                }
                connecting = false;
                connected = true;
            }
            for (ConnectionCallbacks c : callbacks) {
                c.onConnected(null);
            }
        }
    };

    private GoogleApiClient(List<ConnectionCallbacks> callbacks, List<Api> apis) {
        this.callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
        this.apis = new ArrayList<Api>(apis);
    }

    /**
     * Does nothing while connected or connecting. Otherwise onConnected(null) follows on the main
     * looper.
     */
    public synchronized void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(finishConnect);
    }

    /** Drops the connection, or a connect that has not been reported yet. */
    public synchronized void disconnect() {
        handler.removeCallbacks(finishConnect);
        connecting = false;
        connected = false;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    /** True when connected and built with addApi(api). */
    public synchronized boolean hasConnectedApi(Api api) {
        return connected && apis.contains(api);
    }
}
