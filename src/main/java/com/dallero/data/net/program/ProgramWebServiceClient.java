/*
 * Fetches one program's content from the sponsor service, and downloads its media files from the
 * same base URL. getProgram lowercases the white-label and program ids and builds a GET URL. It
 * signs the request parameters plus a resource secret with Utils.sha256, appends that signature,
 * and parses the JSON reply into ProgramData with Gson. The Context is kept only to read the base
 * URL and the secret from string resources.
 */
package com.dallero.data.net.program;

import android.content.Context;

import com.google.gson.Gson;
import com.dorsalor.suncoach.R;
import com.dallero.data.entity.program.ProgramData;
import com.dallero.data.net.common.WebServiceClient;
import com.dallero.utils.Utils;

import java.net.URLEncoder;

public class ProgramWebServiceClient extends WebServiceClient {
	private Context m_Context;
	
	public ProgramWebServiceClient(Context context) {
		m_Context = context;
	}
	
	public ProgramData getProgram(String token, String whitelabelID, String programId, 
			String language, String lastModified) throws Exception {
		Gson gson = new Gson();
		
		// Make everything lower case
		whitelabelID = whitelabelID.toLowerCase();
		programId = programId.toLowerCase();
		
		// The secret goes only into the signed string below, never into the URL, so it is not
		// carried in the request itself.
		String secret = m_Context.getString(R.string.sponsor_data_secret);
		
		String url = m_Context.getString(R.string.url_dorsalor_sponsor_service) +
				"/Program/GetProgramContent?token="+URLEncoder.encode(token, "utf-8")+
				"&whiteLabelId=" + whitelabelID + "&programId="+programId+
				"&language="+language+"&lastModified="+
				URLEncoder.encode(lastModified, "utf-8");
		
		// The signed text uses the raw token and lastModified, while the URL carries their
		// URL-encoded forms; both ids appear lowercased in both places, and the field order here
		// is fixed.
		String toSign = "token:"+token+",whiteLabelId:"+whitelabelID+",programId:"+programId+",language:"+
					language+",lastModified:"+lastModified+",secret:"+secret;
		
		String signature = Utils.sha256(toSign);

		url += "&signature="+URLEncoder.encode(signature,"utf-8");
	
		Utils.log("REQUEST " + url);
		String content = getRequest(url);
		Utils.log("RESPONSE " + content);
		
		ProgramData pd = gson.fromJson(content, ProgramData.class);
		
		// A status code of exactly zero is raised as an exception made of code and text; every
		// other code returns the parsed data as it is.
		if (pd.StatusCode == 0)
			throw new Exception(pd.StatusCode + " " +pd.StatusText);
		
		return pd;
	}
	
	public byte[] getMediaFile(String relativeUrl) throws Exception {		
		// The relative URL is appended directly to the base URL with no separator added, so it
		// must supply its own leading slash if one is needed.
		return getBytes(m_Context.getString(R.string.url_dorsalor_sponsor_service) + relativeUrl);
	}
}
