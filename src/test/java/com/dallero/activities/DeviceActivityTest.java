/*
 * Signs up with a Pro already paired and opens its device page from the user editor. It checks
 * what the page shows before and after the coin's readings arrive, and that tapping the firmware
 * line mails the coin log through the coin file provider. It also checks that forgetting the coin
 * clears it from the stored user. Readings reach the page as app broadcasts carrying the user's
 * UUID in USER_UUID.
 */
package com.dallero.activities;

import android.content.Intent;
import android.net.Uri;

import com.dallero.DorsalorApplication;
import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class DeviceActivityTest {
    /** The coin's part is its advertisement and bond at sign-up, and its readings broadcast as the coin service does. */
    @Test
    public void devicePageShowsTheCoinLocatesSendsItsLogAndForgetsIt() throws Exception {
        Host.setClock(12, 0);
        Host host = Flows.startScreen();
        String mac = "C0:FF:EE:24:00:0C";
        Flows.signUpWithPro(host, "device-" + System.nanoTime() + "@example.com", "Bo", mac);
        host.tap("layout_users", 0.5f, 0.3f);
        host.until(EditUserActivity.class, 5000);
        host.click("btn_coin_bt");
        host.until(DeviceActivity.class, 5000);
        String texts = host.texts();
        assertTrue(texts.contains("text_mac: MAC: " + mac));
        assertTrue(texts.contains("text_associated_to: Associated to: Bo"));
        // The coin is bonded but not connected in the test, so the page says reconnecting and
        // locate only shows a toast.
        assertTrue(texts.contains("text_current_state: Current state: Bonded, reconnecting"));
        host.click("button_locate");
        assertTrue(host.describe().contains("toast: Not connected to SunSense Pro unit"));

        String user = DorsalorApplication.CurrentUser.UserUuid;
        // The battery value arrives in millivolts as text: 3712 is shown as 3.7V.
        host.app.sendBroadcast(new Intent("SUNSENSE_PRO_BATTERY").putExtra("USER_UUID", user).putExtra("VALUE", "3712"));
        host.app.sendBroadcast(new Intent("SUNSENSE_PRO_VERSION").putExtra("USER_UUID", user).putExtra("VALUE", "1.3"));
        // The current-UV reading is not shown on the page, but it ends up in the mailed log.
        host.app.sendBroadcast(new Intent("SUNSENSE_PRO_CURRENT_UVI").putExtra("USER_UUID", user).putExtra("UVI", 4.5).putExtra("UVA", 12).putExtra("UVB", 3));
        host.settle(100);
        texts = host.texts();
        assertTrue(texts.contains("text_battery_level: Battery level: 3.7V"));
        assertTrue(texts.contains("text_firmware_version: Firmware version: 1.3"));

        // Tapping the firmware version line is what sends the log.
        host.click("text_firmware_version");
        List<Intent> outside = host.outsideIntents();
        Intent mail = outside.get(outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.getsunsense.coin.provider", log.getAuthority());
        try (InputStream in = host.app.getContentResolver().openInputStream(log)) {
            // The \A delimiter makes the whole stream a single token.
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("\"uvi\":4.5,\"uva\":12,\"uvb\":3}"));
        }

        host.click("button_forget");
        host.dialog("Yes");
        host.until(EditUserActivity.class, 10000);
        // Forgetting empties CoinUUID in the stored account and removes the user's coin service.
        assertEquals("", new AccountRepository(host.app).getAccount().getUser(user).CoinUUID);
        assertNull(DorsalorApplication.getServiceForUser(user));
    }
}
