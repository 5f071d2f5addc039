/*
 * Drives the grid and list gallery adapters directly through setData(albums, photos): with only
 * photos they show photo cells, with only albums they show album cells, and the grid counts
 * nothing when both are given. Cells are built with getView against real GridView and ListView
 * parents, then rebound by passing the old cell back in.
 */
package com.talnotix.conceptlib.facebookutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.talnotix.conceptlib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FacebookGalleryAdaptersTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final ArrayList<FacebookAlbum> albums = new ArrayList<>(Arrays.asList(
			new FacebookAlbum("a1", "Holidays", "p11"), new FacebookAlbum("a2", "Cars", "p21")));
	private final ArrayList<FacebookPhoto> photos = new ArrayList<>(Arrays.asList(
			photo("p21", "Logan"), photo("p22", ""), photo("p23", "")));

	private static FacebookPhoto photo(String id, String name) {
		String url = "http://graph.facebook.com/photos/" + id + ".png";
		return new FacebookPhoto(id, name, url, url);
	}

	@Test
	public void gridShowsAlbumNamesAndBarePhotos() {
		FacebookGalleryGridAdapter grid = new FacebookGalleryGridAdapter(activity);
		GridView parent = new GridView(activity);
		// imageWidth is static and shared by every grid adapter, so it is restored to 0 in
		// finally; getView must copy it into each cell's layout width.
		FacebookGalleryGridAdapter.imageWidth = 120;
		try {
			grid.setData(null, photos);
			assertEquals(3, grid.getCount());
			View cell = grid.getView(2, null, parent);
			assertEquals(120, cell.getLayoutParams().width);
			TextView text = (TextView) cell.findViewById(R.id.textView1);
			assertEquals(View.GONE, text.getVisibility());

			grid.setData(albums, null);
			assertEquals(2, grid.getCount());
			assertSame(albums.get(1), grid.getItem(1));
			// Passing the old cell as convertView must return that same view, so text still refers
			// to the recycled TextView and now shows the album bound into it.
			assertSame(cell, grid.getView(1, cell, parent));
			assertEquals(View.VISIBLE, text.getVisibility());
			assertEquals("Cars", text.getText().toString());

			grid.setData(albums, photos);
			assertEquals(0, grid.getCount());
		} finally {
			FacebookGalleryGridAdapter.imageWidth = 0;
		}
	}

	@Test
	public void listShowsPhotoNamesOnlyWhenAsked() {
		FacebookGalleryListAdapter list = new FacebookGalleryListAdapter(activity);
		ListView parent = new ListView(activity);
		list.setData(null, photos);
		assertEquals(3, list.getCount());
		View row = list.getView(0, null, parent);
		TextView text = (TextView) row.findViewById(R.id.list_text);
		assertEquals("Logan", text.getText().toString());
		FacebookGalleryListAdapter.show_photo_names = false;
		try {
			list.getView(0, row, parent);
			assertEquals(View.GONE, text.getVisibility());
			// The album bound while the flag is off still shows its name, as checked after the
			// finally block: the flag hides photo names only.
			list.setData(albums, null);
			list.getView(0, row, parent);
		} finally {
			FacebookGalleryListAdapter.show_photo_names = true;
		}
		assertEquals(2, list.getCount());
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals("Holidays", text.getText().toString());
	}
}
