package com.dallero.domain.services.ad;

import com.dallero.activities.CoinActivity;
import com.dallero.activities.PlanningActivity;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class AdServiceTest {
    @Test
    public void theWelcomeAdShowsOnceOnTheCoinScreen() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "ad-" + System.nanoTime() + "@example.com", "sunshine1", "Fay", 38, 2);
        host.settle(1000);
        assertFalse(host.shows("image_close_button"));

        host.menu("SunSense Pro");
        host.until(CoinActivity.class, 5000);
        host.settle(1000);
        assertTrue(host.shows("image_ad"));
        host.click("image_close_button");
        host.settle(500);
        assertFalse(host.shows("image_ad"));

        host.menu("Plan your day");
        host.until(PlanningActivity.class, 5000);
        host.menu("SunSense Pro");
        host.until(CoinActivity.class, 5000);
        host.settle(1000);
        assertFalse(host.shows("image_ad"));
    }
}
