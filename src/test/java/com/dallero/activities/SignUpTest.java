/*
 * Signs up a new account with its first user and checks both the result and what is kept for the
 * next launch. It checks that the user's name is on screen and that the e-mail and a non-empty
 * token are in the shared preferences. It also checks that the stored account holds the user.
 * After a relaunch the app must go straight to plan-your-day, still showing the user, without
 * signing in again.
 */
package com.dallero.activities;

import com.dallero.GlobalConstants;
import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.UtilsSharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SignUpTest {
    @Test
    public void newAccountWithItsFirstUserOpensPlanYourDayAlsoOnTheNextLaunch() {
        Host host = Flows.startScreen();
        String email = "signup-" + System.nanoTime() + "@example.com";
        Flows.signUp(host, email, "sunshine1", "Anna", 34, 3);
        assertTrue(host.texts().contains("Anna"));
        UtilsSharedPreferences prefs = new UtilsSharedPreferences(host.app);
        assertEquals(email, prefs.getString(GlobalConstants.PREF_KEY_EMAIL, ""));
        // The empty default makes a missing token fail the assertion the same way as an empty one.
        assertFalse(prefs.getString(GlobalConstants.PREF_KEY_TOKEN, "").isEmpty());
        assertEquals("Anna", new AccountRepository(host.app).getAccount().Users.get(0).Name);

        // The relaunch must find the saved login, because plan-your-day is awaited directly
        // instead of the start screen.
        host.relaunch();
        host.until(PlanningActivity.class, 30000);
        assertTrue(host.texts().contains("Anna"));
    }
}
