/*
 * Looks up cities by text through the Google Places autocomplete service and fills in their
 * coordinates through the place details service. Both calls read the API key and base URL from the
 * string resources of the held Context and run as GETs through executeGeneric. Place ids from
 * locationLookup feed getGeoInformation.
 */
package com.dallero.data.net.location;

import android.content.Context;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.data.entity.location.GoogleLocation;
import com.dallero.data.net.common.WebServiceClient;
import com.dallero.utils.Utils;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationWebServiceClient extends WebServiceClient {

	private Context m_Context;

	public LocationWebServiceClient(Context context) {
		m_Context = context;
	}

	/**
	 * The query is URL-encoded and results are limited to cities. Each prediction becomes one
	 * location with an address and a place id, in response order. No predictions gives an empty
	 * list, and a missing key throws.
	 */
	public ArrayList<GoogleLocation> locationLookup(String query) throws Exception {
		ArrayList<GoogleLocation> performedLocations = new ArrayList<GoogleLocation>();
		String placesKey = m_Context.getString(R.string.google_places_key);
		String data = executeGeneric(m_Context.getString(R.string.url_places_service) + "/maps/api/place/autocomplete/json?input=" + URLEncoder.encode(query, "utf-8") + "&types=(cities)&key=" + placesKey, null, false, null, GlobalConstants.CONTENT_TYPE_JSON);
		JSONObject jsonObject = new JSONObject(data);
		JSONArray predictions = jsonObject.getJSONArray("predictions");
		for (int i = 0; i < predictions.length(); i++) {
			JSONObject obj = predictions.getJSONObject(i);
			GoogleLocation location = new GoogleLocation();
			location.Address = obj.getString("description");
			location.PlaceId = obj.getString("place_id");
			performedLocations.add(location);
		}
		return performedLocations;
	}

	/**
	 * Fills Latitude and Longitude into the passed object and returns that same object. On any
	 * failure it only logs, leaving the coordinates as they were.
	 */
	public GoogleLocation getGeoInformation(GoogleLocation location) {
		try {
			String placesKey = m_Context.getString(R.string.google_places_key);
			String performedLocations = executeGeneric(m_Context.getString(R.string.url_places_service) + "/maps/api/place/details/json?placeid=" + location.PlaceId + "&key=" + placesKey, null, false, null, GlobalConstants.CONTENT_TYPE_JSON);
			JSONObject jsonObject = new JSONObject(performedLocations);
			JSONObject geo = jsonObject.getJSONObject("result");
			geo = geo.getJSONObject("geometry");
			geo = geo.getJSONObject("location");
			location.Latitude = geo.getDouble("lat");
			location.Longitude = geo.getDouble("lng");
		} catch (Exception e) {
			Utils.log("Failed to get location");
		}
		return location;
	}

}
