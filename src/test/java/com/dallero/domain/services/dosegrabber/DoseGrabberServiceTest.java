/*
 * Plays a dose alarm for a user with a paired coin and feeds it three Bluetooth adverts. Only the
 * advert from the registered address with an unchanged payload may count. The coin's reading of
 * 350 hundredths is 3.50 SED, which is 3.50 / 4.48 ≈ 78% of the limit. That passes 75% but not
 * 95%, so the 75% alert must appear. The alert starts the ring service, and pressing OK returns to
 * the coin screen and stops that service.
 */
package com.dallero.domain.services.dosegrabber;

import android.widget.TextView;

import com.dallero.activities.CoinActivity;
import com.dallero.activities.DoseAlertActivity;
import com.dallero.domain.services.alarm.DorsalorRingService;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class DoseGrabberServiceTest {
    @Test
    public void doseAlarmScansTheCoinsAdvertAndRingsAt75PercentOfTheLimit() {
        Host.setClock(12, 0);
        Host host = Flows.startScreen();
        String mac = "C0:FF:EE:23:00:01";
        Flows.signUpWithPro(host, "dose-" + System.nanoTime() + "@example.com", "Bo", mac);
        // Pressing home leaves the app in the background before the alarm goes off.
        host.pressHome();

        // The dose alarm goes off: DorsalorReceiver, DorsalorService and the grabber's scan.
        assertTrue(host.fireAlarm("DOSE_ALARM"));
        // Bo's limit without sunscreen is 4.48 SED. Another device's advert and another coin's
        // are not hers; her coin reports 3.50 SED, 78%.
        byte[] otherDevice = Flows.coinAdvert(440, false);
        // Changing this one byte makes the advert come from a different device even though its
        // address is the user's.
        otherDevice[6] = 0x03;
        host.advertise(mac, "SunSense", otherDevice);
        // This advert has a valid payload but comes from another coin's address.
        host.advertise("C0:FF:EE:23:00:99", "SunSense", Flows.coinAdvert(440, false));
        host.advertise(mac, "SunSense", Flows.coinAdvert(350, false));

        assertTrue(host.fireAlarm("DoseAlertActivity"));
        host.until(DoseAlertActivity.class, 2000);
        assertEquals("Bo you have received 75% of your daily dose.", ((TextView) host.view("text_dose_alert")).getText().toString());
        // The ring service must be running while the alert is on screen.
        assertNotNull(host.service(DorsalorRingService.class));
        host.click("button_ok");
        host.until(CoinActivity.class, 5000);
        // The service stopped last must be the ring service, stopped by the OK button.
        assertEquals(DorsalorRingService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
    }
}
