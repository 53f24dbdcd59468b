package com.dallero.data.net.weather;

import com.google.gson.Gson;
import com.dallero.data.entity.weather.WeatherData;
import com.dallero.data.exception.weather.WeatherWebServiceException;
import com.dallero.data.net.common.WebServiceClient;
import com.dallero.utils.Utils;

import java.util.Locale;

public class WeatherWebServiceClient extends WebServiceClient {
	public WeatherData getFullWeatherData(double latitude, double longitude) throws WeatherWebServiceException {
		Gson gson = new Gson();

		String url = String.format(Locale.US, "https://api.forecast.io/forecast/%s/%f,%f",
				"YOUR_FORECAST_API_KEY", latitude, longitude);
		
		Utils.log("REQUEST " + url);
		String content;
		try {
			content = getRequest(url);
		} catch (Exception e) {
			throw new WeatherWebServiceException(e.getMessage());
		}
		
		WeatherData wd = gson.fromJson(content, WeatherData.class);
		wd.latitude = latitude;
		wd.longitude = longitude;
				
		return wd;
	}
}
