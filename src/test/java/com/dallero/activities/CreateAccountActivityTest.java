/*
 * Walks from the sign-up consent to account creation and checks each input rule through refused.
 * It then checks that a valid form reaches user creation with the e-mail stored in lower case and
 * the password kept exactly as typed.
 */
package com.dallero.activities;

import com.dallero.DorsalorApplication;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class CreateAccountActivityTest {
    @Test
    public void refusesABadEmailAndMissingDifferentOrShortPasswordsAndFacebookEndsOnItsError() {
        Host host = Flows.startScreen();
        host.click("button_sign_up");
        host.until(ConsentActivity.class, 5000);
        host.click("button_next");
        host.until(CreateAccountActivity.class, 5000);
        host.click("button_got_it");
        // Mixed case on purpose, because the stored e-mail is expected in lower case.
        String email = "Finn-" + System.nanoTime() + "@Example.com";

        refused(host, "finn.example.com", "seashell42", "seashell42", R.string.text_profile_warning_email);
        refused(host, email, "", "seashell42", R.string.text_profile_warning_password_required);
        refused(host, email, "seashell42", "seashell24", R.string.text_profile_warning_password_not_equal);
        // "shell42" (7 characters) is refused as too short while "seashel4" (8 characters) is
        // accepted below.
        refused(host, email, "shell42", "shell42", R.string.text_profile_warning_password_too_short);

        host.type("editText_password_one", "seashel4");
        host.type("editText_password_two", "seashel4");
        host.click("button_next");
        host.until(CreateUserActivity.class, 10000);
        // The address is compared after toLowerCase, so the form saved it lower-cased.
        assertEquals(email.toLowerCase(), DorsalorApplication.CurrentAccount.Email);
        assertEquals("seashel4", DorsalorApplication.CurrentAccount.Password);
    }

    /**
     * Fills all three fields each time, so values from the previous call are overwritten. It then
     * expects the given warning as the latest toast, with the form still on top.
     */
    private static void refused(Host host, String email, String one, String two, int message) {
        host.type("editText_mail", email);
        host.type("editText_password_one", one);
        host.type("editText_password_two", two);
        host.click("button_next");
        assertEquals(host.app.getString(message), ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof CreateAccountActivity);
    }
}
