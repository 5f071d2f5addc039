/*
 * The host's part of a device for the app under Robolectric: a device's built-in Apache HTTP
 * client (ProfileActivity's uploads use it) makes its https scheme from Android's own
 * org.apache.http.conn.ssl.SSLSocketFactory. Robolectric's android-all holds that class, and it
 * hides httpclient 4.5's class of the same name, which httpclient's factory of default schemes
 * expects; so DefaultHttpClient could make no https connection. This copy of that factory, found
 * before httpclient's on the test class path, registers Android's factory through the Scheme
 * constructor that takes it, as on a device.
 */
package org.apache.http.impl.conn;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

@SuppressWarnings("deprecation")
public final class SchemeRegistryFactory {

	public static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		return registry;
	}

	public static SchemeRegistry createSystemDefault() {
		return createDefault();
	}
}
