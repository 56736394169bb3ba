// Stand-in for Google Play services' GoogleApiClient (play-services-base 8.x), used because the Play
// services app and its sign-in service are not present under Robolectric. connect() reports on the main
// looper: it succeeds, except that with Plus.API and no "com.google" account on the device it fails with
// SIGN_IN_REQUIRED and no resolution.
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.Plus;

import java.util.ArrayList;
import java.util.List;

/**
 * Fakes the Play services connection with a main-looper post instead of binding to the service.
 */
public class GoogleApiClient {
    private final Context context;
    private final List<Api<?>> apis;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;
    private boolean connecting;

    GoogleApiClient(Builder builder) {
        context = builder.context;
        apis = builder.apis;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(() -> {
            // A disconnect() before the post runs clears connecting, so the pending connect is
            // dropped without any callback.
            if (!connecting) {
                return;
            }
            connecting = false;
            if (apis.contains(Plus.API) && AccountManager.get(context).getAccountsByType("com.google").length == 0) {
                fail(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                return;
            }
            connected = true;
            for (ConnectionCallbacks c : new ArrayList<>(callbacks)) {
                c.onConnected(null);
            }
        });
    }

    private void fail(ConnectionResult result) {
        for (OnConnectionFailedListener l : new ArrayList<>(failedListeners)) {
            l.onConnectionFailed(result);
        }
    }

    public void disconnect() {
        connected = false;
        connecting = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    /**
     * Forgets the signed-in account. The reconnect would need the account chooser, which the stand-in
     * has not, so it ends in SIGN_IN_REQUIRED without a resolution; a later connect() signs in again.
     */
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        disconnect();
        handler.post(() -> fail(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED)));
        return PendingResults.immediatePendingResult(new Status(0));
    }

    public interface ConnectionCallbacks {
        int CAUSE_SERVICE_DISCONNECTED = 1;
        int CAUSE_NETWORK_LOST = 2;

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<Api<?>> apis = new ArrayList<>();
        /**
         * Scopes are kept but never passed to the client, so they change no outcome, unlike real
         * sign-in.
         */
        private final List<Scope> scopes = new ArrayList<>();
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, ConnectionCallbacks connectedListener, OnConnectionFailedListener connectionFailedListener) {
            this(context);
            addConnectionCallbacks(connectedListener);
            addOnConnectionFailedListener(connectionFailedListener);
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            scopes.add(scope);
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

        /**
         * The library refuses to build without any addApi call; this builds such a client, whose
         * connect() then succeeds.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
