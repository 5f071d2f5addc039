/*
 * Checks the chat-room list in MainActivity's right drawer for a signed-in seeded client. It
 * covers row texts, unread badges read from the "counters" preferences, the search filter, and
 * opening ChatActivity with the room's extras. The tall screen qualifier gives the list room to
 * lay rows out as child views, which is where row() looks for them. The zone is fixed so the time
 * strings hold.
 */
package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnomex.activities.ChatActivity;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.adapters.ChatAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ChatListTest {

	private final TimeZone zone = TimeZone.getDefault();
	private MainActivity main;
	private ListView chats;

	@Before
	public void openChatListAsAna() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
		HostSupport.startServer();
		HostSupport.signIn("100001");
		// The unread count is stored under "user_" plus the partner's user id before the activity
		// is built, so the first bind shows a badge of 3.
		counters().edit().putInt("user_2", 3).commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		chats = (ListView) main.findViewById(R.id.navigation_drawer_right);
		// Rows exist only once the rooms request has answered.
		HostSupport.waitUntil("rooms", () -> row("Rusu Paul") != null);
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static SharedPreferences counters() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("counters", Context.MODE_PRIVATE);
	}

	private View row(String name) {
		// Only laid-out children are searched; the result is null for a row not on screen.
		for (int i = 0; i < chats.getChildCount(); i++) {
			TextView t = (TextView) chats.getChildAt(i).findViewById(R.id.name);
			if (t != null && t.getText().toString().equals(name)) return chats.getChildAt(i);
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void showsRoomsWithCountersAndOpensAChat() {
		View mihai = row("Ionescu Mihai"), elena = row("Popescu Elena"), paul = row("Rusu Paul");
		assertEquals("B101RAL", text(mihai, R.id.car_reg));
		assertEquals("Your lights were on", text(mihai, R.id.msg));
		// Time and date are split by a newline and shown in the default zone.
		assertEquals("16:03\n01-05-2024", text(mihai, R.id.time));
		// A room with a counter shows the count in a visible badge and its last message in bold;
		// one without (checked below) has an invisible badge and the normal face.
		assertEquals(View.VISIBLE, mihai.findViewById(R.id.nr_msg).getVisibility());
		assertEquals("3", text(mihai, R.id.nr_msg));
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) mihai.findViewById(R.id.msg)).getTypeface());
		assertEquals("01:00\n03-05-2024", text(elena, R.id.time));
		assertEquals(View.INVISIBLE, elena.findViewById(R.id.nr_msg).getVisibility());
		assertEquals(Typeface.DEFAULT, ((TextView) elena.findViewById(R.id.msg)).getTypeface());
		// A room with no plate and no last message shows empty plate and time fields.
		assertEquals("", text(paul, R.id.car_reg));
		assertEquals("", text(paul, R.id.time));

		// The click starts ChatActivity with the room's ids and name, resets the counter to 0 and,
		// after the list refreshes, hides the badge.
		mihai.performClick();
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("1", chat.getStringExtra("chatroom"));
		assertEquals("2", chat.getStringExtra("userID"));
		assertEquals("2", chat.getStringExtra("clientID"));
		assertEquals("Ionescu Mihai", chat.getStringExtra("name"));
		assertEquals(0, counters().getInt("user_2", -1));
		HostSupport.waitUntil("badge hidden", () -> row("Ionescu Mihai").findViewById(R.id.nr_msg).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void filtersByNameOrPlate() {
		int all = chats.getChildCount();
		EditText search = (EditText) main.findViewById(R.id.search);
		// The match is case-insensitive; 2 children means the matching row plus the list's header,
		// which is why "nobody" below leaves 1.
		search.setText("mIHai");
		HostSupport.waitUntil("name match", () -> chats.getChildCount() == 2 && row("Ionescu Mihai") != null);
		// A partial plate matches as well.
		search.setText("b102");
		HostSupport.waitUntil("plate match", () -> chats.getChildCount() == 2 && row("Popescu Elena") != null);
		// Clicking a filtered row opens that room, so positions follow the filtered list.
		row("Popescu Elena").performClick();
		assertEquals("2", shadowOf(main).getNextStartedActivity().getStringExtra("chatroom"));
		search.setText("nobody");
		HostSupport.waitUntil("no match", () -> chats.getChildCount() == 1);
		search.setText("");
		HostSupport.waitUntil("all rooms", () -> chats.getChildCount() == all);
		// Only the click above started an activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void recycledRowOfARoomWithoutPhotoLinkShowsNoOtherPhoto() {
		View mihai = row("Ionescu Mihai");
		// Finds the room's index in the adapter's static room list.
		int paul = 0;
		while (!ChatAdapter.chatrooms.get(paul).getClient_name().equals("Rusu Paul")) paul++;
		ChatAdapter.chatrooms.get(paul).setProfile_pic(null);
		// Passing another room's row as convertView mimics recycling; the wrapped adapter is used
		// so the index needs no header offset.
		View row = ((HeaderViewListAdapter) chats.getAdapter()).getWrappedAdapter().getView(paul, mihai, chats);
		// Both the photo and the arrow must be cleared rather than keep the recycled row's images.
		assertNull(((ImageView) row.findViewById(R.id.profile_pic)).getDrawable());
		assertNull(((ImageView) row.findViewById(R.id.arrow)).getDrawable());
	}
}
