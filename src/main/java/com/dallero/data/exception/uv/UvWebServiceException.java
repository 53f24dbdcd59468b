/*
 * Checked exception for failures of a UV web service call, with the four usual message and cause
 * constructors.
 */
package com.dallero.data.exception.uv;

public class UvWebServiceException extends Exception {

	public UvWebServiceException() {
	}

	public UvWebServiceException(String detailMessage) {
		super(detailMessage);
	}

	public UvWebServiceException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public UvWebServiceException(Throwable throwable) {
		super(throwable);
	}

}
