package com.dallero.activities;

import android.view.ViewGroup;

import com.dallero.GlobalConstants;
import com.dallero.data.entity.weather.PreferedWatherInfoEnum;
import com.dallero.data.entity.weather.WeatherData;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.WeatherRepository;
import com.dallero.DorsalorApplication;
import com.dallero.domain.services.weather.WeatherService;
import com.dallero.host.AppRunner;
import com.dallero.host.Flows;
import com.dallero.host.Host;
import com.dallero.utils.UtilsSharedPreferences;
import com.dorsalor.suncoach.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Opens the weather tab of a freshly signed-up user and checks the shown values against the stored
 * weather data. The test converts the stored values to the units on screen. It then switches the
 * detail panel to wind and to UV and checks that each choice is kept in the shared preferences.
 * Last, it taps the location button and expects the location screen. The weather is looked up for
 * the current hour in UTC, which must be the same hour the screen used for the comparison to hold.
 */
@RunWith(AppRunner.class)
public class WeatherActivityTest {
    /** The weather button of the tab bar, the third one. */
    private static void weatherTab(Host host) {
        ((ViewGroup) host.view("table_row_tab_bar")).getChildAt(2).performClick();
        host.settle(500);
    }

    @Test
    public void weatherShowsTemperatureWindAndUvAndItsLocationButtonOpensTheLocationScreen() {
        Host host = Flows.startScreen();
        Flows.signUp(host, "weather-" + System.nanoTime() + "@example.com", "sunshine1", "Anna", 34, 3);
        weatherTab(host);
        host.until(WeatherActivity.class, 5000);
        host.settle(2000);

        String texts = host.texts();
        assertTrue(texts, texts.contains("tvPlace: Copenhagen, Denmark"));
        WeatherService service = new WeatherService(host.app);
        WeatherData weather = new WeatherRepository(DataAccess.Database, host.app, DorsalorApplication.LockDB).getWeatherData();
        float fahrenheit = service.getHourlyWeatherDataItem(weather, Calendar.getInstance(TimeZone.getTimeZone("UTC"))).temperature;
        // The stored temperature is in Fahrenheit and the screen shows whole Celsius, cut off by
        // the int cast, not rounded; for example, 50.9 °F gives 18.9 / 1.8 = 10.5, shown as 10°C.
        assertTrue(texts, texts.contains("tvCurrentTempValue: " + (int) ((fahrenheit - 32) / 1.8) + "°C"));

        host.click("image_show_wind");
        // Choosing wind must store its enum value under the preferred-weather key; the default of
        // -1 makes a missing key fail.
        assertEquals(PreferedWatherInfoEnum.wind.getValue(), new UtilsSharedPreferences(host.app).getInt(GlobalConstants.PREF_KEY_PREFERED_WEATHER_INFO, -1));
        assertTrue(host.texts().contains(host.app.getString(R.string.wind_ms)));
        // The stored wind speed is multiplied by 0.44704 to give metres per second with one
        // decimal; for example, 10 gives 4.4704, shown as 4.5.
        assertTrue(host.texts().contains(String.format("tvWindSpeed: %.1f", service.getHourlyWeatherDataItem(weather, Calendar.getInstance(TimeZone.getTimeZone("UTC"))).windSpeed * 0.44704f)));
        host.click("image_show_uv");
        assertEquals(PreferedWatherInfoEnum.uv.getValue(), new UtilsSharedPreferences(host.app).getInt(GlobalConstants.PREF_KEY_PREFERED_WEATHER_INFO, -1));
        // With UV chosen, only the presence of the UV title view is checked, not its value.
        assertTrue(host.texts().contains("tvUvTitle"));

        // Coarse location is asked for on the first tap; the answer opens the location screen.
        host.click("image_location");
        host.until(LocationActivity.class, 5000);
    }
}
