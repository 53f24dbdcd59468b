/*
 * Drives the notification settings as a user would. A new account's daily switch is tapped and
 * saved, then the daily, sunscreen and protection switches are tapped and saved again. The
 * backend's copy of the account and the DAILY alarm are then checked, each save returning to
 * Settings first.
 */
package com.dallero.activities;

import com.dallero.GlobalConstants;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.net.WebAccess;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.UtilsSharedPreferences;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class NotificationsActivityTest {
    @Test
    public void savedAlertsReachTheBackendAndTheAlarmsFollowThem() throws Exception {
        Host host = Flows.startScreen();
        // The nanosecond suffix gives every run its own address, so a backend left running between
        // tests never sees the same sign-up twice.
        Flows.signUp(host, "notif-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        host.menu(host.app.getString(R.string.menu_item_settings));
        host.until(SettingsActivity.class, 5000);
        host.click("button_edit_notifications");
        host.until(NotificationsActivity.class, 5000);
        host.click("image_on_daily");
        host.click("button_save");
        host.until(SettingsActivity.class, 10000);
        // Each tap flips a switch, so after this first save the daily reminder is off and its
        // alarm is gone.
        assertNull(host.alarm("DAILY"));

        host.click("button_edit_notifications");
        host.until(NotificationsActivity.class, 5000);
        host.click("image_on_daily");
        host.click("image_on_sunscreen");
        host.click("image_on_protection");
        host.click("button_save");
        host.until(SettingsActivity.class, 10000);

        assertTrue(host.describe().contains(host.app.getString(R.string.text_settings_saved)));
        UtilsSharedPreferences prefs = new UtilsSharedPreferences(host.app);
        // Reads the account from the backend with the session the app stored, so the asserts check
        // what the save sent rather than what the screen shows.
        AccountData server = new WebAccess(host.app).getAccount(prefs.getString(GlobalConstants.PREF_KEY_TOKEN, ""),
                prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, ""));
        assertFalse(server.SunscreenAlert || server.ProtectionAlert);
        assertTrue(server.DailyReminder);
        assertNotNull(host.alarm("DAILY"));
    }
}
