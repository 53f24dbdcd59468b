/*
 * Finishes sign-up with the classic coin for an owner saved with skin type 6. It toggles the alert
 * choices, checks that Back on the disclaimer only warns, and then accepts it. Afterwards it
 * verifies what the stored account holds, and that a relaunch returns to the coin screen.
 */
package com.dallero.activities;

import com.dallero.DorsalorApplication;
import com.dallero.data.entity.account.AccountData;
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class CreateUserSettingActivityTest {
    @Test
    public void oneOwnerWithSkinTypeSixChoosesAlertsAcceptsTheDisclaimerAndGetsTheCoinScreen() {
        Host host = Flows.startScreen();
        Flows.signUpToCoinType(host, "dee-" + System.nanoTime() + "@example.com", "alpine-lake-3", "Dee", 29, 6);
        host.click("layout_sunsense_one");
        host.click("button_next");
        host.until(CreateUserSettingActivity.class, 5000);

        // After the protection and dose taps, the account's sunscreen and protection alerts are
        // off and the user's dose alert is on; the sunscreen tap then turns sunscreen on and the
        // dose alert off.
        host.click("image_on_protection");
        host.click("image_coin_dose_alert");
        assertFalse(DorsalorApplication.CurrentAccount.SunscreenAlert || DorsalorApplication.CurrentAccount.ProtectionAlert);
        assertTrue(DorsalorApplication.CurrentUser.DeviceDoseAlert);
        host.click("image_on_sunscreen");
        assertTrue(DorsalorApplication.CurrentAccount.SunscreenAlert);
        assertFalse(DorsalorApplication.CurrentUser.DeviceDoseAlert);

        host.click("button_next");
        host.until(InfoActivity.class, 5000);
        // Back on the disclaimer only shows the finish-disclaimer toast; the intro still has to be
        // accepted.
        host.back();
        assertEquals(host.app.getString(R.string.text_finish_disclaimer), ShadowToast.getTextOfLatestToast());
        Flows.acceptAndEndIntro(host);
        host.until(CoinActivity.class, 10000);

        AccountData account = new AccountRepository(host.app).getAccount();
        // DailyReminder is true even though no step here toggled it.
        assertTrue(account.SunscreenAlert && account.DailyReminder);
        assertFalse(account.ProtectionAlert);
        UserData user = account.Users.get(0);
        assertEquals(1, user.DeviceType);
        assertEquals(6, user.SkinType);
        // A delta of 0 means SkinTypeDecimal must equal exactly 6.0.
        assertEquals(6.0, user.SkinTypeDecimal, 0);

        // The longer wait covers a full restart, which goes straight to the coin screen.
        host.relaunch();
        host.until(CoinActivity.class, 30000);
    }
}
