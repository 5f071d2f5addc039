package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnomex.activities.ChatActivity;
import com.ralnomex.adapters.ChatActivityAdapter;
import com.ralnomex.pojos.ChatMsg;
import com.ralnomex.stub.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

/** Room 3 (Mihai and Elena) seen on Mihai's phone; Elena's phone is a raw TLS chat socket. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

	/**
	 * The default zone is JVM-wide, so it is saved here and restored in close() after setup
	 * replaces it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private ActivityController<ChatActivity> chat;
	private ListView list;
	private Socket elena;
	/**
	 * A StringBuffer, since the reader thread appends while the test thread searches it.
	 */
	private final StringBuffer atElena = new StringBuffer();

	@Before
	public void elenaOnline() throws Exception {
		// The app formats timestamps in the default zone, so the expected time strings in these
		// tests hold only under GMT+07:00.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+07:00"));
		HostSupport.startServer();
		elena = SSLSocketFactory.getDefault().createSocket("node.app-backend.example", 8888);
		InputStream in = elena.getInputStream();
		// Reads single bytes until end of stream and casts each to char, so the texts compared
		// here stay plain ASCII; the loop also ends through the exception when close() shuts the
		// socket.
		new Thread(() -> {
			try {
				for (int c; (c = in.read()) >= 0;) atElena.append((char) c);
			} catch (Exception e) {
				// closed
			}
		}).start();
		// Order matters: this token logs the partner's socket in, and the next signIn leaves the
		// saved session as the phone's own user.
		String token = HostSupport.signIn("100003").getString("token");
		write("{\"type\":\"login\",\"data\":{\"token\":\"" + token + "\"}}");
		HostSupport.signIn("100002");
	}

	@After
	public void close() throws Exception {
		// chat is null when a test never opened the room or already destroyed it itself.
		if (chat != null) chat.pause().stop().destroy();
		elena.close();
		TimeZone.setDefault(zone);
	}

	private void openRoom3() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("chatroom", "3")
				.putExtra("name", "Popescu Elena").putExtra("link", "").putExtra("userID", "3").putExtra("clientID", "3");
		chat = Robolectric.buildActivity(ChatActivity.class, i).setup();
		list = (ListView) chat.get().findViewById(R.id.listView1);
		// The first socket write the app logs is its login, so nothing is sent before the app has
		// joined the server.
		HostSupport.waitUntil("socket login", () -> socketWrites() > 0);
	}

	/** Written on the chat socket so far, as the app logs it (login first). */
	private static long socketWrites() {
		return ShadowLog.getLogsForTag("ChatActivity").stream().filter(l -> l.msg.startsWith("Message sent on socket")).count();
	}

	private void write(String json) throws Exception {
		elena.getOutputStream().write(json.getBytes("UTF-8"));
	}

	private void elenaSends(String text) throws Exception {
		// The JSON is built by concatenation without escaping, so text must hold no quotes or
		// backslashes.
		write("{\"type\":\"msg\",\"data\":{\"ch\":\"3\",\"message\":\"" + text + "\"}}");
	}

	private void elenaGets(String text) throws Exception {
		// Searching for the text wrapped in quotes matches a whole JSON string value, so "older 9"
		// would not match inside "older 99".
		HostSupport.waitUntil("Elena's phone gets " + text, () -> atElena.indexOf("\"" + text + "\"") >= 0);
	}

	/** Once Elena gets it, the server has Mihai's connection in the room. */
	private void mihaiSaysHi() throws Exception {
		((EditText) chat.get().findViewById(R.id.enter_text)).setText("Hi Elena");
		chat.get().findViewById(R.id.send).performClick();
		elenaGets("Hi Elena");
	}

	private ChatMsg item(int position) {
		return (ChatMsg) list.getItemAtPosition(position);
	}

	private ChatMsg last() {
		// With an empty list this asks for position -1.
		return item(list.getCount() - 1);
	}

	@Test
	public void showsHistoryAndLoadsOlderPagesAtTheTop() throws Exception {
		// A hundred messages are stored before the room opens, more than the first page the checks
		// below expect.
		for (int n = 0; n < 100; n++) {
			elenaSends("older " + n);
		}
		elenaGets("older 99");
		openRoom3();
		// The first page holds exactly the 100 newest messages, ending with the last one sent.
		HostSupport.waitUntil("newest page", () -> list.getCount() == 100 && last().getMessage().equals("older 99"));
		// Scrolling to the top makes the app fetch an older page; the list then grows past 100 and
		// starts with the room's earliest seeded message.
		list.smoothScrollToPosition(0);
		HostSupport.waitUntil("older page", () -> list.getCount() > 100 && item(0).getMessage().equals("Hello Elena"));
		list.setSelection(0);
		// The oldest row is the phone user's own message (right side), and its timestamp is shown
		// in GMT+07:00.
		HostSupport.waitUntil("first row", () -> list.getChildAt(0).findViewById(R.id.msg_right) != null);
		assertEquals("19:00 03-05-2024", ((TextView) list.getChildAt(0).findViewById(R.id.timestamp_right)).getText().toString());
	}

	@Test
	public void sendsReceivesAndShowsOfflineBanner() throws Exception {
		openRoom3();
		EditText text = (EditText) chat.get().findViewById(R.id.enter_text);
		View send = chat.get().findViewById(R.id.send);
		// A single space counts as blank, so nothing is sent and a toast appears.
		text.setText(" ");
		send.performClick();
		assertEquals("You can't send blank messages", ShadowToast.getTextOfLatestToast());

		text.setText("Hi Elena");
		send.performClick();
		elenaGets("Hi Elena");
		HostSupport.waitUntil("own message", () -> last().getMessage().equals("Hi Elena"));
		// Type 1 marks the user's own message; type 0 below marks a received one.
		assertEquals(1, last().getType());
		elenaSends("Hi Mihai");
		HostSupport.waitUntil("received", () -> last().getMessage().equals("Hi Mihai"));
		assertEquals(0, last().getType());

		View banner = chat.get().findViewById(R.id.no_internet_connection);
		// A "ping_OP" broadcast with isConnected false shows the offline banner; true hides it and
		// makes the app log in on the socket again.
		chat.get().sendBroadcast(new Intent("ping_OP").putExtra("isConnected", false));
		HostSupport.waitUntil("offline banner", () -> banner.getVisibility() == View.VISIBLE);
		// Counted before reconnecting, so the wait can tell that a fresh login write happened.
		long writes = socketWrites();
		chat.get().sendBroadcast(new Intent("ping_OP").putExtra("isConnected", true));
		HostSupport.waitUntil("login again", () -> banner.getVisibility() == View.GONE && socketWrites() > writes);
		text.setText("Back online");
		send.performClick();
		elenaGets("Back online");
	}

	@Test
	public void longMessageSplitAcrossReadsArrivesWhole() throws Exception {
		openRoom3();
		mihaiSaysHi();
		// 100000 four-letter words and 99999 spaces make 499999 characters, far more than one
		// socket read, so the app must join the pieces.
		String big = String.join(" ", Collections.nCopies(100000, "word"));
		elenaSends(big);
		// The partner's buffer also has to show the text in full before the list is checked.
		elenaGets(big);
		HostSupport.waitUntil("long message", () -> last().getMessage().equals(big));
	}

	@Test
	public void emptyOrOddTimestampShowsNoTime() {
		// The adapter alone, with no server or activity, decides how a timestamp is shown.
		ChatActivityAdapter adapter = new ChatActivityAdapter(RuntimeEnvironment.getApplication());
		ChatMsg m = new ChatMsg();
		m.setMessage("Hi");
		adapter.addItemLeft(m);
		// Both an empty timestamp and one with dots as separators must leave the time field empty.
		for (String dt : new String[] {"", "03.05.2024 12:00"}) {
			m.setTimestamp(dt);
			assertEquals("", ((TextView) adapter.getView(0, null, null).findViewById(R.id.timestamp_left)).getText().toString());
		}
	}

	@Test
	public void readerStopsWhenTheServerClosesTheSocket() throws Exception {
		openRoom3();
		mihaiSaysHi();
		// Stopping the server closes the app's socket; the reader is done once no live thread has
		// SocketService in its stack. The finally block restarts the server for later tests.
		BackendServer.stop();
		try {
			HostSupport.waitUntil("reader done", () -> Thread.getAllStackTraces().values().stream()
					.noneMatch(stack -> Arrays.toString(stack).contains("SocketService")));
		} finally {
			HostSupport.startServer();
		}
	}

	@Test
	public void pingStopsWhenTheChatCloses() throws Exception {
		openRoom3();
		chat.pause().stop().destroy();
		// Cleared so close() does not destroy the activity a second time.
		chat = null;
		// Old broadcasts are cleared, the main looper's clock advances 21 seconds and a real
		// second passes for background threads; no "ping_OP" may be sent after the chat is
		// destroyed.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
		Thread.sleep(1000);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.noneMatch(i -> "ping_OP".equals(i.getAction())));
	}

	@Test
	public void leavingAChatOpenedFromANotificationWithoutItsProfile() throws Exception {
		// With the server down and only the chatroom and userID extras, the test passes if the
		// whole lifecycle throws nothing.
		BackendServer.stop();
		try {
			Intent i = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("fromNotification", true)
					.putExtra("chatroom", "3").putExtra("userID", "3");
			Robolectric.buildActivity(ChatActivity.class, i).setup().pause().stop().destroy();
		} finally {
			HostSupport.startServer();
		}
	}
}
