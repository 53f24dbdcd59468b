/*
 * Walks the advanced skin type test from the profile: three picture screens, then five
 * FitzpatrickQuestionActivity questions, ending back in EditUserActivity showing skin type 3.
 * After the save, the stored user must have a SkinTypeDecimal near 3.1905 and a SkinType of 3.
 */
package com.dallero.activities;

import com.dallero.data.entity.account.UserData;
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
public class FitzpatrickQuestionActivityTest {
    @Test
    public void theAdvancedTestGivesTheSkinTypeSavedWithTheUser() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "fitzpatrick-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 1);
        host.tap("layout_profiles", 0.5f, 0.3f);
        host.until(EditUserActivity.class, 5000);
        host.click("edit_skintype");
        host.until(CreateUserSkintypeActivity.class, 5000);
        host.click("btn_advanced_skin_type_test");
        host.until(Fitzpatrick1Activity.class, 5000);
        host.click("button_next");
        // Pressing Next with no eye colour picked shows this toast and stays on the first screen.
        assertEquals(host.app.getString(R.string.text_select_eye_color), ShadowToast.getTextOfLatestToast());
        host.click("image_skintype_three");
        host.click("button_next");
        host.until(Fitzpatrick2Activity.class, 5000);
        host.click("image_hairtype_four");
        host.click("button_next");
        host.until(Fitzpatrick3Activity.class, 5000);
        host.click("image_skintype_three");
        host.click("button_next");
        String[] answers = {"answer_3", "answer_2", "answer_4", "answer_3", "answer_2"};
        for (int i = 0; i < answers.length; i++) {
            host.until(FitzpatrickQuestionActivity.class, 5000);
            // On the third question the test goes back one step and forward again before
            // answering. The expected result shows that the earlier answers are kept across that
            // round trip.
            if (i == 2) {
                host.back();
                host.click("button_next");
            }
            host.click(answers[i]);
            host.click("button_next");
        }
        host.until(EditUserActivity.class, 5000);
        assertTrue(host.texts().contains("Skin type: 3"));
        host.click("button_save");
        host.until(PlanningActivity.class, 10000);

        UserData anna = new AccountRepository(host.app).getAccount().Users.get(0);
        // The decimal is compared within 0.01 of 3.1905, and the whole-number SkinType must still
        // be 3.
        assertEquals(3.1905, anna.SkinTypeDecimal, 0.01);
        assertEquals(3, anna.SkinType);
    }
}
