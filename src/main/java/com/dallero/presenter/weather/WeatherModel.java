/*
 * Holds what one weather screen shows, filled in by WeatherPresenter.BuildWeatherModel: current
 * and today's maximum temperature and UV, the icon, the day name, the location, and the hourly and
 * daily lists.
 */
package com.dallero.presenter.weather;

import com.dallero.domain.entity.WeatherDayInfo;
import com.dallero.domain.entity.WeatherHourInfo;

import java.util.ArrayList;

public class WeatherModel
{

    public String currentDayName;
    public float currentTemperatureValue;
    public double currentUvValue;
    public int currentWeatherIcon;
    public String currentLocationCity;
    public String currentLocationCountry;
    public float todayMaxTempValue;
    public double todayMaxUvValue;

    public ArrayList<WeatherDayInfo> weatherDayInfoLst;
    public ArrayList<WeatherHourInfo> weatherHourInfoLst;
}
