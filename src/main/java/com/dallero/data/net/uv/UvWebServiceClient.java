/*
 * Fetches several days of UV forecast for a coordinate and turns the JSON reply into UVDataInfo
 * objects. The public five-argument getUVData first reverse-geocodes the point, tolerating
 * failure. It then calls the seven-argument overload with the current local time and the app id
 * from resources, and overwrites each result's city and country with geocoder values when it has
 * any. The overload signs all request fields plus a secret with SHA-256, posts them as JSON,
 * checks the status and copies each day's hourly and 15-minute samples.
 */
package com.dallero.data.net.uv;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.dorsalor.suncoach.R;
import com.dallero.GlobalConstants;
import com.dallero.data.entity.uv.UVData;
import com.dallero.data.entity.uv.UVDataInfo;
import com.dallero.data.net.common.WebServiceClient;
import com.dallero.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UvWebServiceClient extends WebServiceClient {
	private Context m_Context;
	
	public UvWebServiceClient(Context context) {
		m_Context = context;
	}
	
	public ArrayList<UVDataInfo> getUVData(double longitude, double latitude, 
			int day, int month, int year) throws Exception {
		
		List<Address> addresses = null;
		try {
			// A geocoder exception is only logged; addresses then stays null and the
			// server-supplied city and country are kept untouched.
			addresses = geoCodeLocation(latitude, longitude);
		} catch (Exception e) {
			Utils.log("Geocoder failed: " + e.getMessage());
		}
		
		String localTime = Utils.getCurrentDateTime();
		
		// The app_id resource must hold an integer string, or parseInt throws before any network
		// call.
		int appId = Integer.parseInt(m_Context.getString(R.string.app_id));
		
		ArrayList<UVDataInfo> infos = getUVData(longitude, latitude, day, month, year,
				localTime, appId);
		
		// When geocoding succeeded, each info first has its city and country cleared, so an empty
		// address list yields "" for both rather than the server's names.
		for (UVDataInfo info : infos) {
			if (addresses == null)
				break;
			info.LocationCity = "";
			info.LocationCountry = "";
			// Takes the first non-empty locality; with at most one address requested this is that
			// address's locality if present.
			for(Address a : addresses)
				if (a.getLocality() != null && a.getLocality().length() > 0) {
					info.LocationCity = a.getLocality(); break;
				}
				// This loop runs after the locality loop for every info, not inside it, and picks
				// the first non-empty country name the same way.
				for(Address a : addresses)
					if (a.getCountryName() != null && a.getCountryName().length() > 0) {
						info.LocationCountry = a.getCountryName(); break;
					}
			
		}
		
		return infos;
	}
	
	private List<Address> geoCodeLocation(double latitude, double longitude) throws Exception {
			Geocoder gcd = new Geocoder(m_Context);
		
				
			// Requests at most one address for the point; the list may be empty.
			List<Address> addresses = gcd.getFromLocation(latitude, longitude, 1);
		
		return addresses;
	}
	
	
	public ArrayList<UVDataInfo> getUVData(
			double longitude, double latitude, 
			int day, int month, int year,
			String localTime, int appId
			) throws Exception {
		
		String url = m_Context.getString(R.string.url_dorsalor_6_days_uv_data);
		
		StringBuilder postData = new StringBuilder();
		ArrayList<UVDataInfo> arrayList = new ArrayList<UVDataInfo>();
	
		String signature = "";
		
		String secret = m_Context.getString(R.string.uv_data_secret);
		// Numbers go through Java's default double and int formatting, e.g. longitude 12.5 gives
		// "longitude:12.5", and must match the body values exactly, since the hash covers the same
		// fields in this order plus the secret.
		signature = "longitude:"+longitude+",latitude:"+latitude+",day:"+day+",month:"+month+
				",year:"+year+",localtime_from_app:"+localTime+
				",app_id:"+appId+",secret:"+secret;
		signature = Utils.sha256(signature);
		
		
		// Longitude and latitude are sent as quoted strings, while year, day, month and app_id are
		// bare numbers; the signature travels as the last field.
		postData.append("{\"longitude\":\"" + longitude +"\",\"latitude\":\"" + latitude +"\","+
			" \"year\":" + year + ", \"day\":" + day + ", \"month\":" + month + ","+
			"\"localtime_from_app\":\"" + localTime + "\"," +
			"\"app_id\":" + appId +","+
			"\"debug\":\"\","+
			"\"signature\":\"" + signature + "\""+
			"}");

		
		Utils.log("REQUEST " + url);
		Utils.log("POST " + postData.toString());
		String content = executeGeneric(
				url, postData.toString(), false, null, GlobalConstants.CONTENT_TYPE_JSON);
		
		
			Utils.log("RESPONSE " + content);
			
			// Parse the JSON
			JSONObject jObject = new JSONObject(content);
			// Every key read below uses a get method that throws JSONException when the key is
			// missing, so a malformed reply aborts the whole parse with no partial list.
			JSONObject uvResult = jObject.getJSONObject("uvdata2Result");
			
			int statusCode = uvResult.getInt("statusCode");
			String statusText = uvResult.getString("statusText");
			// A non-200 status throws with only the server's status text as message.
			if (statusCode != 200)
				throw new Exception(statusText);
			
			JSONArray info = uvResult.getJSONArray("info");
			for (int i = 0; i < info.length(); i++) {
				UVDataInfo uvInfo = new UVDataInfo();
				JSONObject jInfo = info.getJSONObject(i);
				uvInfo.LocationCity = jInfo.getString("LocationCity");
				uvInfo.LocationCountry = jInfo.getString("LocationCountry");
				uvInfo.Date = jInfo.getString("date");
				// Coordinates come from the request arguments rather than the reply, and
				// Downloaded is stamped per day entry at parse time.
				uvInfo.Latitude = latitude;
				uvInfo.Longitude = longitude;
				uvInfo.Downloaded = Utils.getCurrentDateTime();
				
				uvInfo.ExpectedCloudUpdate = jInfo.getString("expected_cloud_update");
				uvInfo.ExpectedSkyUpdate = jInfo.getString("expected_sky_update");
				uvInfo.UVCreatedLocalTime = jInfo.getString("inputfile_UV_created_localTime");
				uvInfo.LocalNoonTimeLocalTime = jInfo.getString("localNoonTime_LocalTime");
				
				JSONArray jData = jInfo.getJSONArray("data");
				
				for (int j = 0; j < jData.length(); j++) {
					JSONObject jValue = jData.getJSONObject(j);
					UVData data = new UVData();
					data.DmiTime = jValue.getString("dmi_time");
					data.LocalTime = jValue.getString("localtime");
					data.UvClearSky = jValue.getDouble("uv_clear_sky");
					data.UvCloudCorrected = jValue.getDouble("uv_cloud_corrected");
					// Samples from "data" are tagged unprocessed and kept in Data, while those
					// from "data15" below are tagged processed and kept in Data15.
					data.UvDataType = UVData.UvDataTypeEnum.unprocessedUvData;
					uvInfo.Data.add(data);
				}
				
				JSONArray jData15 = jInfo.getJSONArray("data15");
				
				for (int j = 0; j < jData15.length(); j++) {
					JSONObject jValue = jData15.getJSONObject(j);
					UVData data = new UVData();
					data.DmiTime = jValue.getString("dmi_time");
					data.LocalTime = jValue.getString("localtime");
					data.UvClearSky = jValue.getDouble("uv_clear_sky");
					data.UvCloudCorrected = jValue.getDouble("uv_cloud_corrected");
					data.UvDataType =  UVData.UvDataTypeEnum.processedUvData;
					uvInfo.Data15.add(data);
				}
				
				arrayList.add(uvInfo);
			}
		
		
		return arrayList;
	}
	
		
	
}
