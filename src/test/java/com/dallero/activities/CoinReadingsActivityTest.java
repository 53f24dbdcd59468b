/*
 * Opens the coin readings screen by hand and checks how its two taps combine with the stored skin
 * type. It also checks that leaving the app and returning leaves exactly one broadcast receiver
 * registered for the screen.
 */
package com.dallero.activities;

import android.content.Intent;

import com.dallero.DorsalorApplication;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class CoinReadingsActivityTest {
    /** Nothing in the app opens this screen, so the test opens it for a user with no device. */
    @Test
    public void theAnswerAndTanLevelGiveTheSkinTypeFromTheStoredOneHoweverOftenTapped() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "readings-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        host.top().startActivity(new Intent(host.app, CoinReadingsActivity.class));
        host.until(CoinReadingsActivity.class, 5000);
        // Read after sign-up, so the expected texts below are computed from it rather than
        // hard-coded.
        int stored = DorsalorApplication.CurrentUser.SkinType;

        // Picking only a tan level leaves the shown skin type equal to the stored one.
        host.click("skintype_tanned");
        assertTrue(host.texts().contains("skin_type: " + stored));
        host.click("skintype_slighttan");
        host.click("button2");
        // Expected as (stored + 1 + 2) mod 6; for example, stored 3 gives 6 % 6 = 0.
        String derived = "skin_type: " + (stored + 1 + 2) % 6;
        assertTrue(host.texts().contains(derived));
        // Repeating the tap and the answer keeps the same value, so the offsets are not added a
        // second time.
        host.click("skintype_slighttan");
        assertTrue(host.texts().contains(derived));
        host.click("button2");
        assertTrue(host.texts().contains(derived));

        // Away and back: the screen listens for the server's answer once.
        host.pressHome();
        host.returnToApp();
        // Counts registered receivers whose class is CoinReadingsActivity or nested in it, matched
        // by class-name prefix.
        assertEquals(1, shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getName().startsWith(CoinReadingsActivity.class.getName())).count());
    }
}
