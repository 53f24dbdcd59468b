/*
 * Bundles weather data and a UV data list with one database update flag for each.
 */
package com.dallero.domain.entity;

import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.entity.weather.WeatherData;

import java.util.ArrayList;

public class UvAndWeatherData {
    public WeatherData Weather;
    public ArrayList<UVDataInfo> Uv;
    public boolean ShouldUpdateWeatherDataInDb;
    public boolean ShouldUpdateUvDataInDb;

    /**
     * The weather flag comes before the UV flag in the arguments, so swapped arguments at a call
     * site swap the two flags.
     */
    public UvAndWeatherData(WeatherData weather, ArrayList<UVDataInfo> uv, boolean shouldUpdateWeatherDataInDb, boolean shouldUpdateUvDataInDb) {
        Weather = weather;
        Uv = uv;
        ShouldUpdateUvDataInDb = shouldUpdateUvDataInDb;
        ShouldUpdateWeatherDataInDb = shouldUpdateWeatherDataInDb;
    }
}
