package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.EditText;

import com.google.android.gms.analytics.Tracker;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.application.RalnomexApplication;
import com.ralnomex.application.RalnomexApplication.TrackerName;
import com.ralnomex.fragments.NotFoundFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	@Test
	public void searchResultScreenReportsItsNameOnTheAppTrackerFromXml() throws Exception {
		HostSupport.startServer();
		HostSupport.signIn("100001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RalnomexApplication app = (RalnomexApplication) main.getApplication();
		Tracker tracker = app.getTracker(TrackerName.APP_TRACKER);
		// getTracker must hand back one Tracker for repeated calls, or the "&cd" check below would
		// read an object the screen never wrote to.
		assertSame(tracker, app.getTracker(TrackerName.APP_TRACKER));
		assertEquals("UA-00000000-1", tracker.get("&tid"));

		((EditText) main.findViewById(R.id.editText1)).setText("ZZ000ZZ");
		// The click starts a search for the text just typed; the wait that follows ensures the
		// not-found screen exists before its screen name is read.
		main.findViewById(R.id.imageView2).performClick();
		HostSupport.waitUntil("not found screen", () -> main.getSupportFragmentManager()
				.findFragmentById(R.id.container) instanceof NotFoundFragment);
		assertEquals("Search Results", tracker.get("&cd"));
	}
}
