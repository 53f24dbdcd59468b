/*
 * Talks to two settings endpoints. downloadFirmware fetches the latest-version file from a
 * resource URL as bytes and writes it to a fixed file on external storage. getSystemSettings posts
 * a hand-built JSON body and unwraps the GetSystemSettingsResult envelope into SystemSettingData.
 * It rejects any status other than 200 by throwing.
 */
package com.dallero.data.net.setting;

import android.content.Context;
import android.os.Environment;

import com.google.gson.Gson;
import com.dorsalor.suncoach.R;
import com.dallero.data.entity.setting.GetSystemSettingsResult;
import com.dallero.data.entity.setting.SystemSettingData;
import com.dallero.data.net.common.WebServiceClient;
import com.dallero.utils.Utils;

import java.io.FileOutputStream;

public class SettingWebServiceClient extends WebServiceClient {
	private Context m_Context;
	
	public SettingWebServiceClient(Context c) {
		m_Context = c;
	}
	
	public void downloadFirmware() throws Exception {
		String url = m_Context.getString(R.string.url_sunsense_latest_version_file);
		byte[] firmware = getBytes(url);
		
		// The target is always sunsense/ss.zip under external storage, so each download overwrites
		// the previous file; FileOutputStream throws if the sunsense folder is absent.
		String filename = Environment.getExternalStorageDirectory()+"/sunsense/ss.zip";
		Utils.log("Saving firmware to: " + filename);
		
		FileOutputStream os = new FileOutputStream(filename);
		try {
			os.write(firmware, 0, firmware.length);
			os.flush();
		} finally {
			os.close();
		}
		
		Utils.log("Saving was ok");
	}
	
	public SystemSettingData getSystemSettings(String key, String appVersion, int appId) throws Exception {
		
		String url = m_Context.getString(R.string.url_dorsalor_user_service) + 
				"GetSystemSettings";
		Gson gson = new Gson();
		
		// Key and version are sent as JSON strings and appId as a bare number, e.g. {"key":"k",
		// "app_version":"1.2","app_id":7}.
		String body = "{\"key\":\"" +key + "\", \"app_version\":\""+appVersion+"\",\"app_id\":"+appId+"}";
		String content = postRequest(url, CONTENT_TYPE_JSON,""+body);
				
		Utils.log("RESPONSE " + content);
		GetSystemSettingsResult response = gson.fromJson(content, GetSystemSettingsResult.class);
		SystemSettingData ss = response.GetSystemSettingsResult; 
			
		Utils.log("STATUS CODE = " + ss.StatusCode);
		// Only 200 counts as success; any other code is thrown as "code text" after logging.
		if (ss.StatusCode != 200)
			throw new Exception(ss.StatusCode + " " +ss.StatusText);
	
		return ss;
	}
}
