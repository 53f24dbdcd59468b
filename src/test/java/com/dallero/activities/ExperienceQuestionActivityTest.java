/*
 * Checks where each answer on ExperienceQuestionActivity leads when it is opened from CoinActivity
 * for the second user. Answer 2 only shows a toast and stays on the screen, while answer 1 and
 * Cancel return to the coin screen. Answer 3 opens EditSensitivityActivity, and its save changes
 * the sensitivity of the second user alone.
 */
package com.dallero.activities;

import com.dallero.data.repository.AccountRepository;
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
public class ExperienceQuestionActivityTest {
    @Test
    public void answersAndCancelGoWhereTheCodeSendsThem() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "experience-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        Flows.addUser(host, "Ben", 10, 2, true);
        // Swiping the profiles is expected to select Ben, the second user. That is why the
        // sensitivity check reads the user at index 1.
        host.swipe("layout_profiles", true);
        host.menu(host.app.getString(R.string.menu_item_sunsense_one));
        host.until(CoinActivity.class, 5000);

        host.click("image_experience");
        host.until(ExperienceQuestionActivity.class, 5000);
        host.click("btn_experience_answer2");
        assertEquals("Comming soon", ShadowToast.getTextOfLatestToast());
        assertTrue(host.top() instanceof ExperienceQuestionActivity);
        host.click("btn_experience_answer1");
        host.until(CoinActivity.class, 5000);
        host.click("image_experience");
        host.until(ExperienceQuestionActivity.class, 5000);
        host.click("btn_cancel");
        host.until(CoinActivity.class, 5000);

        host.click("image_experience");
        host.until(ExperienceQuestionActivity.class, 5000);
        host.click("btn_experience_answer3");
        host.until(EditSensitivityActivity.class, 5000);
        // Dragging the slider from mid-height to the bottom is expected to store -4 for Ben, while
        // the first user keeps 0.
        host.drag("slider", 0.5f, 0.5f, 0.5f, 1f);
        host.click("button_save");
        host.until(CoinActivity.class, 10000);
        assertEquals(-4, new AccountRepository(host.app).getAccount().Users.get(1).Sensitivity);
        assertEquals(0, new AccountRepository(host.app).getAccount().Users.get(0).Sensitivity);
    }
}
