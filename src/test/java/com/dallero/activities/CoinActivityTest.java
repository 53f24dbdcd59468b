/*
 * Drives the coin screen through its own UI after a fresh sign-up with one user. It checks what
 * the screen shows, what the user's choices change, and when it raises the app-update popup and
 * the store popup. Each check looks for "view-id: text" pairs in host.texts(). Links that leave
 * the app are read from the last intent that Host recorded as sent outside.
 */
package com.dallero.activities;

import android.content.Intent;

import com.dallero.GlobalConstants;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.Utils;
import com.dallero.utils.UtilsSharedPreferences;
import com.dallero.view.SunSenseWatch;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class CoinActivityTest {
    /**
     * Returns the data string of the most recent intent sent outside the app; with none recorded,
     * get(size - 1) becomes get(-1) and throws.
     */
    private static String lastOutside(Host host) {
        List<Intent> outside = host.outsideIntents();
        return outside.get(outside.size() - 1).getDataString();
    }

    @Test
    public void coinScreenShowsTheWatchWithTheUsersChoicesAndGatesTheUpdateAndStorePopups() {
        // Pins the clock before anything starts, so the screen's state does not depend on the real
        // time of day.
        Host.setClock(12, 0);
        Host host = Flows.startScreen();
        // nanoTime makes the address unique per run, so a repeated run does not hit an account
        // that already exists.
        Flows.signUpWithOne(host, "coin-" + System.nanoTime() + "@example.com", "Di", 3, false);
        String texts = host.texts();
        for (String shown : new String[] {"text_name: Di", "text_bubble: Cloudy", "text_bubble: Land", "text_bubble: Unexposed",
                "button_spf: NO"}) {
            assertTrue(shown, texts.contains(shown));
        }
        SunSenseWatch watch = (SunSenseWatch) host.view("watch");
        host.click("image_add");
        // After one tap on image_add the watch holds exactly two intervals.
        assertEquals(2, watch.getIntervals().size());

        host.click("image_at");
        host.click("text_at_beach");
        host.click("button_ok");
        host.click("image_uv");
        host.click("text_clear_sky");
        host.click("button_ok");
        host.click("button_spf");
        // Row 5 of the SPF grid is the one shown afterwards as "30" on button_spf.
        host.row("grid_spf", 5);
        host.click("button_ok");
        texts = host.texts();
        for (String shown : new String[] {"text_bubble: Clear sky", "text_bubble: Beach", "button_spf: 30"}) {
            assertTrue(shown, texts.contains(shown));
        }

        // The server's settings name a newer app: the update popup, until reminded later today.
        new UtilsSharedPreferences(host.app).putInt(GlobalConstants.PREF_KEY_APP_VERSION_ANDROID, 241);
        // The popup appears only after this round trip through the UV dialog, not as soon as the
        // preference is written.
        host.click("image_uv");
        host.click("button_ok");
        assertTrue(host.shows("popup_app_version"));
        host.click("button_update");
        assertEquals("https://play.google.com/store/apps/details?id=com.example.app", lastOutside(host));
        host.click("button_remind");
        assertFalse(host.shows("popup_app_version"));
        // The postpone key holds today's date in the format Utils.getCurrentDate uses.
        assertEquals(Utils.getCurrentDate(), new UtilsSharedPreferences(host.app).getString(GlobalConstants.PREF_KEY_APP_VERSION_POSTPONE, ""));

        // Without a device, the store popup.
        assertFalse(host.shows("popup_store"));
        // A tap in the upper part of the users layout opens the user editor.
        host.tap("layout_users", 0.5f, 0.3f);
        host.until(EditUserActivity.class, 5000);
        host.click("button_none");
        host.click("button_save");
        // button_none clears the user's device; saving returns to the coin screen, which then
        // shows the store popup.
        host.until(CoinActivity.class, 10000);
        assertTrue(host.shows("popup_store"));
        host.click("button_shop");
        assertEquals("http://shop.example/products/", lastOutside(host));
        // From the store popup, button_setup leads back to the user editor.
        host.click("button_setup");
        host.until(EditUserActivity.class, 5000);
    }
}
