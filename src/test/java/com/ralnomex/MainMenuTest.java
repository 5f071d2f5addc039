/*
 * Checks MainActivity's navigation drawer reached through a saved session. Each tested row,
 * clicked by position, must start its screen, restore the licence search fragment, slide in the
 * right-hand drawer, share the app or open the store. The logout row must clear the session yet
 * keep the user id and picture. A second test, on a 320dp-high screen, scrolls the menu down and
 * back and expects its first row in place. openMain repeats the launch path through LoginActivity,
 * and click fires a row as a tap on the list would.
 */
package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import com.ralnomex.activities.LoginActivity;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.fragments.LicenceSearchFragment;
import com.ralnomex.utils.SessionManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Test
	public void menuRowsOpenTheirScreensAndLogoutKeepsUserIdAndPicture() throws Exception {
		HostSupport.startServer();
		HostSupport.signIn("100001");
		MainActivity main = openMain();
		SessionManagement sm = new SessionManagement(main);
		ListView menu = (ListView) main.findViewById(R.id.navigation_drawer);

		click(menu, 0);
		assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Switches fragments first, so row 1 must bring back LicenceSearchFragment, and the check
		// below requires it to do so without a back stack entry.
		main.ChangeFragment(1);
		ShadowLooper.idleMainLooper();
		click(menu, 1);
		ShadowLooper.idleMainLooper();
		assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LicenceSearchFragment);

		click(menu, 2);
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		// The display's part: frames drawn while the clock runs let the drawer slide in.
		Canvas screen = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
		// At most 50 frames of 20 ms, one second of clock, before the assertion decides.
		for (int frame = 0; frame < 50 && !drawer.isDrawerOpen(main.findViewById(R.id.navigation_drawer_right)); frame++) {
			ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
			main.getWindow().getDecorView().draw(screen);
		}
		assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.navigation_drawer_right)));

		click(menu, 4);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("RalnoMex mobile app"));

		click(menu, 5);
		// With no store app installed the rate row starts nothing; once com.android.vending is
		// known to the package manager the same row opens the market link.
		assertNull(shadowOf(main).getNextStartedActivity());
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(main.getPackageManager()).installPackage(store);
		click(menu, 5);
		assertEquals("market://details?id=com.nextlaneapp", shadowOf(main).getNextStartedActivity().getDataString());

		// Set just before logout so the assertions below show that logout leaves the picture.
		sm.setProfilePic("http://graph.facebook.com/100001/picture.png");
		click(menu, 7);
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertFalse(sm.isLoggedIn());
		assertEquals("", sm.getToken());
		assertEquals("1", sm.getUserId());
		assertEquals("http://graph.facebook.com/100001/picture.png", sm.getProfilePic());
		// Logout must store false under RanBefore: with the default true, a missing key would fail
		// this assertion too.
		assertFalse(main.getSharedPreferences("ranBefore", 0).getBoolean("RanBefore", true));
	}

	@Test
	@Config(qualifiers = "h320dp")
	public void menuScrollsOnAShortScreen() throws Exception {
		HostSupport.startServer();
		HostSupport.signIn("100001");
		ListView menu = (ListView) openMain().findViewById(R.id.navigation_drawer);
		// Thirty steps of 40 px down, then thirty of 40 px up, 1200 px each way, so the list
		// should end back at its top.
		for (int step : new int[] {40, -40}) {
			for (int i = 0; i < 30; i++) {
				menu.scrollListBy(step);
			}
		}
		assertEquals(0, menu.getFirstVisiblePosition());
		assertNotNull(menu.getChildAt(0).findViewById(R.id.drawer_name));
	}

	/** Launches the app as the user does with a saved session: LoginActivity passes it on to MainActivity. */
	private static MainActivity openMain() {
		// With a saved session LoginActivity starts MainActivity at once; that intent is reused so
		// MainActivity receives the same extras.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Intent next = shadowOf(login).getNextStartedActivity();
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	private static void click(ListView list, int position) {
		// getView with a null convertView builds a fresh row; the position also serves as the row
		// id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
