/*
 * Writes one UV reading straight into the database for the selected user. It then checks that the
 * debug screen lists the reading, mails it as a one-line JSON file, and deletes it.
 */
package com.dallero.activities;

import android.content.Intent;
import android.net.Uri;

import com.dallero.DorsalorApplication;
import com.dallero.GlobalConstants;
import com.dallero.data.entity.coin.CoinReadingUVI;
import com.dallero.data.repository.CoinReadingUVIRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.UtilsSharedPreferences;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class DebugMenuItemActivityTest {
    @Test
    public void storedCoinReadingsAreListedMailedAndDeleted() throws Exception {
        Host host = Flows.startScreen();
        Flows.signUp(host, "debug-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        // The reading belongs to the selected user from preferences, which is the user the debug
        // screen lists.
        String user = new UtilsSharedPreferences(host.app).getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, "");
        CoinReadingUVIRepository readings = new CoinReadingUVIRepository(DataAccess.Database, host.app, DorsalorApplication.LockDB);
        // Only the time of day is set, so the date stays today; the milliseconds do not appear in
        // the shown 12:04:06.
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 12);
        time.set(Calendar.MINUTE, 4);
        time.set(Calendar.SECOND, 6);
        // 3.25 is the UVI and 120 the coin time, as the listing and the mailed file show.
        readings.addCoinReading(new CoinReadingUVI(3.25, 120, time.getTimeInMillis(), user));

        host.menu(host.app.getString(R.string.menu_item_debug));
        host.until(DebugMenuItemActivity.class, 5000);
        // Built with the default locale, so the expectation matches the app's text where the
        // decimal separator is a comma.
        String uvi = String.format("%.2f", 3.25);
        assertTrue(host.texts().contains("CT: 120 RT: 12:04:06 UVI: " + uvi));

        host.click("button_send");
        // The last intent sent outside wraps the send intent in EXTRA_INTENT.
        Intent mail = host.outsideIntents().get(host.outsideIntents().size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        try (InputStream file = host.app.getContentResolver().openInputStream((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM))) {
            // The file holds one JSON object for the reading, ended by a newline.
            assertEquals("{\"coinTime\":120,\"realTime\":\"12:04:06\",\"uvi\":" + uvi + "}\n", new String(file.readAllBytes(), StandardCharsets.UTF_8));
        }

        host.click("button_delete");
        // Yes confirms; the reading disappears from the screen and from the repository.
        host.dialog("Yes");
        assertFalse(host.texts().contains("CT: 120"));
        assertTrue(readings.getCoinReadings(user).isEmpty());
    }
}
