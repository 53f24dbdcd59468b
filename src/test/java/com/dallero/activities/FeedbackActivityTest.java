/*
 * Covers FeedbackActivity for a signed-up user and for one whose stored email has been removed. An
 * empty send keeps the screen and shows a warning, and a filled send returns to PlanningActivity
 * with a thanks message. Without the email preference, the screen shows a warning dialog whose
 * sign-up button leads to CreateAccountActivity.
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

import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class FeedbackActivityTest {
    @Test
    public void feedbackIsSentAndAUserWithoutEmailIsAskedToSignUp() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "feedback-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        host.menu(host.app.getString(R.string.menu_item_backer));
        host.until(FeedbackActivity.class, 5000);
        host.click("button_send");
        assertTrue(host.describe().contains(host.app.getString(R.string.text_feedback_warning)));
        host.type("edit_feedback", "The reminders are useful.");
        host.click("button_send");
        host.until(PlanningActivity.class, 10000);
        assertTrue(host.describe().contains(host.app.getString(R.string.text_feedback_thanks)));

        // Removing only the email preference is what makes the next visit treat the user as having
        // no email.
        new UtilsSharedPreferences(host.app).remove(GlobalConstants.PREF_KEY_EMAIL);
        host.menu(host.app.getString(R.string.menu_item_backer));
        host.until(FeedbackActivity.class, 5000);
        assertTrue(host.texts().contains(host.app.getString(R.string.text_feedback_email_warning)));
        host.dialog(host.app.getString(R.string.button_sign_up));
        host.until(CreateAccountActivity.class, 5000);
    }
}
