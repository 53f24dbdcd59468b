/*
 * Checks the consent screen from each place that opens it. The first test changes consent in
 * Settings, then reads it back from local preferences and from the backend account through
 * WebAccess. The second shows that clearing store-my-data only warns during sign-up, but when
 * confirmed from Settings it deletes the account, so logging in again fails. The third checks
 * where Back and Next lead for each opener. Choices are toggled by tapping their layouts, and
 * dialogs are answered by the text of the button to press.
 */
package com.dallero.activities;

import android.view.View;
import android.view.ViewGroup;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(AppRunner.class)
public class ConsentActivityTest {
    @Test
    public void consentChosenInSettingsIsStoredAndSentToTheBackend() throws Exception {
        Host host = Flows.startScreen();
        Flows.signUp(host, "consent-" + System.nanoTime() + "@example.com", "sunshine1", "Cleo", 41, 2);
        host.menu("Settings");
        host.click("button_change_consent");
        host.until(ConsentActivity.class, 5000);
        // Tapping a layout toggles its consent: GA and DS go off and FA stays as it was.
        host.click("layout_ga");
        host.click("layout_ds");
        host.click("button_next");
        host.until(SettingsActivity.class, 5000);
        // Gives the consent upload time to reach the backend before the account is fetched.
        host.settle(2000);

        UtilsSharedPreferences prefs = new UtilsSharedPreferences(host.app);
        // Each default is the opposite of the expected value, so a missing key fails the check
        // instead of passing.
        assertFalse(prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_GA, true));
        assertTrue(prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_FA, false));
        assertFalse(prefs.getBoolean(GlobalConstants.PREF_KEY_CONSENT_DS, true));
        // The token and shared secret saved at sign-up authenticate this direct read from the
        // backend.
        AccountData account = new WebAccess(host.app).getAccount(prefs.getString(GlobalConstants.PREF_KEY_TOKEN, ""),
                prefs.getString(GlobalConstants.PREF_KEY_SHARED_SECRET, ""));
        assertFalse(account.Consent.GA);
        assertTrue(account.Consent.FA);
        assertFalse(account.Consent.DS);
    }

    @Test
    public void clearingStoreMyDataWarnsAtSignUpAndDeletesTheAccountFromSettings() throws Exception {
        Host host = Flows.startScreen();
        String ok = host.app.getString(R.string.button_ok);
        host.click("button_sign_up");
        host.until(ConsentActivity.class, 5000);
        host.click("layout_ss");
        // Clearing store-my-data warns at once, and Next warns again; during sign-up neither
        // warning moves on, so the consent screen stays on top.
        host.dialog(ok);
        host.click("button_next");
        host.dialog(ok);
        assertTrue(host.top() instanceof ConsentActivity);
        // Back from the sign-up consent returns to the start screen.
        host.back();
        host.until(StartActivity.class, 5000);

        String email = "consent-ss-" + System.nanoTime() + "@example.com";
        Flows.signUp(host, email, "sunshine1", "Dora", 30, 4);
        host.menu("Settings");
        host.click("button_change_consent");
        host.until(ConsentActivity.class, 5000);
        host.click("layout_ss");
        host.dialog(ok);
        host.click("button_next");
        // Cancel on the deletion warning keeps both the account and the screen; Next again with OK
        // deletes the account and returns to the start screen.
        host.dialog(host.app.getString(R.string.button_cancel));
        assertTrue(host.top() instanceof ConsentActivity);
        host.click("button_next");
        host.dialog(ok);
        host.until(StartActivity.class, 10000);

        // The token is cleared locally, and a login with the old credentials must be refused by
        // the backend.
        assertEquals("", new UtilsSharedPreferences(host.app).getString(GlobalConstants.PREF_KEY_TOKEN, ""));
        try {
            new WebAccess(host.app).logon(email, "sunshine1", Integer.parseInt(host.app.getString(R.string.app_id)));
            fail("the account is still on the backend");
        } catch (Exception expected) {
            // Checking the exact message means any other kind of failure also fails the test.
            assertEquals("Wrong e-mail or password.", expected.getMessage());
        }
    }

    /** Start: back to the start screen; none (Settings): back to Settings; Planning and Coin: their screens, Coin without back. */
    @Test
    public void eachOpenerGetsItsScreenBackByFrom() throws Exception {
        Host host = Flows.startScreen();
        host.click("button_sign_up");
        host.until(ConsentActivity.class, 5000);
        host.back();
        host.until(StartActivity.class, 5000);

        String email = "consent-from-" + System.nanoTime() + "@example.com";
        Flows.signUp(host, email, "sunshine1", "Emil", 25, 3);
        host.menu("Settings");
        host.click("button_change_consent");
        host.until(ConsentActivity.class, 5000);
        host.click("layout_ds");
        // Back after a change asks first; Cancel keeps the screen, then Next saves and returns to
        // Settings.
        host.back();
        host.dialog(host.app.getString(R.string.button_cancel));
        host.click("button_next");
        host.until(SettingsActivity.class, 5000);
        host.back();
        host.until(PlanningActivity.class, 5000);

        // the weather tab without data-sharing consent
        ((ViewGroup) host.view("table_row_tab_bar")).getChildAt(2).performClick();
        // OK on this prompt opens the consent screen, and Back from it returns to planning.
        host.dialog(host.app.getString(R.string.button_ok));
        host.until(ConsentActivity.class, 5000);
        host.back();
        host.until(PlanningActivity.class, 5000);

        // signed in again, the first-run gate from plan-your-day
        host.menu("Settings");
        // This button signs out once the dialog is answered Yes.
        host.click("button_sign_up_or_out");
        host.dialog(host.app.getString(R.string.button_yes));
        host.until(StartActivity.class, 5000);
        Flows.signIn(host, email, "sunshine1");
        // After signing in, consent is asked before anything else; its menu icon is hidden and
        // Back leaves it on top, so only Next goes on, to the coin screen.
        ConsentActivity gate = host.until(ConsentActivity.class, 20000);
        assertEquals(View.INVISIBLE, gate.findViewById(R.id.image_menu).getVisibility());
        host.back();
        assertTrue(host.top() == gate);
        host.click("button_next");
        host.until(CoinActivity.class, 10000);
    }
}
