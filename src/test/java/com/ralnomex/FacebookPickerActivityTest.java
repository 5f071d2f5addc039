package com.ralnomex;

import static com.ralnomex.ProfileActivityTest.add;
import static com.ralnomex.ProfileActivityTest.edit;
import static com.ralnomex.ProfileActivityTest.open;
import static com.ralnomex.ProfileActivityTest.profileOnServer;
import static com.ralnomex.ProfileActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;

import com.facebook.Session;
import com.ralnomex.activities.FacebookPickerActivity;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.pojos.Image;
import com.ralnomex.utils.Manager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookPickerActivityTest {

	/** Does what the user does and waits for the grid the answer builds. */
	static void next(GridView grid, Runnable action) {
		Object shown = grid.getAdapter();
		action.run();
		HostSupport.waitUntil("the next grid", () -> grid.getAdapter() != shown);
	}

	@Test
	public void addsAPhotoFromAFacebookAlbum() throws Exception {
		ProfileActivity a = open("100007");
		Session s = Session.openActiveSession(a, false, Arrays.asList("user_photos"), null);
		HostSupport.waitUntil("the Facebook session", s::isOpened);
		ArrayList<Image> photos = Manager.getManager(a).getPhotosList();
		int before = photos.size();
		IntentForResult pick = add(a, (GridView) edit(a).findViewById(R.id.gridView1), 0);
		assertEquals(ProfileActivity.PHOTO_FROM_FACEBOOK, pick.requestCode);

		FacebookPickerActivity p = Robolectric.buildActivity(FacebookPickerActivity.class, pick.intent).setup().get();
		GridView grid = (GridView) p.findViewById(R.id.grid_view);
		View bar = p.getSupportActionBar().getCustomView();
		HostSupport.waitUntil("the albums", () -> grid.getChildCount() == 2);
		assertEquals("Cars", text(grid.getChildAt(1), R.id.textView1));
		next(grid, () -> grid.performItemClick(grid.getChildAt(0), 0, 0));
		assertEquals("Holidays 2", text(bar, R.id.title) + " " + grid.getCount());
		next(grid, p::onBackPressed);
		assertEquals("Albums", text(bar, R.id.title));
		next(grid, () -> grid.performItemClick(null, 1, 1));
		assertEquals(3, grid.getCount());
		grid.performItemClick(null, 2, 2);
		assertTrue(p.isFinishing());
		assertEquals("http://graph.facebook.com/photos/p23.png", shadowOf(p).getResultIntent().getStringExtra("link"));

		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(p).getResultIntent());
		HostSupport.waitUntil("the upload", () -> photos.size() == before + 1);
		JSONArray onServer = profileOnServer(a).getJSONArray("photos");
		assertEquals(before + 1, onServer.length());
		String link = photos.get(before).getLink();
		assertEquals(link, onServer.getJSONObject(before).getString("full_path"));
		assertEquals(HostSupport.get("http://graph.facebook.com/photos/p23.png"), HostSupport.get(link));
	}
}
