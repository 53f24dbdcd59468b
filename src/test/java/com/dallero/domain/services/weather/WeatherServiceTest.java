/*
 * Checks how WeatherService converts a forecast given in Fahrenheit, miles per hour and inches per
 * hour. Temperatures become whole Celsius degrees, wind becomes metres per second, and rain
 * becomes millimetre and percent texts. A hand-built UTC forecast of two hours and three days goes
 * through the hour list, the day list and the day's maximum temperature.
 */
package com.dallero.domain.services.weather;

import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.entity.uv.UvDataType;
import com.dallero.data.entity.weather.DailyWeatherData;
import com.dallero.data.entity.weather.DailyWeatherDataItem;
import com.dallero.data.entity.weather.HourlyWeatherData;
import com.dallero.data.entity.weather.HourlyWeatherDataItem;
import com.dallero.data.entity.weather.WeatherData;
import com.dallero.domain.entity.WeatherDayInfo;
import com.dallero.domain.entity.WeatherHourInfo;
import com.dallero.host.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(AppRunner.class)
public class WeatherServiceTest {
    /**
     * Times are in seconds since the epoch, and every hour has the rain icon.
     */
    private static HourlyWeatherDataItem hour(long time, float fahrenheit, float mph, float inchesPerHour, float probability) {
        HourlyWeatherDataItem h = new HourlyWeatherDataItem();
        h.time = time;
        h.icon = "rain";
        h.temperature = fahrenheit;
        h.windSpeed = mph;
        h.precipIntensity = inchesPerHour;
        h.precipProbability = probability;
        return h;
    }

    @Test
    public void fahrenheitMphAndInchesBecomeCelsiusMetresPerSecondAndMillimetres() {
        WeatherService service = new WeatherService(RuntimeEnvironment.getApplication());
        assertEquals(10, service.FahrenheitToCelcius(50));
        // The conversion drops the fraction toward zero: 33 °F is 0.56 °C and gives 0, while 0 °F
        // is −17.8 °C and gives −17.
        assertEquals(0, service.FahrenheitToCelcius(33));
        assertEquals(-17, service.FahrenheitToCelcius(0));
        assertEquals(-40, service.FahrenheitToCelcius(-40));

        Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        start.set(2030, Calendar.JUNE, 1, 10, 0, 0);
        // The division gives seconds and also drops the milliseconds that the calendar kept from
        // the current time.
        long t = start.getTimeInMillis() / 1000;
        WeatherData weather = new WeatherData();
        weather.timezone = "UTC";
        weather.hourly = new HourlyWeatherData();
        weather.hourly.data = new ArrayList<>();
        weather.hourly.data.add(hour(t, 68, 10, 0.01f, 0.05f));
        weather.hourly.data.add(hour(t + 3600, 86, 0, 0.001f, 0.5f));
        weather.daily = new DailyWeatherData();
        weather.daily.data = new ArrayList<>();
        for (int d = 0; d < 3; d++) {
            DailyWeatherDataItem day = new DailyWeatherDataItem();
            // Each day's time is midnight UTC, ten hours before t, with sunrise at 05:00 and
            // sunset at 21:00.
            day.time = t + d * 86400 - 10 * 3600;
            day.sunriseTime = day.time + 5 * 3600;
            day.sunsetTime = day.time + 21 * 3600;
            day.icon = "clear-day";
            day.temperatureMax = 77;
            day.windSpeed = 20;
            day.precipIntensity = 0.01f;
            day.precipProbability = 0.3f;
            weather.daily.data.add(day);
        }

        Calendar local = (Calendar) start.clone();
        // In Celsius with no UV data, 68 °F gives 20, 10 mph × 0.44704 gives 4.4704 m/s, 0.01 in/h
        // × 25.4 = 0.254 mm shows as 0.25 mm, and 0.05 shows as 5 %.
        ArrayList<WeatherHourInfo> hours = service.getHourInfoList(weather, new ArrayList<UVDataInfo>(), (Calendar) start.clone(), local, WeatherService.TemperatureType.Celsius, UvDataType.clouded);
        assertEquals(2, hours.size());
        assertEquals(20f, hours.get(0).Temp, 0);
        assertEquals(4.4704f, hours.get(0).windSpeed, 1e-4);
        assertEquals("0.25 mm", hours.get(0).ExtraInfo);
        assertEquals("5 %", hours.get(0).RainProbability);
        assertEquals(30f, hours.get(1).Temp, 0);
        // At 0.001 in/h, about 0.025 mm, neither rain text is set, even at a 50 % probability.
        assertNull(hours.get(1).ExtraInfo);
        assertNull(hours.get(1).RainProbability);
        // In Fahrenheit the temperature passes through unchanged.
        assertEquals(86f, service.getHourInfoList(weather, new ArrayList<UVDataInfo>(), (Calendar) start.clone(), (Calendar) start.clone(), WeatherService.TemperatureType.Fahrenheit, UvDataType.clouded).get(1).Temp, 0);

        // The day list starts after today; a day's rain is 24 hours of its rate.
        ArrayList<WeatherDayInfo> days = service.getDayInfoList(weather, new ArrayList<UVDataInfo>(), (Calendar) start.clone(), WeatherService.TemperatureType.Celsius, UvDataType.clouded, 14);
        assertEquals(2, days.size());
        // Three days without today leave two. A day's 0.01 in/h over 24 hours is 0.24 in, or 6.096
        // mm, shown as 6.10. 77 °F is 25 °C, and 20 mph is 8.9408 m/s.
        assertEquals(25f, days.get(0).Temp, 0);
        assertEquals(8.9408f, days.get(0).windSpeed, 1e-4);
        assertEquals("6.10 mm", days.get(0).ExtraInfo);
        assertEquals("30 %", days.get(0).RainProbability);
        assertEquals(25, service.getMaxTemperatureForDay(weather, WeatherService.TemperatureType.Celsius, (Calendar) start.clone()));
    }
}
