/*
 * Exercises ChatEntrySource on the app's SQLite database under Robolectric. It adds three entries,
 * two in room 5 and one in room 7. It checks reads, room lists, counts and the first deletable id,
 * then deletes one entry and checks again. The expected lists also fix the order each query
 * returns.
 */
package com.ralnomex;

import static org.junit.Assert.assertEquals;

import com.ralnomex.pojos.ChatEntry;
import com.ralnomex.pojos.ChatEntrySource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChatEntrySourceTest {

	@Test
	public void storesReadsCountsAndDeletesChatEntries() {
		ChatEntrySource source = new ChatEntrySource(RuntimeEnvironment.getApplication());
		source.open();
		// addEntry returns the entry as stored, so the fields read back must match those set.
		ChatEntry stored = source.addEntry(entry(2, 5, "2024-05-01 10:00:09", "second"));
		assertEquals("second", stored.getMessage());
		assertEquals("Bogdan", stored.getName());
		assertEquals(1, stored.getMessageType());
		source.addEntry(entry(1, 5, "2024-05-01 10:00:01", "first"));
		source.addEntry(entry(3, 7, "2024-05-01 10:00:05", "other"));

		assertEquals(Arrays.asList("second", "first"), messages(source.getChat(5)));
		assertEquals(Arrays.asList(5, 7), source.getChatRooms());
		assertEquals(2, source.getNumberOfChatsForChatRoom(5));
		// Room 5 holds ids 2 and 1, and the first deletable message is 1; once id 1 is deleted it
		// becomes 2.
		assertEquals(1, source.getFirstDeletableMessage(5));

		// deleteComment takes an entry id, not a room id.
		source.deleteComment(1);
		assertEquals(1, source.getNumberOfChatsForChatRoom(5));
		assertEquals(2, source.getFirstDeletableMessage(5));
		assertEquals(Arrays.asList("other", "second"), messages(source.getAllChats()));
		source.close();
	}

	/**
	 * The room number serves as both the chat user id and the room id; every other field is the
	 * same for all entries.
	 */
	private static ChatEntry entry(int id, int chat, String updated, String message) {
		ChatEntry e = new ChatEntry();
		e.setID(id);
		e.setChatUserID(chat);
		e.setUserID(10);
		e.setName("Bogdan");
		e.setLink("http://app-backend.example/uploads/10.png");
		e.setUpdated(updated);
		e.setChatRoomID(chat);
		e.setMessage(message);
		e.setMessageType(1);
		return e;
	}

	private static ArrayList<String> messages(ArrayList<ChatEntry> entries) {
		ArrayList<String> out = new ArrayList<String>();
		for (ChatEntry e : entries) {
			out.add(e.getMessage());
		}
		return out;
	}
}
