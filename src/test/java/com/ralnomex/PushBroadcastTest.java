/*
 * Sends Parse push payloads to the app as broadcasts and checks what they cause. Each push posts a
 * system notification with the message and raises a per-sender counter in the counters
 * preferences. While MainActivity runs, a single-sender push also reloads the chat list, fills the
 * menu's chat badge and swaps the people icon, and shows no dialog. A payload naming several
 * senders, or a join notice, shows a dialog. signedInMain waits for the first chat list before any
 * push, and room looks rooms up in ChatAdapter's static list.
 */
package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnomex.activities.MainActivity;
import com.ralnomex.adapters.ChatAdapter;
import com.ralnomex.pojos.ChatRoom;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushBroadcastTest {

	@Test
	public void pushFromOneSenderNotifiesCountsAndReloadsTheRunningChatList() throws Exception {
		MainActivity main = signedInMain();
		ListView menu = (ListView) main.findViewById(R.id.navigation_drawer);
		// Before any push the counter badge on row 2 is hidden.
		assertEquals(View.INVISIBLE, menu.getAdapter().getView(2, null, menu).findViewById(R.id.cnt).getVisibility());
		// The sender's account and room exist on the server before the push, so the reload can
		// find a room with client 10.
		String bogdan = HostSupport.api("client-register", "facebook_id", "100010").getJSONObject("data").getString("token");
		HostSupport.api("client-room-get", "token", bogdan, "id", "1");

		push("{\"alert\":\"Bogdan Tudor: Hello Ana\",\"user\":10}");
		HostSupport.waitUntil("room with Bogdan", () -> room("10") != null);

		// The notification id is the sender's user number, 10 here.
		Notification n = shadowOf(notifications()).getNotification(10);
		assertEquals("Bogdan Tudor: Hello Ana", shadowOf(n).getContentText().toString());
		// Each push adds 1 under user_<id>.
		assertEquals(1, counters().getInt("user_10", 0));
		HostSupport.waitUntil("chats counter", () -> "1".equals(chatsCounter(menu)));
		assertEquals(R.drawable.btn_people_message_2, shadowOf(shadowOf(main).getOptionsMenu()
				.findItem(R.id.action_people).getIcon()).getCreatedFromResId());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void pushFromSeveralSendersAndJoinNoticeShowADialog() throws Exception {
		signedInMain();
		// users is a string here, not an array, holding ["10"],["11"]; both ids are still counted,
		// and the array form is tested below.
		push("{\"alert\":\"You have new messages\",\"unreadMessages\":true,\"users\":\"[\\\"10\\\"],[\\\"11\\\"]\"}");
		ShadowLooper.idleMainLooper();
		assertEquals(1, counters().getInt("user_10", 0));
		assertEquals(1, counters().getInt("user_11", 0));
		// Notification 11 carries the summary, counting both senders.
		assertEquals("You have 2 new messages", shadowOf(notifications()).getNotification(11)
				.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
		assertEquals("You have new messages", dialogText());

		// Clears the recorded dialogs so dialogText reads the one from the next push.
		ShadowAlertDialog.reset();
		push("{\"alert\":\"RalnoMex: Alina Dobre has just joined RalnoMex and has received your message\",\"user\":11}");
		ShadowLooper.idleMainLooper();
		// user_11 was 1 from the first push, so the join notice raises it to 2.
		assertEquals(2, counters().getInt("user_11", 0));
		// The dialog drops the text before the first colon and space.
		assertEquals("Alina Dobre has just joined RalnoMex and has received your message", dialogText());
	}

	@Test
	public void pushListingSendersAsAnArrayCountsEachOfThem() {
		// No MainActivity runs here, so only the counters are checked.
		push("{\"alert\":\"You have new messages\",\"unreadMessages\":true,\"users\":[\"12\",\"13\"]}");
		ShadowLooper.idleMainLooper();
		assertEquals(1, counters().getInt("user_12", 0));
		assertEquals(1, counters().getInt("user_13", 0));
	}

	private static MainActivity signedInMain() throws Exception {
		HostSupport.startServer();
		HostSupport.signIn("100001");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for room 2 means the initial chat list has loaded before any push.
		HostSupport.waitUntil("chat rooms", () -> room("2") != null);
		return main;
	}

	/** The push service's part: Parse's receiver gets the payload as com.parse.Data. */
	private static void push(String data) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data));
	}

	private static ChatRoom room(String clientId) {
		for (ChatRoom r : ChatAdapter.chatrooms) {
			if (r.getFk_client_id().equals(clientId)) {
				return r;
			}
		}
		return null;
	}

	private static String chatsCounter(ListView menu) {
		TextView cnt = (TextView) menu.getAdapter().getView(2, null, menu).findViewById(R.id.cnt);
		// A hidden badge reads as "", so the wait ends only once it shows 1.
		return cnt.getVisibility() == View.VISIBLE ? cnt.getText().toString() : "";
	}

	private static String dialogText() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// The dialog's view is a TextView holding the message.
		return ((TextView) shadowOf(d).getView()).getText().toString();
	}

	private static SharedPreferences counters() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("counters", Context.MODE_PRIVATE);
	}

	private static NotificationManager notifications() {
		Application app = RuntimeEnvironment.getApplication();
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
