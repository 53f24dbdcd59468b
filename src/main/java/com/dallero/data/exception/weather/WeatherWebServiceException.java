/*
 * Checked exception for weather service failures that also records whether earlier data can still
 * be used.
 */
package com.dallero.data.exception.weather;

public class WeatherWebServiceException extends Exception {
	public boolean m_isOldDataAvailable = false;

	public WeatherWebServiceException() {
	}

	public WeatherWebServiceException(String detailMessage) {
		super(detailMessage);
	}

	public WeatherWebServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public WeatherWebServiceException(Throwable throwable) {
		super(throwable);
	}

	public boolean isOldDataAvailable() {
		return m_isOldDataAvailable;
	}

	/**
	 * The string is ignored; the call only turns the flag on, and nothing in this class turns it
	 * off again.
	 */
	public void setOldDataAvailable(String string) {
		m_isOldDataAvailable = true;
	}

}
