/*
 * Daily forecast block holding a summary, an icon and per-day items.
 */
package com.dallero.data.entity.weather;

import java.util.ArrayList;

public class DailyWeatherData {
	public String summary;
	public String icon;
	public ArrayList<DailyWeatherDataItem> data;
}
