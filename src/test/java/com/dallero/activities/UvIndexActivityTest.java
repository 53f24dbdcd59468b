/*
 * Opens the UV forecast from plan-your-day and checks its text against the UV data the app stored
 * for today. The expected peak is taken from the stored hour that falls at 12, using its clear-sky
 * value. The test also checks the place name, local noon, and the download and next-update times.
 * Both info icons open the info screen with the matching sky description.
 */
package com.dallero.activities;

import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.repository.UvRepository;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class UvIndexActivityTest {
    @Test
    public void forecastShowsTheDaysPeakNoonAndNextUpdateForThePlace() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "uv-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        host.click("image_uv");
        host.click("button_forecast");
        host.until(UvIndexActivity.class, 5000);
        host.settle(1500);

        UVDataInfo today = new UvRepository(host.app).getUVDataInfo(Utils.getCurrentDate());
        // If no stored hour falls at 12, the peak stays 0 and the text must then read "reaches
        // 0.0".
        double peak = 0;
        for (UVData hour : today.Data) {
            if (hour.getDmiTimeHour() == 12) {
                peak = hour.UvClearSky;
                break;
            }
        }
        String texts = host.texts();
        assertTrue(texts, texts.contains("Copenhagen, Denmark"));
        // Characters 11 to 15 of the stored timestamp are the hour and minute after a
        // ten-character date and one separator, and they must match the screen exactly.
        assertTrue(texts, texts.contains("reaches " + peak + " around " + today.LocalNoonTimeLocalTime.substring(11, 16)));
        assertTrue(texts, texts.contains("Updated: " + today.Downloaded.substring(11, 16) + " / Next update: " + today.ExpectedSkyUpdate));

        host.click("image_info_clear");
        host.until(InfoActivity.class, 5000);
        assertTrue(host.texts().contains("Clear sky"));
        host.back();
        host.until(UvIndexActivity.class, 5000);
        host.click("image_info_cloud");
        host.until(InfoActivity.class, 5000);
        assertTrue(host.texts().contains("Cloudy sky"));
    }
}
