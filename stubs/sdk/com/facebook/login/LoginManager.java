// Stand-in for the Facebook SDK: Facebook sign-in is not available here, so every login ends in
// the registered callback's onError on the main thread; no account or e-mail is made up.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {
    private static LoginManager s_Instance;

    private FacebookCallback<LoginResult> m_Callback;

    public static synchronized LoginManager getInstance() {
        if (s_Instance == null) {
            s_Instance = new LoginManager();
        }
        return s_Instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        m_Callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> callback = m_Callback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new FacebookException("Facebook sign-in is not available"));
            }
        });
    }

    public void logOut() {
    }
}
