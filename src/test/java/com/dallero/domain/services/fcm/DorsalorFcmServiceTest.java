/*
 * Checks how the push-message service handles a new device token and two commands. The new token
 * must reach the server's account, which is read back with the stored token and shared secret. A
 * DOWNLOAD_DATA message must fetch UV data again after it was deleted and clear the plan-your-day
 * reload flag. A FORCE_LOG_OUT message must send the app back to the start screen. The waits allow
 * for the asynchronous work after each message.
 */
package com.dallero.domain.services.fcm;

import com.dallero.GlobalConstants;
import com.dallero.activities.StartActivity;
import com.dallero.data.net.WebAccess;
import com.dallero.data.repository.UvRepository;
import com.dallero.domain.services.uv.UvService;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.UtilsSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(AppRunner.class)
public class DorsalorFcmServiceTest {
    @Test
    public void newTokenIsRegisteredAndCommandsDownloadDataAndLogOut() throws Exception {
        Host host = Flows.startScreen();
        Flows.signUp(host, "fcm-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        UtilsSharedPreferences prefs = new UtilsSharedPreferences(host.app);

        String token = "device-" + System.nanoTime();
        host.deliverToken(token);
        host.settle(2000);
        assertEquals(token, new WebAccess(host.app).getAccount(prefs.getString(GlobalConstants.PREF_KEY_TOKEN, ""),
                prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, "")).DeviceNotificationToken);

        new UvService(host.app).deleteAllUVDataInfo();
        // The UV data must really be gone first, so finding it afterwards proves the download
        // happened.
        assertNull(new UvRepository(host.app).getUVDataInfo());
        // Setting the flag here shows that the command clears it, and that it was not already
        // false.
        prefs.putBoolean(GlobalConstants.PREF_KEY_LOAD_NEW_UV_DATA, true);
        host.deliverMessage(Collections.singletonMap("command", "DOWNLOAD_DATA"));
        host.settle(3000);
        assertNotNull(new UvRepository(host.app).getUVDataInfo());
        assertFalse(prefs.getBoolean(GlobalConstants.PREF_KEY_LOAD_NEW_UV_DATA, true)); // plan-your-day reloaded

        host.deliverMessage(Collections.singletonMap("command", "FORCE_LOG_OUT"));
        host.until(StartActivity.class, 10000);
    }
}
