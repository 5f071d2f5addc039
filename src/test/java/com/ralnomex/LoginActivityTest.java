/*
 * Drives a Facebook sign-in from LoginActivity through to the server the test talks to. The test
 * taps the login image and checks the ProfileActivity intent it starts. It then checks the session
 * stored by SessionManagement and the Parse push channel. Next it opens ProfileActivity and waits
 * for the Facebook picture to become the server's first photo, marked as profile. Finally a second
 * LoginActivity built on the saved session must go straight to MainActivity and finish, while
 * channels reads the server's installation list to find this device's channels.
 */
package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.parse.ParseInstallation;
import com.ralnomex.activities.LoginActivity;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.SessionManagement;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	@Test
	public void facebookLoginRegistersSubscribesAndOpensProfileThenRelaunchOpensMain() throws Exception {
		HostSupport.startServer();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(3, ((ViewPager) login.findViewById(R.id.view_pager)).getAdapter().getCount());

		login.findViewById(R.id.imageView2).performClick();
		// Sign-in answers asynchronously, so the test waits for the next started activity; peek
		// leaves it queued for the get below.
		HostSupport.waitUntil("next screen", () -> shadowOf(login).peekNextStartedActivity() != null);

		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("firstTime", false));
		SessionManagement sm = new SessionManagement(login);
		// Registering the same facebook_id again returns the account's token, so it can be
		// compared with the one the app saved.
		String token = HostSupport.api("client-register", "facebook_id", "100001").getJSONObject("data").getString("token");
		assertEquals(token, sm.getToken());
		assertEquals("1", sm.getUserId());
		assertEquals("1990-05-21", sm.getBirthday());
		assertEquals("http://graph.facebook.com/100001/picture.png", LoginActivity.url);
		String installation = ParseInstallation.getCurrentInstallation().getInstallationId();
		// The match includes the quotes of the JSON text, so a channel list of ["user_10"] does
		// not count as containing user_1.
		HostSupport.waitUntil("push channel user_1", () -> channels(installation).contains("\"user_1\""));

		ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, next).setup().get();
		// Runs 400 ms of queued main-thread work so ProfileActivity can start sending the picture
		// before the wait.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		HostSupport.waitUntil("Facebook picture uploaded", () -> Manager.getManager(profile).getPhotosList().size() == 1);
		JSONObject photo = HostSupport.api("client-profile-get", "token", token).getJSONObject("data")
				.getJSONArray("photos").getJSONObject(0);
		assertEquals("1", photo.getString("isprofile"));
		// The app's photo list and the server must agree on the same link.
		assertEquals(Manager.getManager(profile).getPhotosList().get(0).getLink(), photo.getString("full_path"));

		LoginActivity relaunch = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(relaunch).getNextStartedActivity().getComponent().getClassName());
		assertTrue(relaunch.isFinishing());
	}

	/**
	 * Returns this installation's channels as JSON text, or "" when no entry matches or the
	 * request or parsing throws, which keeps the waiting condition false.
	 */
	private static String channels(String installationId) {
		try {
			JSONArray all = new JSONObject(HostSupport.get("http://app-backend.example/parse/classes/_Installation"))
					.getJSONArray("results");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).optString("installationId").equals(installationId)) {
					// optJSONArray gives null for a missing field, which String.valueOf turns into
					// "null", never matching a channel name.
					return String.valueOf(all.getJSONObject(i).optJSONArray("channels"));
				}
			}
		} catch (Exception e) {
			return "";
		}
		return "";
	}
}
