// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (the device
// service is absent here). It is a stand-in: connect() succeeds and reports onConnected on the main
// thread to every registered ConnectionCallbacks.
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
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            if (apis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final List<ConnectionCallbacks> callbacks;
    private boolean connected;
    private boolean connecting;

    private GoogleApiClient(Builder builder) {
        // Only the connection callbacks are kept; the builder's failure listeners are dropped, so
        // onConnectionFailed and onConnectionSuspended never run here.
        this.callbacks = new ArrayList<>(builder.callbacks);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected meanwhile
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
