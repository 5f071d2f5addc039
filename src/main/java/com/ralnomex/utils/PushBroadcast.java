/*
 * Handles incoming Parse pushes itself: it parses the JSON payload, bumps unread counters stored
 * as "user_<id>" in the "counters" preferences, sends a "chatNotify" broadcast and posts a
 * notification that opens MainActivity. In onPushReceive, pendingIntent is built before
 * notificationBuilder captures it, and notificationBuilder must run before notify, because
 * mBuilder is only set there.
 */
package com.ralnomex.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.talnotix.conceptlib.utils.Log;
import com.ralnomex.R;
import com.ralnomex.activities.MainActivity;
import com.parse.ParsePushBroadcastReceiver;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcast extends ParsePushBroadcastReceiver {
	
	private NotificationCompat.Builder mBuilder;
	private PendingIntent pendingIntent;
	private SharedPreferences sp;
	/**
	 * Compared case-insensitively with the alert text to detect the join announcement, which uses
	 * the fixed key user_-111 instead of a sender id.
	 */
	private String contains = "has just joined RalnoMex and has received your message";

	@Override
	protected void onPushOpen(Context context, Intent intent) {
		// this is for user clicking on the notification text
	}

	@Override
	protected void onPushReceive(Context ctx, Intent intent) {
		
		
		sp = ctx.getApplicationContext().getSharedPreferences("counters", Context.MODE_PRIVATE);
		JSONObject object = null;
		String message =  "New message";
		boolean newMessages = false;
		int id = 0;
		boolean containing = false;
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<Integer> userIds = new ArrayList<Integer>();
		
		try {
			// On a JSONException the fields parsed so far keep their values and the rest keep
			// their defaults, such as the "New message" text and id 0.
			object = new JSONObject(intent.getStringExtra("com.parse.Data"));
			Log.d(object.toString());
			message = object.getString("alert");
			if (message.toLowerCase().contains(contains.toLowerCase())){
				containing = true;
			}else {containing = false;}
			
			ids.clear();
			if (object.has("unreadMessages")) {
				newMessages = object.getBoolean("unreadMessages");
				String users = object.getString("users");
				
				// Keeps only digits and commas, so "[12, 34]" becomes "12,34" and yields ids 12
				// and 34; an empty value splits into one empty string, and Integer.parseInt then
				// throws NumberFormatException, which the JSONException handler does not catch.
				users = users.replaceAll("[^0-9,]","");
				Log.d("users : "+users);
				
				ids = new ArrayList<String>(Arrays.asList(users.split(",")));
				
				Log.d("array list"+ids);
				
				for(int j=0;j<ids.size();j++){
					Log.d("in for : "+j);
					id = Integer.parseInt(ids.get(j));
					userIds.add(id);
				}
			}
			
			if (object.has("user")) {
				id = object.getInt("user");
			}
			
		
		} catch (JSONException e) {
			
			e.printStackTrace();
		}
		
				
		Intent intny = new Intent(ctx, MainActivity.class);
		intny.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intny.putExtra("fromNotification", true);
		intny.putExtra("unreadMessages", newMessages);
		intny.putExtra("message", message);
		intny.putExtra("containing", containing);
		
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
		// extras on each push.
		pendingIntent = PendingIntent.getActivity(ctx, 0, intny, PendingIntent.FLAG_UPDATE_CURRENT);

		String resultString = message;
		// The counter shown is the number of sender ids for a multi-user push, the stored
		// user_-111 value for the join text, and otherwise the stored count plus one, so a user_5
		// value of 2 shows 3, matching the increment below.
		if (newMessages){
			notificationBuilder(userIds.size(), message, ctx);
		}else if (message.toLowerCase().contains(contains.toLowerCase())){
			
			Log.d("contains message");
			notificationBuilder(sp.getInt("user_-111", 1), message, ctx);
			sp.edit().putInt("user_-111", 1).commit();
			
		} else {
			notificationBuilder(sp.getInt("user_"+id, 0)+1, message, ctx);
		}
		
		Log.d("new messages :"+newMessages);
		
		
		if (newMessages){//multiple users
			for (int i = 0; i<userIds.size();i++){
				id =  userIds.get(i);
				sp.edit().putInt("user_"+id, sp.getInt("user_"+id, 0)+1).commit();
			}
		}else {//single user
			
			sp.edit().putInt("user_"+id, sp.getInt("user_"+id, 0)+1).commit();
		}
		
		
		Log.d("push counter is:"+sp.getInt("user_"+id, 0)+" for id : "+id);
		
	
		Intent i = new Intent("chatNotify");
		
		// Drops a "sender: " prefix, so "Sender: hi" becomes "hi"; a colon at the very end makes
		// substring throw, which is caught and leaves the text whole.
		if (!newMessages && resultString.contains(":")) {
			try {
				resultString = resultString.substring(resultString.indexOf(":")+2, resultString.length());
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
			
		i.putExtra("message", resultString);
		i.putExtra("from", "");
		i.putExtra("dt", "");
		i.putExtra("chatroom", "");
		i.putExtra("userID", String.valueOf(id));
		i.putExtra("fromPush", true);
		i.putExtra("newMessage", newMessages); //used to know if there are multiple senders of this push
		i.putExtra("updateCount", true);
		i.putExtra("containing", containing);
		i.putExtra("ids", userIds);
		ctx.getApplicationContext().sendBroadcast(i);
		

		
		NotificationManager mNotificationManager =
			    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

				// The user id is the notification id, so a later push for that id replaces the
				// previous notification; multi-user pushes use the last id from the list.
				mNotificationManager.notify(id, mBuilder.build());
		
	}
	
	
	
	private void notificationBuilder(int counter, String text, Context ctx){
		Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(),
				R.drawable.ic_launcher);
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		mBuilder =
		        new NotificationCompat.Builder(ctx)
		        .setSmallIcon(R.drawable.notification_icon)
		        .setLargeIcon(icon)
		        .setContentTitle("Next Lane")
		        .setSound(soundUri)
		        .setStyle(new NotificationCompat.BigTextStyle()
		        .bigText(text).setSummaryText("You have "+counter+" new messages"))
		        .setAutoCancel(true)
		        .setContentText(text)
		        .setContentIntent(pendingIntent);
	}
	
	
}
