package com.ralnomex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnomex.R;
import com.ralnomex.pojos.ChatMsg;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class fixes the display of the chat messages. <br>
 * <br>
 * It will receive messages from the user and will place them either on the left
 * or on the right.
 *
 */

public class ChatActivityAdapter extends BaseAdapter {

	/**
	 * Two view types keep left and right rows in separate recycling pools; getViewTypeCount must
	 * return TYPE_MAX_COUNT, one more than the largest type value.
	 */
	private static final int TYPE_LEFT = 0;
	private static final int TYPE_RIGHT = 1;
	private static final int TYPE_MAX_COUNT = TYPE_RIGHT + 1;

	private LayoutInflater inflater;

	private ArrayList<ChatMsg> messages = new ArrayList<ChatMsg>();

	private Typeface tf;
	private Context context;

	public ChatActivityAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		this.context = context;
	}

	public int getCount() {
		return this.messages.size();
	}

	public Object getItem(int position) {
		return messages.get(position);
	}

	public int getItemViewType(int position) {
		// A message type of 0 uses the left layout. Any other value uses the right layout.
		return messages.get(position).getType() == 0 ? TYPE_LEFT : TYPE_RIGHT;
	}

	public ArrayList<ChatMsg> getAllItems() {
		return this.messages;
	}

	public void setItems(ArrayList<ChatMsg> msgList) {
		// The caller's list itself is kept, not a copy of it, and the add and clear methods below
		// change that same list.
		this.messages = msgList;
		notifyDataSetChanged();
	}

	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	public long getItemId(int position) {

		return position;
	}

	/**
	 * When a left chat item is added the adapters get and set data list for chat items will be notified.
	 * @param data
	 */
	public void addItemLeft(ChatMsg data) {
		messages.add(data);
		notifyDataSetChanged();
	}

	/**
	 * When a right chat item is added the adapters get and set data list for chat items will be notified.
	 * @param data
	 */
	public void addItemRight(ChatMsg data) {
		// Left, right and timestamp entries all go into one list. The side a row is drawn on comes
		// only from getType, not from which add method was called.
		messages.add(data);
		notifyDataSetChanged();
	}

	/**
	 * When a timestamp is added the adapters get and set data list for chat items will be notified.
	 * @param data
	 */
	public void addTimestamp(ChatMsg data) {
		messages.add(data);
		notifyDataSetChanged();
	}

	/**
	 * Clear all.
	 */
	public void clearAll() {
		messages.clear();
		notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		this.tf = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");

		int type = getItemViewType(position);
		// A recycled view always has this position's type, so its holder holds the matching left
		// or right TextViews.
		if (convertView == null) {
			holder = new ViewHolder();
			switch (type) {
			case TYPE_LEFT:
				convertView = inflater.inflate(R.layout.message_item_left, null);
				holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp_left);
				holder.msg = (TextView) convertView.findViewById(R.id.msg_left);
				holder.msg.setTypeface(tf);
				break;
			case TYPE_RIGHT:
				convertView = inflater.inflate(R.layout.message_item_right, null);
				holder.timestamp = (TextView) convertView.findViewById(R.id.timestamp_right);
				holder.msg = (TextView) convertView.findViewById(R.id.msg_right);
				holder.msg.setTypeface(tf);
				break;

			}
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.msg.setText(messages.get(position).getMessage());
		holder.timestamp.setText(TimeFormat(messages.get(position).getTimestamp()));
		return convertView;
	}

	/**
	 * This method formats the time using SimpleDateFormat class.
	 * @param time
	 * @return time
	 */
	public String TimeFormat(String time) {

		String formattedTime = "";
		String dateString = time;
		ParsePosition pos = new ParsePosition(0);
		// The k pattern is hour 1-24. When parsing, an hour of 24 is read as hour 0 of that day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd k:mm:ss");

		Date stringDate = sdf.parse(dateString, pos);
		// An empty or malformed timestamp is shown empty.
		if (stringDate == null) return formattedTime;
		
		TimeZone tz = TimeZone.getDefault();
        // This is the default zone's offset at the message time, added to the parsed value. In a
        // zone at UTC+2, a stored 10:05:00 is shown as 12:05.
        long offset = tz.getOffset(stringDate.getTime()); 
               
        Date d1 = new Date(stringDate.getTime() + offset);
		
		
		Calendar c = Calendar.getInstance();
		if (d1 != null) {
			c.setTime(d1);
		  String date = 
		    String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "-" +String.format("%02d", (c.get(Calendar.MONTH)+1)) + "-" + c.get(Calendar.YEAR);
		  String hour = c.get(Calendar.HOUR_OF_DAY) +":";
		  // Pads a one-digit hour, so "9:" becomes "09:". The result reads "HH:mm dd-MM-yyyy".
		  if(hour.length() == 2) hour = "0"+hour;
		  hour += String.format("%02d", c.get(Calendar.MINUTE));		  		  
		  formattedTime = hour + " " + date;
		}
		 
		return formattedTime;
	}

	// ===========================================================
	// Inner classes
	// ===========================================================
	private class ViewHolder {
		TextView msg;
		TextView timestamp;
	}
}
