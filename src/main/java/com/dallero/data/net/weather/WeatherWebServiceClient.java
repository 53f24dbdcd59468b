/*
 * Fetches a full forecast for a coordinate from a weather service whose base URL is read once from
 * resources at construction. The reply is parsed by Gson into WeatherData, and the requested
 * coordinates are written back onto the result.
 */
package com.dallero.data.net.weather;

import android.content.Context;

import com.google.gson.Gson;
import com.dorsalor.suncoach.R;
import com.dallero.data.entity.weather.WeatherData;
import com.dallero.data.exception.weather.WeatherWebServiceException;
import com.dallero.data.net.common.WebServiceClient;
import com.dallero.utils.Utils;

import java.util.Locale;

public class WeatherWebServiceClient extends WebServiceClient {
	private final String m_BaseUrl;

	public WeatherWebServiceClient(Context context) {
		m_BaseUrl = context.getString(R.string.url_weather_service);
	}

	public WeatherData getFullWeatherData(double latitude, double longitude) throws WeatherWebServiceException {
		Gson gson = new Gson();

		// Locale.US keeps a dot as decimal separator; %f prints six decimals, e.g. 55.6761 becomes
		// 55.676100, so the path reads .../forecast/<key>/55.676100,12.568300.
		String url = String.format(Locale.US, "%s/forecast/%s/%f,%f",
				m_BaseUrl, "YOUR_FORECAST_API_KEY", latitude, longitude);
		
		Utils.log("REQUEST " + url);
		String content;
		try {
			content = getRequest(url);
		} catch (Exception e) {
			// Only network failures are wrapped in WeatherWebServiceException with the original
			// message; Gson parse errors below propagate unchanged.
			throw new WeatherWebServiceException(e.getMessage());
		}
		
		WeatherData wd = gson.fromJson(content, WeatherData.class);
		wd.latitude = latitude;
		wd.longitude = longitude;
				
		return wd;
	}
}
