// Stand-in for the Facebook Android SDK class com.facebook.HttpMethod (the sign-in service is not
// rebuilt here).
package com.facebook;

/**
 * The HTTP method a Request is sent with.
 */
public enum HttpMethod {
	GET,
	POST
}
