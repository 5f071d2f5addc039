/*
 * Tests licence-plate search in MainActivity under Robolectric: after the HostSupport startServer
 * and signIn calls, the activity is built and the test waits for the search fragment. Helpers look
 * views up in whichever fragment is in the container at that moment. They type into the plate
 * field and press Enter or the search icon. Each test then waits for the fragment type the result
 * calls for (exact, several or no match) before reading its labels. The back, select and
 * openFilters helpers idle the main looper so queued UI work has run before the next lookup.
 */
package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralnomex.activities.ChatActivity;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.fragments.ExactMatchFragment;
import com.ralnomex.fragments.LicenceSearchFragment;
import com.ralnomex.fragments.MultipleMatchFragment;
import com.ralnomex.fragments.NotFoundFragment;
import com.ralnomex.utils.SessionManagement;

import java.time.LocalDate;
import java.time.Period;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

	/**
	 * The activity under test, rebuilt before every test, so no fragment or back stack carries
	 * over from one test to the next.
	 */
	private MainActivity main;

	@Before
	public void openSearchAsPaul() throws Exception {
		HostSupport.startServer();
		HostSupport.signIn("100015");
		// setup() takes the activity through create, start, post-create, resume and visible;
		// waitUntil then polls until the container holds the search fragment.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		HostSupport.waitUntil("search screen", () -> shown() instanceof LicenceSearchFragment);
	}

	@Test
	public void plateSearchShowsOneSeveralOrNoMatch() {
		// Lower case and surrounding spaces are typed on purpose: the exact-match screen must
		// still show B101RAL, so this form of the plate has to reach that single match.
		type(" b101 ");
		// enter dispatches only an ACTION_UP Enter event, so the search has to start from the key
		// release alone.
		enter();
		HostSupport.waitUntil("exact match", () -> shown() instanceof ExactMatchFragment);
		assertEquals("B101RAL", text(R.id.textView2));

		// back pops the result fragment and idles the looper, so the search fragment is in the
		// container again before search types into it.
		back();
		search("b10");
		HostSupport.waitUntil("several matches", () -> shown() instanceof MultipleMatchFragment);
		// Nine matches give the count label, the upper-cased query in the number label, a hidden
		// hint and a list with one row more than the matches.
		assertEquals("9", text(R.id.textView2));
		assertEquals("B10", text(R.id.number));
		assertEquals(View.GONE, view(R.id.specific).getVisibility());
		assertEquals(1 + 9, ((ListView) view(R.id.match_list)).getAdapter().getCount());

		back();
		search("ZZZ");
		HostSupport.waitUntil("no match", () -> shown() instanceof NotFoundFragment);
		assertEquals("No match found", ((TextView) shown().getView()).getText().toString());
	}

	@Test
	public void moreThanTenMatchesShowTheHintInsteadOfTheList() {
		search("B1");
		HostSupport.waitUntil("several matches", () -> shown() instanceof MultipleMatchFragment);
		// B1 gives more than ten matches, so the hint shows and the list keeps only its one extra
		// row, with no match rows.
		assertEquals(View.VISIBLE, view(R.id.specific).getVisibility());
		assertEquals("More than 10", text(R.id.textView2));
		assertEquals(1, ((ListView) view(R.id.match_list)).getAdapter().getCount());
	}

	@Test
	public void searchNeedsAFieldAndANetwork() {
		// With the field empty, Enter and the search icon give the same toast; once filters are
		// open, both give the filter message instead.
		enter();
		toast("Please add a license plate number");
		view(R.id.imageView2).performClick();
		toast("Please add a license plate number");

		openFilters();
		view(R.id.imageView2).performClick();
		toast("Please fill in at least one search field");
		enter();
		toast("Please fill in at least one search field");

		type("B101");
		// With no active network the toast must come before any request is made; after idling, the
		// search fragment is still the one shown.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		view(R.id.imageView2).performClick();
		toast("No internet connection");
		ShadowLooper.idleMainLooper();
		assertTrue(shown() instanceof LicenceSearchFragment);
	}

	@Test
	public void filterSearchByBrandModelAndColour() {
		openFilters();
		// With only the brand set, two matches come back and the summary label shows --- before
		// the brand.
		select(R.id.spinner1, "Dacia");
		view(R.id.imageView2).performClick();
		HostSupport.waitUntil("several matches", () -> shown() instanceof MultipleMatchFragment);
		assertEquals("2", text(R.id.textView2));
		assertEquals("---, Dacia", text(R.id.number));

		back();
		// Filters are opened again after back; brand, model and colour together narrow the result
		// to one plate, so the exact-match screen appears.
		openFilters();
		select(R.id.spinner1, "Dacia");
		select(R.id.spinner2, "Logan");
		select(R.id.spinner3, "Blue");
		view(R.id.imageView2).performClick();
		HostSupport.waitUntil("exact match", () -> shown() instanceof ExactMatchFragment);
		assertEquals("B109TOP", text(R.id.textView2));
	}

	@Test
	public void matchChosenFromTheListShowsItsProfile() {
		search("RAL");
		HostSupport.waitUntil("several matches", () -> shown() instanceof MultipleMatchFragment);
		ListView list = (ListView) view(R.id.match_list);
		// getChildAt reads only laid-out rows and returns null past them, so the test waits for
		// four children (the extra row plus three matches) before clicking one.
		HostSupport.waitUntil("rows", () -> list.getChildCount() == 1 + 3);
		list.getChildAt(2).findViewById(R.id.linearLayout1).performClick();
		HostSupport.waitUntil("profile", () -> shown() instanceof ExactMatchFragment);

		// The expected age is whole years from the birth date to today, so the assertion holds on
		// any run day; the day before the birthday it is one less than on the day itself.
		int age = Period.between(LocalDate.of(1992, 11, 2), LocalDate.now()).getYears();
		assertEquals("Popescu Elena, " + age, text(R.id.textView1));
		assertEquals("B102RAL", text(R.id.textView2));
		assertEquals("Volkswagen Golf | Black", text(R.id.textView3));
		assertEquals(3, ((ViewPager) view(R.id.view_pager1)).getAdapter().getCount());
		ImageView photo = (ImageView) view(R.id.photo);
		// The photo arrives asynchronously, so the drawable is polled until its bitmap is 200
		// pixels wide.
		HostSupport.waitUntil("photo", () -> ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 200);
	}

	@Test
	public void writeMessageOpensTheChatRoomWithTheMatch() throws Exception {
		search("B109TOP");
		HostSupport.waitUntil("profile", () -> shown() instanceof ExactMatchFragment);
		view(R.id.imageView2).performClick();
		// peek leaves the start request in place while polling, so getNext below can still take
		// it.
		HostSupport.waitUntil("chat", () -> shadowOf(main).peekNextStartedActivityForResult() != null);

		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(ChatActivity.class.getName(), started.intent.getComponent().getClassName());
		String token = new SessionManagement(main).getToken();
		// The room id and photo link are fetched from the same API with the session's token, so
		// the intent is compared against what the server returns rather than fixed values.
		JSONObject room = HostSupport.api("client-room-get", "token", token, "id", "10")
				.getJSONArray("data").getJSONObject(0);
		assertEquals(room.getString("room_id"), started.intent.getStringExtra("chatroom"));
		assertEquals("Tudor Bogdan", started.intent.getStringExtra("name"));
		assertEquals("15", started.intent.getStringExtra("userID"));
		assertEquals("10", started.intent.getStringExtra("clientID"));
		JSONObject photo = HostSupport.api("profile-client-get", "token", token, "id", "10")
				.getJSONObject("data").getJSONArray("photos").getJSONObject(0);
		assertEquals(photo.getString("full_path"), started.intent.getStringExtra("link"));
	}

	@Test
	public void roomAnswerAfterLeavingTheProfileOpensNoChat() {
		// The first pass clicks write-message and at once goes back, leaving that room request in
		// flight; the second pass clicks again and stays on the profile.
		for (int i = 0; i < 2; i++) {
			search("B109TOP");
			HostSupport.waitUntil("profile", () -> shown() instanceof ExactMatchFragment);
			view(R.id.imageView2).performClick();
			if (i == 0) {
				back();
			}
		}
		// Volley answers the two room requests in turn, so the first is in before the second.
		HostSupport.waitUntil("chat", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
		shadowOf(main).getNextStartedActivityForResult();
		// Only one chat may start: a second one would mean the answer for the profile that was
		// left also opened a chat.
		assertNull(shadowOf(main).getNextStartedActivityForResult());
	}

	/**
	 * Every helper below goes through shown(), so lookups always hit the current fragment, never
	 * one replaced by an earlier step.
	 */
	private Fragment shown() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	private View view(int id) {
		return shown().getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private TextView field() {
		return (TextView) view(R.id.editText1);
	}

	private void type(String plate) {
		field().setText(plate);
	}

	private void enter() {
		field().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
	}

	/**
	 * Resetting after the check means the next toast check cannot pass on an older toast.
	 */
	private void toast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}

	private void search(String plate) {
		type(plate);
		view(R.id.imageView2).performClick();
	}

	private void openFilters() {
		view(R.id.optional1).performClick();
		// Advances the main looper by one second, so work the click posted with a delay within
		// that time runs before the spinners are read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	/**
	 * Items are matched with equals against the spinner's items, so they must be plain Strings.
	 * Idling after setSelection lets the selection listener run. An item that is not offered fails
	 * the test instead of leaving that filter unset.
	 */
	private void select(int spinner, String item) {
		Spinner s = (Spinner) view(spinner);
		for (int i = 0; i < s.getCount(); i++) {
			if (item.equals(s.getItemAtPosition(i))) {
				s.setSelection(i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(item + " not offered");
	}

	private void back() {
		main.onBackPressed();
		ShadowLooper.idleMainLooper();
	}
}
