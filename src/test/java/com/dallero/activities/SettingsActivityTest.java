/*
 * Two runs through SettingsActivity. The first changes the password, with a mismatch rejected by a
 * toast, requests the user's data, signs out, signs back in with the new password through
 * ConsentActivity, and deletes the account. The second deletes the account on the backend from
 * outside the app, so the app's own delete meets a session the server no longer knows.
 */
package com.dallero.activities;

import com.dallero.GlobalConstants;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.UtilsSharedPreferences;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SettingsActivityTest {
    @Test
    public void changePasswordGetMyDataSignOutSignInAgainAndDeleteAccount() throws Exception {
        Host host = Flows.startScreen();
        String email = "settings-" + System.nanoTime() + "@example.com";
        Flows.signUp(host, email, "sunshine1", "Anna", 34, 3);
        host.menu("Settings");
        host.click("button_change_password");
        host.until(ChangePasswordActivity.class, 5000);
        host.type("editText_password_one", "moonlight7");
        host.type("editText_password_two", "moonlight8");
        host.click("button_save");
        assertEquals(host.app.getString(R.string.text_profile_warning_password_not_equal), ShadowToast.getTextOfLatestToast());
        host.type("editText_password_two", "moonlight7");
        host.click("button_save");
        host.until(SettingsActivity.class, 10000);
        assertEquals(host.app.getString(R.string.text_change_password_pwd_changed), ShadowToast.getTextOfLatestToast());

        host.click("button_get_my_data");
        host.dialog(host.app.getString(R.string.button_ok));
        host.settle(2000);
        assertEquals(host.app.getString(R.string.text_popup_get_my_data_confirm), ShadowToast.getTextOfLatestToast());

        host.click("button_sign_up_or_out");
        host.dialog(host.app.getString(R.string.button_yes));
        host.until(StartActivity.class, 5000);
        // Back on StartActivity must keep the start screen rather than reopen the signed-out
        // session.
        host.back();
        host.until(StartActivity.class, 5000);
        Flows.signIn(host, email, "moonlight7");
        host.until(ConsentActivity.class, 20000);
        host.click("button_next");
        host.until(CoinActivity.class, 10000);

        host.menu("Settings");
        host.click("button_delete_account");
        host.dialog(host.app.getString(R.string.button_ok));
        host.until(StartActivity.class, 10000);
    }

    /** A 401 sets the flag: the failure reaches Settings, the next screen to resume closes them all, the next start signs out. */
    @Test
    public void aSessionTheBackendNoLongerKnowsForcesTheLogOut() throws Exception {
        Host host = Flows.startScreen();
        String email = "settings-401-" + System.nanoTime() + "@example.com";
        Flows.signUp(host, email, "sunshine1", "Ben", 45, 5);
        host.menu("Settings");
        // The account is removed behind the app's back while Settings is open, so the next backend
        // call uses a session the server no longer has.
        Flows.deleteAccountElsewhere(host, email, "sunshine1");
        host.click("button_delete_account");
        host.dialog(host.app.getString(R.string.button_ok));
        host.settle(2000);
        // The failed delete leaves Settings on top and shows the signed-out toast instead of
        // finishing the screen.
        assertTrue(host.top() instanceof SettingsActivity);
        assertEquals("You have been signed out. Please sign in again.", ShadowToast.getTextOfLatestToast());

        host.click("button_edit_users");
        // Opening Edit users resumes a screen while the flag is set, after which no activity
        // remains on top.
        assertNull(host.top());
        host.relaunch();
        host.until(StartActivity.class, 30000);
        // An empty stored token after the relaunch shows that the session was cleared.
        assertEquals("", new UtilsSharedPreferences(host.app).getString(GlobalConstants.PREF_KEY_TOKEN, ""));
    }
}
