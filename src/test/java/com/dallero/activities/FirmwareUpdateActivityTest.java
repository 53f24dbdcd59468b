/*
 * Runs the firmware update flow with the coin service's part played by broadcasts that carry the
 * current user's UUID. A progress listener registered with the Nordic DFU library collects the
 * error messages for the coin's DFU address, and the test waits for the error popup. It then
 * checks that the failure notification does not replace the screen and that Remind stores today's
 * date as the postpone date. On a second attempt it checks that Abort shows a toast and returns to
 * CoinActivity.
 */
package com.dallero.activities;

import android.content.Intent;

import com.dallero.DorsalorApplication;
import com.dallero.GlobalConstants;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class FirmwareUpdateActivityTest {
    /**
     * The coin's part is its answers, broadcast as the coin service does: its firmware is older
     * than the server's, then it is ready for the upload. The DFU library then finds no coin.
     */
    @Test
    public void firmwareScreenStartsTheDfuServiceForTheCoinAndShowsItsErrorPopup() {
        // Fixing the clock at 12:00 makes the run independent of the time it starts.
        Host.setClock(12, 0);
        Host host = Flows.startScreen();
        Flows.signUpWithPro(host, "fw-" + System.nanoTime() + "@example.com", "Al", "00:FF:EE:22:00:0A");
        final List<String> failed = new ArrayList<>();
        // The listener is registered for the paired address with its last byte plus one, so only
        // errors from the DFU attempts are collected.
        DfuServiceListenerHelper.registerProgressListener(host.app, new DfuProgressListenerAdapter() {
            @Override
            public void onError(String deviceAddress, int error, int errorType, String message) {
                failed.add(message);
            }
        }, "00:FF:EE:22:00:0B");
        String user = DorsalorApplication.CurrentUser.UserUuid;

        // Each broadcast carries the current user's UUID, and the settle lets it be handled before
        // the update button is clicked.
        host.app.sendBroadcast(new Intent("SUNSENSE_PRO_UPDATE").putExtra("USER_UUID", user).putExtra("STATE", 2));
        host.settle(100);
        host.click("button_update");
        FirmwareUpdateActivity update = host.until(FirmwareUpdateActivity.class, 5000);
        host.app.sendBroadcast(new Intent("SUNSENSE_PRO_READY_TO_UPLOAD_NEW_FIRMWARE").putExtra("USER_UUID", user));
        // Polls up to 50 times, settling 200 each time, until the Remind button of the error popup
        // shows, instead of making one fixed wait.
        for (int i = 0; i < 50 && !host.shows("button_remind"); i++) {
            host.settle(200);
        }
        // Three attempts at the coin's DFU address (its address plus one), then the error popup.
        assertEquals(Arrays.asList("DFU FILE NOT FOUND", "DFU FILE NOT FOUND", "DFU FILE NOT FOUND"), failed);
        assertTrue(host.texts().contains("The firmware update could not be completed."));

        host.tapNotification("DFU process failed");
        // Tapping the failure notification must leave the same FirmwareUpdateActivity instance on
        // top.
        assertSame(update, host.top());
        host.click("button_remind");
        host.until(CoinActivity.class, 5000);
        assertEquals(Utils.getCurrentDate(), new UtilsSharedPreferences(host.app).getString(GlobalConstants.PREF_KEY_FIRMWARE_POSTPONE, ""));

        host.app.sendBroadcast(new Intent("SUNSENSE_PRO_UPDATE").putExtra("USER_UUID", user).putExtra("STATE", 2));
        host.settle(100);
        host.click("button_update");
        host.until(FirmwareUpdateActivity.class, 5000);
        host.click("button_abort");
        // The wait lets the abort toast appear before the short check for CoinActivity.
        host.settle(1100);
        assertTrue(host.describe().contains("toast: Aborted"));
        host.until(CoinActivity.class, 1000);
    }
}
