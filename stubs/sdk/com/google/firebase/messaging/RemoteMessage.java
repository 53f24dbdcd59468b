// Stand-in for Firebase Cloud Messaging: a message with its data payload.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> m_Data;

    public RemoteMessage(Map<String, String> data) {
        m_Data = new HashMap<String, String>(data);
    }

    public Map<String, String> getData() {
        return m_Data;
    }
}
