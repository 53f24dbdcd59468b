// Stand-in for Firebase Analytics, a cloud service that can't be had here: events and screens
// are only written to the log while collection is on; the app instance id is made once per process.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics s_Instance;

    private final String m_AppInstanceId = UUID.randomUUID().toString().replace("-", "");
    private boolean m_Enabled = true;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (s_Instance == null) {
            s_Instance = new FirebaseAnalytics();
        }
        return s_Instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        m_Enabled = enabled;
        Log.i(TAG, "collection enabled: " + enabled);
    }

    public void logEvent(String name, Bundle params) {
        if (m_Enabled) {
            Log.i(TAG, "event " + name + " " + params);
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (m_Enabled) {
            Log.i(TAG, "screen " + screenName);
        }
    }

    public Task<String> getAppInstanceId() {
        return new Task<String>(m_AppInstanceId);
    }
}
