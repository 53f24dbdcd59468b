/*
 * Handles Firebase Cloud Messaging callbacks: incoming messages are dispatched by their "command"
 * data field, and token refreshes are stored and trigger a re-registration. Both paths hand the
 * real work to DorsalorService through intents, or to a broadcast receiver for the log-out
 * command.
 */
package com.dallero.domain.services.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dallero.GlobalConstants;
import com.dallero.domain.services.common.DorsalorService;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

public class DorsalorFcmService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        Utils.log("GOT MESSAGE");
        // A message without a "command" entry gives null and only has its arrival time recorded.
        final String command = remoteMessage.getData().get("command");
        Utils.log("Command: " + command);
        // The arrival time is stored before the command is checked, so it is updated for every
        // message, including unknown commands.
        new UtilsSharedPreferences(getBaseContext()).putString(GlobalConstants.PREF_KEY_LAST_NOTIFICATION, Utils.getCurrentDateTime());
        if (command != null) {
            if (command.equals("DOWNLOAD_DATA")) {
                Intent intent = new Intent(getBaseContext(), DorsalorService.class);
                intent.addCategory("DOWNLOAD_UV_DATA");
                intent.putExtra("FORCE_DOWNLOAD", true);
                // DOWNLOAD_DATA makes DorsalorService download UV data even if it would otherwise
                // skip the download.
                startService(intent);
            } else if (command.equals("FORCE_LOG_OUT")) {
                Utils.log("Send broadcast 1");
                Intent sendIntent = new Intent("FORCE_LOG_OUT");
                // The broadcast carries only the action "FORCE_LOG_OUT" and no extras; whatever
                // listens for that action does the log-out.
                sendBroadcast(sendIntent);
                Utils.log("Send broadcast 2");
            }
        }
    }


    @Override
    public void onNewToken(String token) {
        Utils.log("GOT NEW TOKEN " + token);
        UtilsSharedPreferences preferences = new UtilsSharedPreferences(getBaseContext());
        preferences.putString(GlobalConstants.PREF_KEY_NOTIFICATION_TOKEN, token);
        // The new token is always stored, but DorsalorService is asked to register only when a
        // non-empty value is saved under PREF_KEY_TOKEN.
        if (!preferences.getString(GlobalConstants.PREF_KEY_TOKEN, "").equals("")) {
            Intent intent = new Intent(getBaseContext(), DorsalorService.class);
            intent.addCategory("REGISTER");
            startService(intent);
        }
    }
}
