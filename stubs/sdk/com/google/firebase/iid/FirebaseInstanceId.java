// Stand-in for Firebase instance ids, a cloud service that can't be had here: the token is made
// once on the device (per process) and kept.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId s_Instance;

    private final String m_Token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (s_Instance == null) {
            s_Instance = new FirebaseInstanceId();
        }
        return s_Instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            @Override
            public String getToken() {
                return m_Token;
            }
        });
    }
}
