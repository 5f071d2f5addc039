// Stand-in for the Facebook Android SDK class com.facebook.FacebookRequestError (the sign-in
// service is not rebuilt here).
package com.facebook;

/**
 * Why a Request failed: the HTTP status (-1 when no answer came) and the Graph error message,
 * or the connection's own message.
 */
public class FacebookRequestError {

	private final int requestStatusCode;
	private final String errorMessage;

	FacebookRequestError(int requestStatusCode, String errorMessage) {
		this.requestStatusCode = requestStatusCode;
		this.errorMessage = errorMessage;
	}

	public int getRequestStatusCode() {
		return requestStatusCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "{HttpStatus: " + requestStatusCode + ", errorMessage: " + errorMessage + "}";
	}
}
