package com.ralnomex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnotix.conceptlib.utils.Log;
import com.ralnomex.R;
import com.ralnomex.activities.ChatActivity;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.pojos.ChatRoom;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Lists chat rooms, each with an unread counter kept in the "counters" preferences under "user_"
 * plus the client id. The list can be filtered by client name or plate.
 */
public class ChatAdapter extends BaseAdapter implements Filterable {

	/**
	 * This field is static, so all instances share it. The filter replaces it with a new list
	 * object.
	 */
	public static ArrayList<ChatRoom> chatrooms;
	
	private MainActivity context;
	private LayoutInflater inflater;
	private Filter filter;
	private SharedPreferences sp;
	private ArrayList<ChatRoom> chatroomsOrig;

	public ChatAdapter(MainActivity context) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		sp = context.getSharedPreferences("counters", Context.MODE_PRIVATE);
		chatrooms = new ArrayList<ChatRoom>();
	}
	
	public void resetData() {
		// chatroomsOrig holds the full list from addAllItems. This restores it without notifying
		// the view.
		chatrooms =  chatroomsOrig;
	}

	public int getCount() {
		return chatrooms.size();
	}

	public void clearChats(){
		chatrooms.clear();
		notifyDataSetChanged();
	}
	public void addAllItems(ArrayList<ChatRoom> list){
		// Both fields point to the same list, so until a filter runs, clearChats also empties the
		// unfiltered list.
		this.chatrooms = list;
		notifyDataSetChanged();
		this.chatroomsOrig = list;
	}
	
	public void resetCounter(ChatRoom chat){
		// commit writes synchronously, so the getView pass that follows reads 0 and hides the
		// badge.
		sp.edit().putInt("user_"+ chat.getFk_client_id(), 0).commit();
		chat.setInChatActivity(true);

		notifyDataSetChanged();
	}
	public Object getItem(int position) {
		return true;
	}

	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		RoundedImageView photo;
		ImageView arrow;
		TextView name;
		TextView plate;
		TextView time;
		TextView count;
		TextView msg;
		RelativeLayout relative;
	}
	@SuppressLint("InflateParams")
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.chats_item, null);
			holder = new ViewHolder();
			holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.plate = (TextView) convertView.findViewById(R.id.car_reg);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.count = (TextView) convertView.findViewById(R.id.nr_msg);
			holder.msg = (TextView) convertView.findViewById(R.id.msg);
			holder.photo = (RoundedImageView) convertView.findViewById(R.id.profile_pic);
			holder.relative = (RelativeLayout) convertView.findViewById(R.id.relative);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		Typeface font = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "LicensePlate.ttf");
		Typeface font_name = Typeface.createFromAsset(context.getAssets(),"fonts/Lato-Bold.ttf");
		holder.name.setText(chatrooms.get(position).getClient_name() + "");
		holder.name.setTypeface(font_name);
		// Drops the first two and last two characters of the plate. An 8-character plate shows
		// characters 2 to 5. A plate shorter than 4 characters throws
		// StringIndexOutOfBoundsException.
		holder.plate.setText(chatrooms.get(position).getPlate().substring(2, chatrooms.get(position).getPlate().length()-2) + "");
		holder.plate.setTypeface(font);
		// An empty date is shown as it is, without going through TimeFormat.
		if(!chatrooms.get(position).getLast_message_date().equals(""))holder.time.setText(TimeFormat(chatrooms.get(position).getLast_message_date() + ""));
		else holder.time.setText(chatrooms.get(position).getLast_message_date() + "");
		// A counter of 0 or a missing counter hides the badge and uses normal weight. Otherwise
		// the count is shown in bold and copied into the room's new_chats.
		if(sp.getInt("user_"+ chatrooms.get(position).getFk_client_id(), 0) == 0){			
			holder.count.setVisibility(View.INVISIBLE);		
			
			Log.d("for user:" + chatrooms.get(position).getFk_client_id() +"IN IF");
			chatrooms.get(position).setNew_chats(0);
			holder.msg.setTypeface(Typeface.DEFAULT);
			
		}
		else{
			holder.count.setVisibility(View.VISIBLE);
			holder.count.setText(sp.getInt("user_"+ chatrooms.get(position).getFk_client_id(), 0) + "");

			chatrooms.get(position).setNew_chats(sp.getInt("user_"+ chatrooms.get(position).getFk_client_id(), 0));
			
			Log.d("for user:" + chatrooms.get(position).getFk_client_id() + " ELSE ");
			holder.msg.setTypeface(Typeface.DEFAULT_BOLD);
			
		}
		
		
		holder.msg.setText(chatrooms.get(position).getLast_message() + "");
		

		
		// An empty link loads the placeholder drawable. A null link clears the photo and the arrow,
		// which a recycled row may still show for another room.
		if(chatrooms.get(position).getProfile_pic()!=null){
			if(!chatrooms.get(position).getProfile_pic().equals(""))
				Picasso.with(context).load(chatrooms.get(position).getProfile_pic()).placeholder(R.drawable.profile_placeholder).into(holder.photo);
			else 				{
	Picasso.with(context).load(R.drawable.profile_placeholder).placeholder(R.drawable.profile_placeholder).into(holder.photo);

			}
			holder.arrow.setImageResource(R.drawable.icon_chevron_right_blue);
		}
		else {
			Picasso.with(context).cancelRequest(holder.photo);
			holder.photo.setImageDrawable(null);
			holder.arrow.setImageDrawable(null);
		}
		// The listener is set on every bind, so the captured position always matches the row now
		// shown.
		holder.relative.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, ChatActivity.class);
				i.putExtra("chatroom", chatrooms.get(position).getRoom_id());
				i.putExtra("name", chatrooms.get(position).getClient_name());
				i.putExtra("link", chatrooms.get(position).getProfile_pic());
				i.putExtra("userID", chatrooms.get(position).getFk_client_id());
				i.putExtra("clientID", chatrooms.get(position).getClientID());
				i.putExtra("room",chatrooms.get(position));
				
				// Marks the client as the current chat partner and zeroes its counter before the
				// chat opens. The result returns to MainActivity with request code 999.
				Manager.getManager(context).setChatingWith( chatrooms.get(position).getFk_client_id());

				resetCounter(chatrooms.get(position));

				ChatAdapter.this.notifyDataSetChanged();
				context.startActivityForResult(i,MainActivity.REQUEST_CODE);
			}
		});
		return convertView;
	}

	public String TimeFormat(String time) {

	    String formattedTime = "";
	    String dateString = time;
	    ParsePosition pos = new ParsePosition(0);
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd k:mm:ss");

	    Date stringDate = sdf.parse(dateString, pos);
	    if (stringDate == null) return formattedTime;
	    TimeZone tz = TimeZone.getDefault();
        long offset = tz.getOffset(stringDate.getTime()); 
               
        Date d1 = new Date(stringDate.getTime() + offset);
	    Calendar c = Calendar.getInstance();
	    if (d1 != null) {
	        c.setTime(d1);
	      String date = 
	        String.format("%02d", c.get(Calendar.DAY_OF_MONTH)) + "-" +String.format("%02d", (c.get(Calendar.MONTH)+1)) + "-" + c.get(Calendar.YEAR);
	      String hour = c.get(Calendar.HOUR_OF_DAY) +":";
	      if(hour.length() == 2) hour = "0"+hour;
	      hour += String.format("%02d", c.get(Calendar.MINUTE));
	      // Same conversion as ChatActivityAdapter.TimeFormat, but the time and the date are on
	      // separate lines.
	      formattedTime = hour + "\n" + date;
	    }
	     
	    return formattedTime;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ChatFilter();
		}

		return filter;
	}

	private class ChatFilter extends Filter {

		@Override
		protected FilterResults performFiltering(
				CharSequence constraint) {
			FilterResults results = new FilterResults();
			
			// Filter runs this off the UI thread. An empty query gives the full list. Otherwise
			// the query is matched as a case-insensitive substring of the name, then of the plate.
			// A room is added once even if both match.
			if (constraint == null || constraint.length() == 0) {

				results.values = chatroomsOrig;
				results.count = chatroomsOrig.size();

			} else {
				ArrayList<ChatRoom> nChat = new ArrayList<ChatRoom>();

				for (int i = 0; i < chatroomsOrig.size(); i++) {
					if (chatroomsOrig.get(i).getClient_name().toUpperCase().contains(constraint.toString().toUpperCase())){
						nChat.add(chatroomsOrig.get(i));
					}
					
					else if (chatroomsOrig.get(i).getPlate().toUpperCase().contains(constraint.toString().toUpperCase())){
						nChat.add(chatroomsOrig.get(i));

					}
				}
				results.values = nChat;
				results.count = nChat.size();

			}
			return results;
		}

		

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// This runs on the UI thread. Zero matches give a new empty list instead of the result
			// values.
			if(results.count==0){
				chatrooms = new ArrayList<ChatRoom>();
				notifyDataSetChanged();
				}else {
				chatrooms = (ArrayList<ChatRoom>) results.values;
	            notifyDataSetChanged();
	            }
			
		}
		
	}
}
