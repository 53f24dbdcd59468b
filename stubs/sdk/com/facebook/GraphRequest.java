// Stand-in for the Facebook SDK: Facebook's Graph API can't be reached here, so a request
// completes with no object, as an unreachable Graph API does.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final GraphJSONObjectCallback m_Callback;

    private GraphRequest(GraphJSONObjectCallback callback) {
        m_Callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(callback);
    }

    public void setParameters(Bundle parameters) {
    }

    public GraphResponse executeAndWait() {
        GraphResponse response = new GraphResponse();
        if (m_Callback != null) {
            m_Callback.onCompleted(null, response);
        }
        return response;
    }
}
