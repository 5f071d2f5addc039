/*
 * Holds helpers shared by the photo and edit tests, plus ProfileActivity's own checks. open signs
 * in by Facebook id, stores the Facebook picture link as LoginActivity would, and returns once a
 * fragment fills the container. edit, add and profileOnServer build on an activity opened that
 * way. The tests check which profile fragment a client with or without a car sees. They also check
 * that deleting the car switches fragments and clears it on the session and on the server.
 */
package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.fragments.ProfileEditFragment;
import com.ralnomex.fragments.ProfileWithCarFragment;
import com.ralnomex.fragments.ProfileWithoutCarFragment;
import com.ralnomex.utils.SessionManagement;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

	/** Signs in as LoginActivity leaves it (with the Facebook picture) and opens the own profile. */
	static ProfileActivity open(String facebookId) throws Exception {
		// Each call signs in anew, so a test can open two accounts in a row.
		HostSupport.startServer();
		HostSupport.signIn(facebookId);
		new SessionManagement(RuntimeEnvironment.getApplication())
				.setProfilePic("http://graph.facebook.com/" + facebookId + "/picture.png");
		ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
		HostSupport.waitUntil("the profile", () -> shown(a) != null);
		return a;
	}

	static Fragment shown(ProfileActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/** Opens the edit screen with the action bar's edit button. */
	static View edit(ProfileActivity a) {
		// btn is the action-bar button: on the profile it opens the edit screen, and on the edit
		// screen the tests use it to save.
		a.btn.performClick();
		HostSupport.waitUntil("the edit screen", () -> shown(a) instanceof ProfileEditFragment);
		// Returns the edit fragment's root view, where the tests find fields, spinners and the
		// photo grid.
		return shown(a).getView();
	}

	/** Taps the photo grid's add cell and the choice at index item of the dialog it opens. */
	static IntentForResult add(ProfileActivity a, GridView grid, int item) {
		// The add cell is the grid's last cell, after every photo.
		grid.getChildAt(grid.getCount() - 1).findViewById(R.id.imageView1).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// The chosen item starts an activity for result, returned so the test can answer it.
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** The signed-in client's profile as the server holds it. */
	static JSONObject profileOnServer(Activity a) throws Exception {
		return HostSupport.api("client-profile-get", "token", new SessionManagement(a).getToken()).getJSONObject("data");
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheProfileWithOrWithoutCar() throws Exception {
		ProfileActivity a = open("100012");
		// Account 100012 has a car and 100015 has none; the fragment shown depends on that.
		assertTrue(shown(a) instanceof ProfileWithCarFragment);
		View v = shown(a).getView();
		assertEquals("B111CAR", text(v, R.id.textView3));
		assertEquals("Ford Focus | Green", text(v, R.id.textView2));
		assertEquals(2, ((GridView) v.findViewById(R.id.gridView1)).getCount());

		ProfileActivity b = open("100015");
		assertTrue(shown(b) instanceof ProfileWithoutCarFragment);
		assertEquals(1, ((GridView) shown(b).getView().findViewById(R.id.gridView1)).getCount());
	}

	@Test
	public void deletesTheCar() throws Exception {
		ProfileActivity a = open("100013");
		shown(a).getView().findViewById(R.id.delete).performClick();
		HostSupport.waitUntil("the profile without car", () -> shown(a) instanceof ProfileWithoutCarFragment);
		SessionManagement sm = new SessionManagement(a);
		// Joined so one assertion covers both: "" only if id and plate are both empty.
		assertEquals("", sm.getCarId() + sm.getCarPlate());
		assertEquals(0, profileOnServer(a).getJSONArray("rows_cars").length());
	}
}
