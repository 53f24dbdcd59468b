/*
 * Checks that the program's ads are shown once and then recorded so they are not shown again.
 * Right after sign-up, plan-your-day must already have recorded its ad as shown. Tapping that ad
 * opens its link in the in-app browser, and the ad is gone on return. The coin screen records and
 * shows its welcome ad on the first visit. The user can close it, and on a later visit through the
 * side menu it no longer appears.
 */
package com.dallero.domain.services.ad;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.dallero.DorsalorApplication;
import com.dallero.activities.BrowserActivity;
import com.dallero.activities.CoinActivity;
import com.dallero.activities.PlanningActivity;
import com.dallero.data.repository.AdRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class AdServiceTest {
    @Test
    public void planYourDayAndCoinShowTheProgramsAdsOnce() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "ads-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        host.settle(500);
        AdRepository ads = new AdRepository(DataAccess.Database, host.app, DorsalorApplication.LockDB);
        // The planning ad must be marked shown by the time sign-up has landed on plan-your-day.
        assertTrue(ads.isAdAlreadyShown("ad-planning"));

        // The ad opens its link in the app's browser screen.
        host.click("image_ad");
        host.until(BrowserActivity.class, 5000);
        // The browser's web view must have loaded the ad's link and not some other page.
        assertEquals("https://www.who.int/", shadowOf((WebView) host.view("web_view")).getLastLoadedUrl());
        host.back();
        host.until(PlanningActivity.class, 5000);
        host.settle(500);
        assertFalse(host.shows("image_ad"));

        // Before the coin screen is first opened, the welcome ad must not be recorded yet, so the
        // record comes from that visit.
        assertFalse(ads.isAdAlreadyShown("ad-welcome"));
        ((ViewGroup) host.view("table_row_tab_bar")).getChildAt(1).performClick();
        host.until(CoinActivity.class, 5000);
        host.settle(1000);
        assertTrue(ads.isAdAlreadyShown("ad-welcome"));
        assertTrue(host.shows("image_ad"));
        // Closing the ad only hides it; the record made on opening already stops it from showing
        // again.
        host.click("image_close_button");
        host.settle(500);
        assertFalse(host.shows("image_ad"));

        // The welcome ad is shown once only.
        host.menu("Plan your day");
        host.until(PlanningActivity.class, 5000);
        host.menu("SunSense Pro");
        host.until(CoinActivity.class, 5000);
        host.settle(1000);
        assertFalse(host.shows("image_ad"));
    }
}
