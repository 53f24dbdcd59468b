/*
 * Changes the tan level and sensitivity of the first user from plan-your-day, then the tan of the
 * second user from the coin screen. After each change it checks that the stored account already
 * holds the new value, before any further save.
 */
package com.dallero.activities;

import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class EditTanActivityTest {
    @Test
    public void tanAndSensitivityFromPlanYourDayAndTheCoinScreenAreSavedStraightAway() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "edittan-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        // Ben becomes the second entry in Users; the first user stays selected until the swipe
        // below.
        Flows.addUser(host, "Ben", 10, 2, true);
        AccountRepository accounts = new AccountRepository(host.app);

        host.click("image_tan");
        host.until(EditTanActivity.class, 5000);
        host.click("skintype_slighttan");
        host.click("btn_ok");
        host.until(PlanningActivity.class, 10000);
        // A slight tan is stored as 1; a tanned skin is stored as 2 further down.
        assertEquals(1, accounts.getAccount().Users.get(0).TanLevel);
        assertTrue(host.texts().contains(host.app.getString(R.string.text_slight_tan)));
        host.click("image_experience");
        host.until(EditSensitivityActivity.class, 5000);
        // Dragging from the slider's middle to its top is stored as sensitivity 4.
        host.drag("slider", 0.5f, 0.5f, 0.5f, 0f);
        host.click("button_save");
        host.until(PlanningActivity.class, 10000);
        assertEquals(4, accounts.getAccount().Users.get(0).Sensitivity);

        // Swipes to the second profile; the menu then opens the coin screen for that user.
        host.swipe("layout_profiles", true);
        host.menu(host.app.getString(R.string.menu_item_sunsense_one));
        host.until(CoinActivity.class, 5000);
        host.click("image_tan");
        host.until(EditTanActivity.class, 5000);
        host.click("skintype_tanned");
        host.click("btn_ok");
        host.until(CoinActivity.class, 10000);
        assertEquals(2, accounts.getAccount().Users.get(1).TanLevel);
        // Only the selected user's tan changes; the first user keeps 1.
        assertEquals(1, accounts.getAccount().Users.get(0).TanLevel);
    }
}
