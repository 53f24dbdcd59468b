/*
 * Hourly forecast block holding a summary, an icon and per-hour items.
 */
package com.dallero.data.entity.weather;

import java.util.ArrayList;

public class HourlyWeatherData {
	public String summary;
	public String icon;
	public ArrayList<HourlyWeatherDataItem> data;
}
