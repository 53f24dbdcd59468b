/*
 * One hour of forecast values held as public fields; only the trailing id carries @Expose, with
 * both directions off.
 */
package com.dallero.data.entity.weather;

import com.google.gson.annotations.Expose;

public class HourlyWeatherDataItem {
	public long time;
	public String summary;
	public String icon;
	public float precipIntensity;
	public float precipProbability;
	public float temperature;
	public float dewPoint;
	public float apparentTemperature;
	public float windSpeed;
	public float windBearing;
	public float cloudCover;
	public float humidity;
	public float pressure;
	public float visibility;
	public float ozone;
	@Expose(deserialize = false, serialize = false) public int HourlyWeatherDataId;
}
