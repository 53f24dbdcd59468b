/*
 * One day of forecast values held as public fields, plus two int ids marked so that JSON handling
 * leaves them out.
 */
package com.dallero.data.entity.weather;

import com.google.gson.annotations.Expose;

public class DailyWeatherDataItem {
	public long time;
	public String summary;
	public String icon;
	public long sunriseTime;
	public long sunsetTime;
	public float moonPhase;
	public float precipIntensity;
	public float precipIntensityMax;
	public float precipProbability;
	public float temperatureMin;
	public long temperatureMinTime;
	public float temperatureMax;
	public long temperatureMaxTime;
	public float apparentTemperatureMin;
	public long apparentTemperatureMinTime;
	public float apparentTemperatureMax;
	public long apparentTemperatureMaxTime;
	public float dewPoint;
	public float windSpeed;
	public float windBearing;
	public float cloudCover;
	public float humidity;
	public float pressure;
	public float visibility;
	public float ozone;
	@Expose(deserialize = false, serialize = false) public int DailyWeatherDataId;
	@Expose(deserialize = false, serialize = false) public int WeatherDataId;
}
