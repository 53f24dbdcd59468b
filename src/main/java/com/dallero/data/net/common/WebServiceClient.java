/*
 * Sends HTTP(S) requests and returns the response body as text or bytes. postRequest and
 * executeGeneric share one flow: pick the connection type, set timeouts and a Referer header, POST
 * the message, or GET when it is null, then read the body from the normal stream or, on failure,
 * the error stream, and throw unless the status is 200. getBytes does a GET and reports non-200
 * answers through an exception carrying the error body. The private helpers read a stream fully
 * into memory and decode it.
 */
package com.dallero.data.net.common;

import com.dallero.GlobalConstants;
import com.dallero.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

// This class will perform the actual http connection..
public class WebServiceClient {

    /**
     * Timeouts in milliseconds: 20 s to connect, 100 s between reads.
     */
    private static int HTTP_CONNECT_TIME_OUT = 20 * 1000;
    private static int HTTP_READ_TIME_OUT = 100 * 1000;

	public static String CONTENT_TYPE_JSON = "application/json";

	/**
	 * Returns the body only for status 200. Any other code, including other 2xx codes such as 201,
	 * throws an Exception whose message joins the code, reason text, body, URL and sent message.
	 */
	public String postRequest(String requestUrl, String contentType, String message) throws Exception {
		String responseString = "";

        URL urlDock = new URL(requestUrl);
		HttpURLConnection connection;
		// The test looks for "https:" anywhere in the string, so the HTTPS cast is chosen by text,
		// not by the parsed protocol.
		if (requestUrl.contains("https:")) {
			connection = (HttpsURLConnection) urlDock.openConnection();
		} else {
			connection = (HttpURLConnection) urlDock.openConnection();
		}

        connection.setConnectTimeout(HTTP_CONNECT_TIME_OUT);
        connection.setReadTimeout(HTTP_READ_TIME_OUT);
        connection.setUseCaches(false);
        connection.setRequestProperty("Referer", "Android App");
        // Content-Length counts the bytes of the default-charset encoding, which matches what is
        // written below. An empty message still makes a POST with length 0 and no body.
        if (message != null) {
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", "" + Integer.toString(message.getBytes().length));
            connection.setRequestProperty("Content-Type", contentType);
        } else {
            connection.setRequestMethod("GET");
        }

        Utils.log("POSTING: " + message);
        try {
            if (message != null && !message.equals("")) {
                Utils.log("Writing bytes... " + message.getBytes().length);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                try {
                    wr.write(message.getBytes());
                    wr.flush();
                } finally {
                    wr.close();
                }
            }
        
            try {
                // HttpURLConnection throws here for error statuses such as 404, so the error
                // stream is read instead; if that stream is null, the response text stays empty.
                responseString = getContent(connection.getInputStream());
            } catch (Exception e) {
                Utils.log("Exception (inputstream): " + e.toString());
                // Get error stream
                InputStream fsStream = connection.getErrorStream();
                if (fsStream != null) {
                    responseString = getContent(fsStream);
                }
            }
        } catch (Exception e) {
            // Failures while connecting or writing close the connection and propagate unchanged.
            connection.disconnect();
            throw e;
        }

        connection.disconnect();
        // The status is read after the body, so the message built below can include whatever body
        // was received.
        int codeSOAPResponse = connection.getResponseCode();
        String textSOAPResponse = connection.getResponseMessage();
        
        Utils.log("CODE " + codeSOAPResponse);
        Utils.log("TEXT " + textSOAPResponse);

		if (codeSOAPResponse != 200) {
			throw new Exception(codeSOAPResponse + " " + textSOAPResponse + " " + responseString + " " + requestUrl + " " + message);
		}
        
        return responseString;
    }

