// Stand-in for Google Play services' client, which the device's Google host app serves: it
// connects at once (callbacks on the main thread) and keeps the context the location API reads.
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
        private final Context m_Context;
        private final List<ConnectionCallbacks> m_Callbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
            m_Context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            m_Callbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is dropped, so onConnectionFailed never fires here, unlike Play services,
         * which calls it when connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<? extends Api.ApiOptions.NotRequiredOptions> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(m_Context, m_Callbacks);
        }
    }

    private final Context m_Context;
    private final List<ConnectionCallbacks> m_Callbacks;
    private final Handler m_Handler = new Handler(Looper.getMainLooper());
    private boolean m_Connected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        m_Context = context;
        m_Callbacks = new ArrayList<ConnectionCallbacks>(callbacks);
    }

    public Context getContext() {
        return m_Context;
    }

    public void connect() {
        m_Connected = true;
        for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(m_Callbacks)) {
            notifyConnected(callbacks);
        }
    }

    /**
     * Always returns SUCCESS at once, where Play services blocks until connected and can return a
     * failure code.
     */
    public ConnectionResult blockingConnect() {
        m_Connected = true;
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public void disconnect() {
        m_Connected = false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
        m_Callbacks.add(callbacks);
        if (m_Connected) {
            notifyConnected(callbacks);
        }
    }

    private void notifyConnected(final ConnectionCallbacks callbacks) {
        m_Handler.post(new Runnable() {
            @Override
            public void run() {
                if (m_Connected) {
                    callbacks.onConnected(null);
                }
            }
        });
    }
}
