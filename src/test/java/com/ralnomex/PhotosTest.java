/*
 * Tests adding profile photos from the gallery and the camera, then choosing the profile picture
 * and deleting another photo. MediaStoreHost, registered under the media authority, acts as the
 * media store. It hands out numbered content Uris for files, answers a path query for a Uri, and
 * mints a Uri for a path through call. The tests use ProfileActivityTest's helpers to sign in,
 * open the edit screen and tap the add cell. They feed results back with receiveResult, then wait
 * until Manager's photo list and the server agree.
 */
package com.ralnomex;

import static com.ralnomex.ProfileActivityTest.add;
import static com.ralnomex.ProfileActivityTest.edit;
import static com.ralnomex.ProfileActivityTest.open;
import static com.ralnomex.ProfileActivityTest.profileOnServer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.ralnomex.activities.GalleryFullView;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.pojos.Image;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.SessionManagement;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

	/** The phone's media store: the gallery's pictures and the camera's output, by content Uri. */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * Only add fills this map and nothing removes entries, so numbers keep growing: the first
		 * file gets .../media/1, the second .../media/2.
		 */
		final Map<Uri, File> files = new HashMap<>();

		Uri add(File file) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, file);
			return uri;
		}

		/**
		 * Registers the file at path as a new picture and returns its Uri under EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String path, Bundle extras) {
			Bundle scanned = new Bundle();
			scanned.putParcelable(Intent.EXTRA_STREAM, add(new File(path)));
			return scanned;
		}

		/**
		 * The row holds only the file path, so only a projection of a single column fits it.
		 */
		@Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] {files.get(uri).getPath()});
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
	}

	/**
	 * A 40 by 30 JPEG at quality 90, a small but real image file to upload.
	 */
	static void writePicture(File file) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	@Test
	public void uploadsFromTheGalleryAndTheCamera() throws Exception {
		MediaStoreHost media = Robolectric.setupContentProvider(MediaStoreHost.class, "media");
		ProfileActivity a = open("100004");
		GridView grid = (GridView) edit(a).findViewById(R.id.gridView1);
		ArrayList<Image> photos = Manager.getManager(a).getPhotosList();
		// Counts below are relative to the photos the account already has.
		int before = photos.size();

		// Dialog item 1 is the gallery pick; item 2 below is the camera.
		IntentForResult pick = add(a, grid, 1);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File picture = File.createTempFile("gallery", ".jpg");
		writePicture(picture);
		// The result's data is the new content Uri, which the app resolves to the temp file
		// through query.
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media.add(picture)));
		HostSupport.waitUntil("the gallery upload", () -> photos.size() == before + 1);
		// delete returns true only if the file still exists, so the app must leave a gallery
		// picture in place.
		assertTrue(picture.delete());

		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.example.camera";
		camera.activityInfo.name = "Camera";
		// Without an activity for ACTION_IMAGE_CAPTURE the camera choice would find no app; this
		// resolve info gives it one.
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		IntentForResult shot = add(a, grid, 2);
		assertEquals(ProfileActivity.PHOTO_FROM_CAMERA, shot.requestCode);
		// The EXTRA_OUTPUT Uri is a key of media.files, so its file is where the test writes the
		// shot before answering.
		File taken = media.files.get(shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		writePicture(taken);
		shadowOf(a).receiveResult(shot.intent, Activity.RESULT_OK, null);
		HostSupport.waitUntil("the camera upload", () -> photos.size() == before + 2);
		// Unlike the gallery file, the camera's file must be gone once it has been uploaded.
		assertFalse(taken.exists());

		JSONArray onServer = profileOnServer(a).getJSONArray("photos");
		assertEquals(before + 2, onServer.length());
		// Index before + 1 is the second photo added, the camera one.
		String link = onServer.getJSONObject(before + 1).getString("full_path");
		assertEquals(photos.get(before + 1).getLink(), link);
		assertTrue(link.startsWith("https://app-backend.example/uploads/"));
		assertTrue(HostSupport.get(link).length() > 0);
	}

	@Test
	public void setsTheProfilePictureAndDeletesAnotherPhoto() throws Exception {
		ProfileActivity a = open("100013");
		GridView grid = (GridView) edit(a).findViewById(R.id.gridView1);
		ArrayList<Image> photos = Manager.getManager(a).getPhotosList();
		// Account 100013 starts with two photos; the third cell is the add cell.
		assertEquals(3, grid.getChildCount());
		String second = photos.get(1).getLink();

		// Tapping a photo opens GalleryFullView for a result, positioned on that photo: item 1
		// here.
		grid.getChildAt(1).findViewById(R.id.imageView1).performClick();
		IntentForResult full = shadowOf(a).getNextStartedActivityForResult();
		ActivityController<GalleryFullView> view = Robolectric.buildActivity(GalleryFullView.class, full.intent).setup();
		GalleryFullView g = view.get();
		assertEquals(1, ((ViewPager) g.findViewById(R.id.view_pager)).getCurrentItem());
		g.findViewById(R.id.set_profile_pic).performClick();
		SessionManagement sm = new SessionManagement(a);
		HostSupport.waitUntil("the new profile picture", () -> second.equals(sm.getProfilePic()));
		assertEquals("The picture has been set as profile", ShadowToast.getTextOfLatestToast());
		assertEquals("1", profileOnServer(a).getJSONArray("photos").getJSONObject(1).getString("isprofile"));
		g.onBackPressed();
		view.pause().stop().destroy();
		// Hands GalleryFullView's result back to the profile as the system would after it closes,
		// so the grid reloads.
		shadowOf(a).receiveResult(full.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());

		HostSupport.waitUntil("the grid", () -> grid.getChildCount() == 3);
		// Cell 1 now holds the profile picture and refuses deletion; cell 0 can be deleted.
		grid.getChildAt(1).findViewById(R.id.imageView2).performClick();
		assertEquals("You cannot delete your profile picture", ShadowToast.getTextOfLatestToast());
		grid.getChildAt(0).findViewById(R.id.imageView2).performClick();
		HostSupport.waitUntil("the deletion", () -> photos.size() == 1);
		assertEquals(second, photos.get(0).getLink());
		JSONArray onServer = profileOnServer(a).getJSONArray("photos");
		assertEquals(1, onServer.length());
		assertEquals(second, onServer.getJSONObject(0).getString("full_path"));
	}
}
