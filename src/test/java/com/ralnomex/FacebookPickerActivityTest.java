package com.ralnomex;

import static com.ralnomex.ProfileActivityTest.add;
import static com.ralnomex.ProfileActivityTest.edit;
import static com.ralnomex.ProfileActivityTest.open;
import static com.ralnomex.ProfileActivityTest.profileOnServer;
import static com.ralnomex.ProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.facebook.Session;
import com.ralnomex.activities.FacebookPickerActivity;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.pojos.Image;
import com.ralnomex.stub.BackendServer;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookPickerActivityTest {

	/** Does what the user does and waits for the grid the answer builds. */
	static void next(GridView grid, Runnable action) {
		// Compared by identity; an action that sets no new adapter makes the wait fail after
		// twenty seconds.
		Object shown = grid.getAdapter();
		action.run();
		HostSupport.waitUntil("the next grid", () -> grid.getAdapter() != shown);
	}

	@Test
	public void addsAPhotoFromAFacebookAlbum() throws Exception {
		ProfileActivity a = open("100007");
		// A Facebook session is opened and awaited before the picker starts.
		Session s = Session.openActiveSession(a, false, Arrays.asList("user_photos"), null);
		HostSupport.waitUntil("the Facebook session", s::isOpened);
		ArrayList<Image> photos = Manager.getManager(a).getPhotosList();
		int before = photos.size();
		// Position 0 of the edit grid asks for a Facebook photo; the started request carries
		// PHOTO_FROM_FACEBOOK.
		IntentForResult pick = add(a, (GridView) edit(a).findViewById(R.id.gridView1), 0);
		assertEquals(ProfileActivity.PHOTO_FROM_FACEBOOK, pick.requestCode);

		FacebookPickerActivity p = Robolectric.buildActivity(FacebookPickerActivity.class, pick.intent).setup().get();
		GridView grid = (GridView) p.findViewById(R.id.grid_view);
		View bar = p.getSupportActionBar().getCustomView();
		HostSupport.waitUntil("the albums", () -> grid.getChildCount() == 2);
		assertEquals("Cars", text(grid.getChildAt(1), R.id.textView1));
		next(grid, () -> grid.performItemClick(grid.getChildAt(0), 0, 0));
		// Title and count are joined, so an album named "Holidays" holding 2 photos gives
		// "Holidays 2".
		assertEquals("Holidays 2", text(bar, R.id.title) + " " + grid.getCount());
		HostSupport.waitUntil("the photo tiles", () -> grid.getChildCount() == 2);
		next(grid, () -> {
			p.onBackPressed();
			// Till the album grid comes, the grid lays its photo tiles out again as albums.
			assertEquals("Holidays", text(grid.getAdapter().getView(0, grid.getChildAt(0), grid), R.id.textView1));
		});
		assertEquals("Albums", text(bar, R.id.title));
		// Position 1 opens the second album, which holds 3 photos; position 2 below picks its
		// third photo and finishes the picker with the photo's link.
		next(grid, () -> grid.performItemClick(null, 1, 1));
		assertEquals(3, grid.getCount());
		grid.performItemClick(null, 2, 2);
		assertTrue(p.isFinishing());
		assertEquals("http://graph.facebook.com/photos/p23.png", shadowOf(p).getResultIntent().getStringExtra("link"));

		// The picker's result goes to ProfileActivity under the request intent that started it.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		// With no retry left the upload's retry policy gives the error back to Volley.
		Request<?>[] upload = new Request<?>[1];
		// The filter returns false, so nothing is cancelled; it only walks the queue to keep the
		// request sent to the upload URL.
		Manager.getManager(a).getRequestQueue().cancelAll(r -> {
			upload[0] = r.getUrl().equals(Constants.CLIENT_UPLOAD) ? r : upload[0];
			return false;
		});
		VolleyError timeout = new TimeoutError();
		try {
			// fail is reached only if retry returns instead of throwing.
			upload[0].getRetryPolicy().retry(timeout);
			fail("retried");
		} catch (VolleyError e) {
			assertSame(timeout, e);
		}
		// The finished upload adds one photo locally and one on the server, with the same link.
		HostSupport.waitUntil("the upload", () -> photos.size() == before + 1);
		JSONArray onServer = profileOnServer(a).getJSONArray("photos");
		assertEquals(before + 1, onServer.length());
		String link = photos.get(before).getLink();
		assertEquals(link, onServer.getJSONObject(before).getString("full_path"));
		// The server's copy must have the same content as the Facebook image.
		assertEquals(HostSupport.get("http://graph.facebook.com/photos/p23.png"), HostSupport.get(link));
	}

	@Test
	public void reportsAFailedGraphRequest() throws Exception {
		HostSupport.startServer();
		// startServer first gives a fresh request queue; stopping the server then makes the
		// picker's Graph request fail.
		BackendServer.stop();
		try {
			FacebookPickerActivity p = Robolectric.buildActivity(FacebookPickerActivity.class).setup().get();
			HostSupport.waitUntil("the error", p::isFinishing);
			assertEquals("Your Facebook photos could not be loaded, please try again", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarted for later tests.
			BackendServer.start();
		}
	}
}
