/*
 * Checks InfoActivity by reading the HTML last loaded into its WebView: the privacy policy from
 * the start screen and from the menu, and the disclaimer from the menu. The privacy page has an OK
 * button that returns to whichever screen opened it. The disclaimer has no OK button and is left
 * with Back.
 */
package com.dallero.activities;

import android.webkit.WebView;

import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class InfoActivityTest {
    @Test
    public void privacyPolicyFromStartAndMenuAndDisclaimerFromMenu() {
        Host host = Flows.startScreen();
        host.click("text_show_privacy_policy");
        host.until(InfoActivity.class, 5000);
        String page = page(host);
        assertTrue(page.contains("This page explains what data the app stores"));
        // The loaded HTML carries this colour, so the page's styling is part of what is checked.
        assertTrue(page.contains("color: #F28C28;"));
        host.click("button_ok");
        host.until(StartActivity.class, 5000);

        Flows.signUp(host, "info-" + System.nanoTime() + "@example.com", "sunshine1", "Dan", 52, 4);
        host.menu("Privacy policy");
        host.until(InfoActivity.class, 5000);
        assertTrue(page(host).contains("This page explains what data the app stores"));
        host.click("button_ok");
        host.until(PlanningActivity.class, 5000);

        host.menu("Disclaimer");
        host.until(InfoActivity.class, 5000);
        assertTrue(page(host).contains("does not replace medical advice"));
        assertFalse(host.shows("button_ok"));
        host.back();
        host.until(PlanningActivity.class, 5000);
    }

    /**
     * Reads the data of the last loadDataWithBaseURL call through the Robolectric WebView shadow,
     * so a page loaded any other way would not show here.
     */
    private static String page(Host host) {
        return shadowOf((WebView) host.view("text_information")).getLastLoadDataWithBaseURL().data;
    }
}
