// Stand-in for Firebase instance ids: the device's messaging token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
