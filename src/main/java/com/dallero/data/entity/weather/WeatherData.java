/*
 * Top-level forecast for one coordinate pair and timezone, linking the hourly and daily blocks.
 */
package com.dallero.data.entity.weather;

import com.google.gson.annotations.Expose;

import java.util.Calendar;

public class WeatherData {
	public double latitude;
	public double longitude;
	public String timezone;
	@Expose(deserialize = false, serialize = false) public int WeatherDataId;
	@Expose(deserialize = false, serialize = false) public Calendar downloaded;
	public HourlyWeatherData hourly;
	public DailyWeatherData daily;
}
