// Stand-in for the Facebook Android SDK class com.facebook.Response (the sign-in service is not
// rebuilt here).
package com.facebook;

/**
 * The answer to one Request. The raw response is the body text, the error body on an HTTP error,
 * and null when the server could not be reached. getError is null on success.
 */
public class Response {

	private final String rawResponse;
	private final FacebookRequestError error;

	Response(String rawResponse, FacebookRequestError error) {
		this.rawResponse = rawResponse;
		this.error = error;
	}

	public String getRawResponse() {
		return rawResponse;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
