/*
 * Sets up app-wide services when the process starts: it turns logging on, initializes Parse with
 * the app id and key, and saves the device's Android ID on the current Parse installation. It also
 * keeps one lazily created Google Analytics tracker per TrackerName and offers a static helper
 * that subscribes the device to a per-user push channel.
 */
package com.ralnomex.application;

import android.app.Application;
import android.provider.Settings;

import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.ralnomex.R;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.SaveCallback;

import java.util.HashMap;

public class RalnomexApplication extends Application{

	private static final String PROPERTY_ID = "YOUR_ANALYTICS_PROPERTY_ID";
	private static final String APP_KEY="YOUR_PARSE_CLIENT_KEY";  
	private static final String APP_ID = "YOUR_PARSE_APP_ID"; 
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * Subscribes this installation to "user_" plus the id, so id 42 gives channel "user_42"; the
	 * callback runs later and only logs success or the ParseException.
	 */
	public static void parseSetUser(final int id) {
		ParsePush.subscribeInBackground("user_"+id, new SaveCallback() {
			@Override
			public void done(ParseException e) {
				Log.d("uid "+id);
				if (e == null) {
					Log.d("successfully subscribed to the broadcast channel:id:"+id);
				} else {
					Log.e("failed to subscribe for push", e);
				}

			}
		});
	} 

	/**
	 * Cache filled by getTracker, so each TrackerName maps to at most one Tracker for the
	 * application's lifetime.
	 */
	HashMap<TrackerName, Tracker> mTracker = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two threads asking for the same kind can't both create and store a tracker.
	 * APP_TRACKER is built from the app_tracker XML, GLOBAL_TRACKER from PROPERTY_ID, and any
	 * other kind falls to the global_tracker XML.
	 */
	synchronized public Tracker getTracker(TrackerName id) {
		if(!mTracker.containsKey(id)) {
			GoogleAnalytics global    = GoogleAnalytics.getInstance(this);
			Tracker appTracker;
			if(id == TrackerName.APP_TRACKER){
				appTracker = global.newTracker(R.xml.app_tracker);
			}
			else if(id == TrackerName.GLOBAL_TRACKER){
				appTracker = global.newTracker(PROPERTY_ID);
			}
			else
				appTracker = global.newTracker(R.xml.global_tracker);

			mTracker.put(id, appTracker);
		}

		return mTracker.get(id);
	}

	@Override
	public void onCreate() {
		Log.enableLog();
		Log.disableWriteToFile();
		String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),Settings.Secure.ANDROID_ID); 
		Log.e("android id >>"+android_id);
		// Parse has to be initialized before getCurrentInstallation is called on the next line.
		Parse.initialize(this, APP_ID,APP_KEY);
		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
		installation.put("UniqueId", android_id);
		// Runs asynchronously, and no callback is passed, so a failed save goes unreported.
		installation.saveInBackground();
	}

}
