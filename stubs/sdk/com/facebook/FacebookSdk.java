// Stand-in for the Facebook SDK: Facebook sign-in is not available here.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
    }
}
