/*
 * Maps a weather icon name to a drawable resource id, with a separate set of variants for the
 * summary view. Both switches accept the same names. Sunrise, sunset and noon map to the same
 * drawable in either mode, while the ten weather conditions get an _on variant in summary mode.
 */
package com.dallero.presenter.weather;

import com.dorsalor.suncoach.R;

public class WeatherIconProvider
{

    /**
     * Uses the non-summary icons.
     */
    public int getIconIdForName(String iconName)
    {
        return getIconIdForName(iconName, false);
    }

    /**
     * Names must match exactly and are case-sensitive. An unknown name such as "Rain" or "hail"
     * falls to default, which shares the clear-day branch, so some id is always returned. A null
     * name makes the String switch throw NullPointerException.
     */
    public int getIconIdForName(String iconName, boolean isSummaryViewMode)
    {
        // Assigned in every path of both switches, because each switch has a default label.
        int iconResourceId;

        if (isSummaryViewMode)
        {
            switch (iconName)
            {
                // Default is stacked with clear-day, so unrecognised names show the clear-day
                // summary icon.
                case "clear-day":
                default:
                    iconResourceId = R.drawable.weather_clear_day_on;
                    break;
                case "clear-night":
                    iconResourceId = R.drawable.weather_clear_night_on;
                    break;
                case "rain":
                    iconResourceId = R.drawable.weather_rain_on;
                    break;
                case "snow":
                    iconResourceId = R.drawable.weather_snow_on;
                    break;
                case "sleet":
                    iconResourceId = R.drawable.weather_sleet_on;
                    break;
                case "wind":
                    iconResourceId = R.drawable.weather_wind_on;
                    break;
                case "fog":
                    iconResourceId = R.drawable.weather_fog_on;
                    break;
                case "cloudy":
                    iconResourceId = R.drawable.weather_cloudy_on;
                    break;
                case "partly-cloudy-day":
                    iconResourceId = R.drawable.weather_partly_cloudy_day_on;
                    break;
                case "partly-cloudy-night":
                    iconResourceId = R.drawable.weather_partly_cloudy_night_on;
                    break;
                // These three have no _on variant and use the same drawables as the non-summary
                // branch.
                case "sunrise":
                    iconResourceId = R.drawable.weather_sunrise;
                    break;
                case "sunset":
                    iconResourceId = R.drawable.weather_sunset;
                    break;
                case "noon":
                    iconResourceId = R.drawable.weather_solar_noon;
                    break;
            }
        } else
        {
            switch (iconName)
            {
                // Here too, unrecognised names fall through to the plain clear-day icon.
                case "clear-day":
                default:
                    iconResourceId = R.drawable.weather_clear_day;
                    break;
                case "clear-night":
                    iconResourceId = R.drawable.weather_clear_night;
                    break;
                case "rain":
                    iconResourceId = R.drawable.weather_rain;
                    break;
                case "snow":
                    iconResourceId = R.drawable.weather_snow;
                    break;
                case "sleet":
                    iconResourceId = R.drawable.weather_sleet;
                    break;
                case "wind":
                    iconResourceId = R.drawable.weather_wind;
                    break;
                case "fog":
                    iconResourceId = R.drawable.weather_fog;
                    break;
                case "cloudy":
                    iconResourceId = R.drawable.weather_cloudy;
                    break;
                case "partly-cloudy-day":
                    iconResourceId = R.drawable.weather_partly_cloudy_day;
                    break;
                case "partly-cloudy-night":
                    iconResourceId = R.drawable.weather_partly_cloudy_night;
                    break;
                case "sunrise":
                    iconResourceId = R.drawable.weather_sunrise;
                    break;
                case "sunset":
                    iconResourceId = R.drawable.weather_sunset;
                    break;
                case "noon":
                    iconResourceId = R.drawable.weather_solar_noon;
                    break;
            }
        }
        return iconResourceId;
    }
}
