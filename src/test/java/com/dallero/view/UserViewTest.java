/*
 * Signs up an account for Anna and adds a second user, Ben. It then checks that swiping the
 * profiles layout stores the selected user's UUID in shared preferences, and that the shown name
 * and skin type interval follow it. This is checked on the first screen and again after opening
 * the coin screen from the menu.
 */
package com.dallero.view;

import com.dallero.GlobalConstants;
import com.dallero.activities.CoinActivity;
import com.dallero.data.entity.account.AccountData;
import com.dallero.data.repository.AccountRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.UtilsSharedPreferences;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class UserViewTest {
    @Test
    public void swipingStoresTheNextUserAndShowsTheirDataOnPlanYourDayAndTheCoinScreen() {
        Host host = Flows.startScreen();
        // The nanoTime suffix gives a different email address on each run.
        Flows.signUp(host, "userview-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        Flows.addUser(host, "Ben", 10, 2, true);
        // Read once before any swipe; the asserts expect index 0 to be Anna and index 1 to be Ben.
        AccountData account = new AccountRepository(host.app).getAccount();
        UtilsSharedPreferences prefs = new UtilsSharedPreferences(host.app);

        host.swipe("layout_profiles", true);
        assertEquals(account.Users.get(1).UserUuid, prefs.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, ""));
        assertTrue(host.texts().contains("text_name: Ben\n  text_skin_type_interval: 2"));

        host.menu(host.app.getString(R.string.menu_item_sunsense_one));
        host.until(CoinActivity.class, 5000);
        assertTrue(host.texts().contains("text_name: Ben"));
        // Swiping the other way returns to the first user.
        host.swipe("layout_profiles", false);
        assertEquals(account.Users.get(0).UserUuid, prefs.getString(GlobalConstants.PREF_KEY_SELECTED_USER_UUID, ""));
        assertTrue(host.texts().contains("text_name: Anna\n  text_skin_type_interval: 3"));
    }
}