    /**
     * Sends a GET and returns the raw body on 200. For any other status, or an exception once a
     * connection exists, it throws an Exception whose message is the error body, or empty when
     * there is none.
     */
    public byte[] getBytes(String requestUrl) throws Exception {
    	HttpURLConnection connection = null;
		try {
			URL urlDock = new URL(requestUrl);
			// Unlike the other methods, this checks the parsed protocol, so "HTTPS" in any letter
			// case selects the secure cast.
			if ("https".equalsIgnoreCase(urlDock.getProtocol())) {
				connection = (HttpsURLConnection) urlDock.openConnection();
			} else {
				connection = (HttpURLConnection) urlDock.openConnection();
			}
			
	        connection.setConnectTimeout(HTTP_CONNECT_TIME_OUT);
	        connection.setReadTimeout(HTTP_READ_TIME_OUT);
	        connection.setUseCaches(false);
	        connection.setRequestProperty("Referer", "Android App");
            connection.setRequestMethod("GET");

            byte[] response = getBytes(connection.getInputStream());

			connection.disconnect();
            int responseCode = connection.getResponseCode();
            
            if (responseCode==200) {
            	return response;
			}
		} catch (Exception e) {
			Utils.log(e.toString());
			// Without a connection (a bad URL or an openConnection failure) there is no error
			// stream to read, so the original exception is rethrown.
			if (connection == null)
				throw e;
		}

		// Reached on a non-200 status or after a caught exception. A failure while reading the
		// error stream leaves the message empty, and the finally block disconnects either way.
		try {
			InputStream fsStream = connection.getErrorStream();
			String errorString = "";
			if (fsStream != null)
				try {
					errorString = getContent(fsStream);
				} catch (Exception e) {
					errorString = "";
					e.printStackTrace();
				} finally {
					fsStream.close();
				}
			throw new Exception(errorString);
		} finally {
			connection.disconnect();
		}
    }

	/**
	 * Decodes the body with the platform default charset; errors surface as the exceptions thrown
	 * by getBytes.
	 */
	public String getRequest(String requestUrl) throws Exception {

		return new String(getBytes(requestUrl));

	}

	/**
	 * Same flow and 200-only rule as postRequest, but with timeouts taken from GlobalConstants and
	 * an optional Authorization header.
	 */
	public String executeGeneric(String requestUrl, String message,
			boolean infoskarm, String token, String contentType) throws Exception {
		String responseString = "";

		URL urlDock = new URL(requestUrl);
		HttpURLConnection connection;
		if (requestUrl.contains("https:")) {
			connection = (HttpsURLConnection) urlDock.openConnection();
		} else {
			connection = (HttpURLConnection) urlDock.openConnection();
		}

		connection.setConnectTimeout(GlobalConstants.HTTP_CONNECT_TIME_OUT);
		connection.setReadTimeout(GlobalConstants.HTTP_READ_TIME_OUT);
		connection.setUseCaches(false);
		connection.setRequestProperty("Referer", "Android App");
		if (message != null) {
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Length",
					"" + Integer.toString(message.getBytes().length));
			connection.setRequestProperty("Content-Type", contentType);
		} else {
			connection.setRequestMethod("GET");
		}

		// The token is sent verbatim as the Authorization value, so any scheme prefix must already
		// be part of it.
		if (token != null)
			connection.setRequestProperty("Authorization", token);

		Utils.log("POSTING: " + message);
		try {
			if (message != null && !message.equals("")) {
				Utils.log("Writing bytes... " + message.getBytes().length);
				DataOutputStream wr = new DataOutputStream(
						connection.getOutputStream());
				wr.write(message.getBytes());
				wr.flush();
				wr.close();
			}

			try {
				responseString = getContent(connection.getInputStream());
			} catch (Exception e) {
				Utils.log("Exception (inputstream): " + e.toString());
				// Get error stream
				InputStream fsStream = connection.getErrorStream();
				if (fsStream != null)
					responseString = getContent(fsStream);
			}
		} catch (Exception e) {
			connection.disconnect();
			throw e;
		}
		connection.disconnect();
		int codeSOAPResponse = connection.getResponseCode();
		String textSOAPResponse = connection.getResponseMessage();

		Utils.log("CODE " + codeSOAPResponse);
		Utils.log("TEXT " + textSOAPResponse);

		if (codeSOAPResponse != 200) {
			throw new Exception(codeSOAPResponse + " " + textSOAPResponse + " "
					+ responseString + " " + requestUrl + " " + message);
		}

		return responseString;
	}	
	

	
	/**
	 * Copies the stream in 16 KB chunks until read returns -1, collecting everything in memory.
	 * The stream is not closed here, so callers own it.
	 */
	private byte[] getBytes(InputStream inputStream) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int len;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.flush();
        return bos.toByteArray();
	}

	/**
	 * Decodes with the platform default charset, so non-ASCII text depends on the device setting.
	 */
	private String getContent(InputStream inputStream) throws Exception {
        return new String(getBytes(inputStream));
	}

}
