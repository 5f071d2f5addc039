/*
 * The host's part of a device for the app under Robolectric: a phone has an ANDROID_ID, which
 * Robolectric's settings leave empty, so it is set before the app's own onCreate runs.
 * robolectric.properties names this class as the application.
 */
package com.ralnomex.start;

import android.provider.Settings;

import com.ralnomex.application.RalnomexApplication;

public class DeviceApplication extends RalnomexApplication {

	@Override
	public void onCreate() {
		Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		super.onCreate();
	}
}
