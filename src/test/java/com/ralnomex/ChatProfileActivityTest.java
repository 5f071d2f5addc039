package com.ralnomex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnomex.activities.ChatActivity;
import com.ralnomex.activities.ChatProfileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ChatProfileActivityTest {

	@Test
	public void chatPartnerNameOpensTheirProfile() throws Exception {
		HostSupport.startServer();
		HostSupport.signIn("100002");
		Intent room = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
				.putExtra("chatroom", "3").putExtra("name", "Popescu Elena").putExtra("link", "")
				.putExtra("userID", "3").putExtra("clientID", "3");
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, room).setup();
		// The logged socket login shows the activity has finished setting up.
		HostSupport.waitUntil("socket login", () -> ShadowLog.getLogsForTag("ChatActivity").stream()
				.anyMatch(l -> l.msg.startsWith("Message sent on socket")));
		View bar = chat.get().getSupportActionBar().getCustomView();
		assertEquals("Popescu Elena", ((TextView) bar.findViewById(R.id.name)).getText().toString());
		bar.findViewById(R.id.name).performClick();
		Intent open = shadowOf(chat.get()).getNextStartedActivity();
		chat.pause().stop().destroy();
		assertEquals(ChatProfileActivity.class.getName(), open.getComponent().getClassName());

		ChatProfileActivity a = Robolectric.buildActivity(ChatProfileActivity.class, open).setup().get();
		ViewPager photos = (ViewPager) a.findViewById(R.id.view_pager1);
		// The pager's adapter reaches three pages once the profile has loaded.
		HostSupport.waitUntil("profile", () -> photos.getAdapter().getCount() == 3);
		ImageView photo = (ImageView) a.findViewById(R.id.photo);
		// Idling with a duration advances the main looper's clock, so delayed posts from the image
		// load run; a plain idle only runs what is due now.
		HostSupport.waitUntil("photo", () -> {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			return photo.getDrawable() != null;
		});
		assertEquals("Popescu Elena", ((TextView) a.findViewById(R.id.textView1)).getText().toString());
		assertEquals("B102RAL", ((TextView) a.findViewById(R.id.textView2)).getText().toString());
		// The third field joins the car's model and colour with " | ".
		assertEquals("Volkswagen Golf | Black", ((TextView) a.findViewById(R.id.textView3)).getText().toString());
	}
}
