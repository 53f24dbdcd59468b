/*
 * Checks that an existing account can still sign in after several failed or side paths on the
 * sign-in screen. The test first creates and signs out an account. It then tries to sign up again
 * with the same address, which is refused. On the sign-in screen it tries a wrong password, the
 * Facebook button, and "forgot password" both without and with an e-mail. Only after all of these
 * does it sign in with the right password and reach plan-your-day. Each step waits on the screen
 * or toast it expects, so a changed message text or screen order breaks the test at that point.
 */
package com.dallero.activities;

import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.Utils;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SignInActivityTest {
    @Test
    public void anExistingAccountSignsInAfterAWrongPasswordAndAForgottenOne() {
        Host host = Flows.startScreen();
        // The nanosecond clock makes the address differ on every run, so the first sign-up is
        // never refused as a duplicate.
        String email = "signin-" + System.nanoTime() + "@example.com";
        Flows.signUp(host, email, "harbour-77", "Cy", 41, 2);
        Flows.signOut(host);

        // signing up again with that e-mail is refused; the user goes back and signs in
        host.click("button_sign_up");
        host.until(ConsentActivity.class, 5000);
        host.click("button_next");
        host.until(CreateAccountActivity.class, 5000);
        host.type("editText_mail", email);
        host.type("editText_password_one", "harbour-77");
        host.type("editText_password_two", "harbour-77");
        host.click("button_next");
        host.untilToast(host.app.getString(R.string.text_create_account_warning), 10000);
        // The first back leaves the account form for the consent screen, and the second leaves the
        // consent screen for the start screen.
        host.back();
        host.back();
        host.until(StartActivity.class, 5000);

        // The password differs from the real one only in its last digit, so the refusal can only
        // come from the password check.
        Flows.signIn(host, email, "harbour-78");
        host.untilToast("Wrong e-mail or password.", 10000);
        // A refused sign-in must leave the user on the sign-in screen and signed out.
        assertTrue(host.top() instanceof SignInActivity);
        assertFalse(Utils.isSignedIn(host.app));
        host.click("button_facebook");
        // No wait is needed here: the latest toast is read straight after the click, so this error
        // must be shown synchronously.
        assertEquals(host.app.getString(R.string.text_error_facebook), ShadowToast.getTextOfLatestToast());
        // An empty address must be refused before any reset request is made.
        host.type("edit_email", "");
        host.click("text_forgot_your_password");
        assertEquals(host.app.getString(R.string.text_signin_error_email), ShadowToast.getTextOfLatestToast());
        host.type("edit_email", email);
        host.click("text_forgot_your_password");
        // With an address filled in, a confirmation dialog comes first, and the check-your-mail
        // toast appears only after its yes button is pressed.
        host.dialog(host.app.getString(R.string.button_yes));
        host.untilToast(host.app.getString(R.string.text_signin_check), 10000);

        host.type("edit_password", "harbour-77");
        host.click("button_sign_in");
        host.until(PlanningActivity.class, 30000);
        assertTrue(Utils.isSignedIn(host.app));
        // The account's first user, created at sign-up as "Cy", must come back with the signed-in
        // account.
        assertEquals("Cy", new AccountRepository(host.app).getAccount().Users.get(0).Name);
    }
}
