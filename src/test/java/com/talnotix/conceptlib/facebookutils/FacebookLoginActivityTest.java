/*
 * Exercises FacebookLoginActivity and FacebookLoginFragment against the com.facebook Session and
 * Request classes after HostSupport.startServer. Host and Frag record each session callback as a
 * string, so tests can assert how many callbacks a login, permission request or logout gives and
 * in which order. Each test begins with no active session, and loggedIn builds a Host, logs in and
 * waits for isUserLoggedIn. Graph answers and log lines arrive asynchronously, so every check
 * first waits through HostSupport.waitUntil.
 */
package com.talnotix.conceptlib.facebookutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.ralnomex.HostSupport;
import com.talnotix.conceptlib.utils.Log;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginActivityTest {

	public static class Host extends FacebookLoginActivity {
		/**
		 * Each entry is the callback kind plus the state, e.g. open OPENED, so one list equality
		 * checks both count and order; Frag keeps the same record.
		 */
		final List<String> calls = new ArrayList<>();

		public void onSessionOpen(Session s, SessionState state, Exception e) { calls.add("open " + state); }

		public void onSessionClose(Session s, SessionState state, Exception e) { calls.add("close " + state); }

		public void onSessionEvent(Session s, SessionState state, Exception e) { calls.add("event " + state); }
	}

	public static class Frag extends FacebookLoginFragment {
		final List<String> calls = new ArrayList<>();

		public void onSessionOpen(Session s, SessionState state, Exception e) { calls.add("open " + state); }

		public void onSessionClose(Session s, SessionState state, Exception e) { calls.add("close " + state); }

		public void onSessionEvent(Session s, SessionState state, Exception e) { calls.add("event " + state); }
	}

	@Before
	public void setUp() throws Exception {
		HostSupport.startServer();
		// The active session is static and outlives a test, so it is cleared here, or the next
		// login could reuse this test's session.
		Session.setActiveSession(null);
	}

	private static Host loggedIn() throws Exception {
		Host a = Robolectric.buildActivity(Host.class).setup().get();
		a.login("public_profile");
		HostSupport.waitUntil("login", a::isUserLoggedIn);
		return a;
	}

	@Test
	public void sessionCallbacksOncePerTransition() throws Exception {
		ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
		Host a = c.get();
		List<String> permission = new ArrayList<>();
		// The final list expects exactly three entries, one per request in call order; the one
		// made before login differs from the two made after it.
		a.requestPermission("email", (s, d, e) -> permission.add(s + " " + d + " " + e));

		a.login("email");
		// Login gives two entries, OPENING then OPENED, so a size of 2 means the session is open.
		HostSupport.waitUntil("open", () -> a.calls.size() == 2);
		assertTrue(a.isUserLoggedIn());
		// Neither the pause and resume nor the second login while open may add an entry: the list
		// asserted at the end has exactly one per state change.
		c.pause().resume();
		a.login("email");
		a.requestPermission("email", (s, d, e) -> permission.add(s + " " + d + " " + e));
		a.requestPermission("user_photos", (s, d, e) -> permission.add(s + " " + d + " " + e));
		HostSupport.waitUntil("permission", () -> permission.size() == 3);
		assertEquals(Arrays.asList("false false 3", "true true 0", "true true 0"), permission);
		// Granted permissions accumulate on the session, so user_photos is present alongside
		// email.
		assertTrue(Session.getActiveSession().getPermissions().contains("user_photos"));

		a.logout();
		// Logout adds one entry, close CLOSED, bringing the count to three.
		HostSupport.waitUntil("close", () -> a.calls.size() == 3);
		assertFalse(a.isUserLoggedIn());
		c.pause().resume();
		a.login("email");
		// After a close, login starts afresh and reports OPENING and OPENED again, five entries in
		// all.
		HostSupport.waitUntil("reopen", () -> a.calls.size() == 5);
		assertEquals(Arrays.asList("event OPENING", "open OPENED", "close CLOSED", "event OPENING",
				"open OPENED"), a.calls);
	}

	@Test
	public void graphCallsGiveUserPictureFriendsAlbumsAndPhotos() throws Exception {
		Host a = loggedIn();
		Map<String, Object> r = new HashMap<>();
		// Six graph calls go out together, each storing under its own key, so waiting for six keys
		// waits for every answer in any order.
		a.getGraphUser((s, d, e) -> r.put("user", d.getId() + " " + d.getFirstName() + " " + d.getLastName()));
		a.getProfilePicture(200, (s, d, e) -> r.put("picture", d));
		a.getUserFriends((s, d, e) -> r.put("friends", d.size() + " " + d.get(3).getId()));
		a.getUserAlbums((s, d, e) -> r.put("albums", d));
		a.getAlbumPhotos("a2", (s, d, e) -> r.put("photos", d));
		// An album id the graph does not know still reaches the callback, with null data and
		// FacebookHelper.REQUEST_FAILED last, so the wait for six keys cannot hang on it.
		a.getAlbumPhotos("a9", (s, d, e) -> r.put("missing", s + " " + d + " " + e));
		HostSupport.waitUntil("graph answers", () -> r.size() == 6);

		assertEquals("100001 Ana Pop", r.get("user"));
		assertEquals("http://graph.facebook.com/100001/picture.png", r.get("picture"));
		assertEquals("4 100099", r.get("friends"));
		StringBuilder albums = new StringBuilder();
		for (FacebookAlbum album : (List<FacebookAlbum>) r.get("albums")) {
			albums.append(album.getId()).append(' ').append(album.getName()).append(' ')
					.append(album.getCover_url()).append(';');
		}
		assertEquals("a1 Holidays http://graph.facebook.com/photos/p11.png;"
				+ "a2 Cars http://graph.facebook.com/photos/p21.png;", albums.toString());
		List<FacebookPhoto> photos = (List<FacebookPhoto>) r.get("photos");
		assertEquals(3, photos.size());
		assertEquals("p23", photos.get(2).getId());
		assertEquals("http://graph.facebook.com/photos/p23.png", photos.get(2).getPhotoURLThumb());
		assertEquals("false null " + FacebookHelper.REQUEST_FAILED, r.get("missing"));
	}

	@Test
	public void shareAndKeyHashAreLogged() throws Exception {
		Host a = loggedIn();
		File file = new File(Environment.getExternalStorageDirectory(), "te-fb/logs/log.log");
		// File logging is static state of Log, so it is switched on only around these calls and
		// switched off in finally.
		Log.enableWriteToFile("te-fb");
		try {
			a.share("RalnoMex", "Find the driver", "http://app-backend.example/",
					"http://graph.facebook.com/photos/p11.png");
			HostSupport.waitUntil("share", () -> read(file).contains("Shared as post"));
			PackageInfo info = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
			// A known three-byte signature is installed, so the expected key hash can be computed
			// below as Base64 of its SHA-1 digest.
			info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
			shadowOf(a.getPackageManager()).installPackage(info);
			a.getKeyHashString(a.getPackageName());
			// An absent package must log an error line rather than throw, since the assertions
			// after the finally look for that line.
			a.getKeyHashString("com.example.absent");
		} finally {
			Log.disableWriteToFile();
		}
		String log = read(file);
		// The share is visible only in the log: a debug line tagged FacebookHelper, followed by a
		// post id matching the pattern.
		assertTrue(log, log.matches("(?s).*\\]\\[D\\]\\[FacebookHelper\\] Shared as post 100001_\\d+\n.*"));
		String hash = Base64.getEncoder().encodeToString(
				MessageDigest.getInstance("SHA-1").digest(new byte[] {1, 2, 3}));
		assertTrue(log, log.contains("] KeyHash: " + hash + "\n"));
		assertTrue(log, log.matches("(?s).*\\]\\[E\\]\\[\\w+\\] No package com.example.absent\n.*"));
	}

	@Test
	public void fragmentReportsTransitionsAndAsksTheGraph() throws Exception {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Frag f = new Frag();
		// commitNow attaches the fragment synchronously, so login can be called on the next line
		// without idling the looper.
		host.getSupportFragmentManager().beginTransaction().add(f, "fb").commitNow();
		f.login("public_profile");
		HostSupport.waitUntil("open", f::isUserLoggedIn);
		List<String> friends = new ArrayList<>();
		f.getUserFriends((s, d, e) -> friends.add(d.get(0).getId()));
		HostSupport.waitUntil("friends", () -> !friends.isEmpty());
		assertEquals("100002", friends.get(0));
		f.logout();
		HostSupport.waitUntil("close", () -> f.calls.size() == 3);
		// The fragment reports the same three transitions, in the same order, as the activity.
		assertEquals(Arrays.asList("event OPENING", "open OPENED", "close CLOSED"), f.calls);
	}

	@Test
	public void helperNamesTheNullInput() throws Exception {
		// Each null argument must raise its own FacebookHelperException naming that input, for the
		// activity, callback and fragment overloads of login.
		FacebookHelper h = FacebookHelper.getInstance();
		Activity a = Robolectric.buildActivity(Activity.class).get();
		Session.StatusCallback cb = (s, state, e) -> { };
		assertEquals("Input Activity was null", assertThrows(FacebookHelperException.class,
				() -> h.login((Activity) null, cb)).getMessage());
		assertEquals("Input Session.StatusCallback was null", assertThrows(FacebookHelperException.class,
				() -> h.login(a, null)).getMessage());
		assertEquals("Input Fragment was null", assertThrows(FacebookHelperException.class,
				() -> h.login((Fragment) null, a, cb)).getMessage());
		assertTrue(new FacebookHelperException().getMessage().startsWith("No exception code has been set."));
	}

	/**
	 * A missing or unreadable file reads as empty text, so waitUntil keeps polling instead of
	 * failing before the log file exists.
	 */
	private static String read(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
