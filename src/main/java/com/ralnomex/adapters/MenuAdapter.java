package com.ralnomex.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnomex.R;
import com.ralnomex.utils.RoundedImageView;
import com.ralnomex.utils.SessionManagement;
import com.squareup.picasso.Picasso;

public class MenuAdapter extends BaseAdapter {

	/**
	 * Labels are indexed by position in step with icons, and getCount reads only this array, so
	 * both must keep the same length. Row 0 shows the session user instead of its label, and row 6
	 * is an empty, disabled spacer.
	 */
	private String[] items = { "User", "Search car","Chats", "Profile", "Invite friends", "Rate app","", "Logout" };
	private Integer[] icons = { R.drawable.ic_launcher,R.drawable.ic_search, R.drawable.ic_people,
			R.drawable.ic_profile, R.drawable.ic_share,R.drawable.ic_rate,R.drawable.ic_drawer_transp, R.drawable.ic_logout };
			
	private LayoutInflater inflater;
	
	private Context context;
	private SessionManagement sm;
	
	/**
	 * Unread chat count shown on row 2's badge; it starts at zero.
	 */
	private int counter = 0;
	
	public MenuAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		
		this.context = context;
		
		this.sm = new SessionManagement(this.context);
	}

	@Override
	public int getCount() {
		return items.length;
	}
	
	public int getCounter() {
		return this.counter;
	}

	/**
	 * Each counter method triggers a full rebind so the badge shows the new value at once.
	 */
	public void incrementChatCounter() {
		this.counter++;
		notifyDataSetChanged();
		return;
	}
	
	public void resetChatCounter() {
		this.counter = 0;
		notifyDataSetChanged();
		return;
	}
	public void setChatCounter(int cnt) {
		this.counter = cnt;
		notifyDataSetChanged();
		return;
	}

	public void decrementChatCounter() {
		this.counter--;
		notifyDataSetChanged();
		return;
	}
	

	/**
	 * True for any counter value other than zero.
	 */
	public boolean hasUnread() {
		return (this.counter == 0)?false:true;
	}

	/**
	 * Returns its argument unchanged and touches no adapter state.
	 */
	public boolean setUnreadTrue(boolean unread) {
		return unread;
	}

	@Override
	public Object getItem(int position) {
		// Returns the label string for the position, including the empty label of the spacer row.
		return items[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// Each row has its own layout and holder, so a row is only recycled for its own position.
	@Override
	public int getViewTypeCount() {
		return items.length;
	}

	@Override
	public int getItemViewType(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View vi, ViewGroup parent) {
		View v = vi;
		
		// Recycled rows are reused only above Honeycomb; the else branch always inflates.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.HONEYCOMB) {
		
			ViewHolder	holder = null;
			
			// A null vi means there is no recycled row. Each position has its own view type, so a
			// recycled vi always comes from the same position and its tag holds the matching
			// holder.
			if (v == null) {

				switch (position) {
				 case 0:
					 v = inflater.inflate(
							R.layout.drawer_list_user_item, null);
					 holder = new ViewHolder();
					 holder.tv = (TextView) v.findViewById(R.id.drawer_name);
					 holder.profile = (RoundedImageView) v.findViewById(R.id.photo);
					 holder.plate =  (TextView) v.findViewById(R.id.drawer_plate);
					 
					 v.setTag(holder);
					break;
				case 1:
					v = inflater.inflate(
							R.layout.drawer_list_item2, null);
					holder = new ViewHolder();
					holder.iv = (ImageView) v.findViewById(R.id.iv);
					holder.tv = (TextView) v.findViewById(R.id.tv);
					 v.setTag(holder);
					break;
				case 2:
					v = inflater.inflate(R.layout.drawer_list_chat, null);
					
					holder = new ViewHolder();
					holder.iv = (ImageView) v.findViewById(R.id.iv);
					holder.tv = (TextView) v.findViewById(R.id.tv);
					holder.cnt = (TextView) v.findViewById(R.id.cnt);
					
					 v.setTag(holder);
					break;
				
				// Row 6 gets no holder and no tag. Its bind step below works on v directly, so a
				// null holder from getTag does no harm.
				case 6:
					v = inflater.inflate(R.layout.drawer_list_item, null);
					v.findViewById(R.id.view1).setVisibility(View.GONE);
					
					v.setEnabled(false);
					v.setOnClickListener(null);
					break;
				case 7:
					v = inflater.inflate(R.layout.drawer_list_logout, null);
					
					holder = new ViewHolder();
					holder.iv = (ImageView) v.findViewById(R.id.iv);
					holder.tv = (TextView) v.findViewById(R.id.tv);
					
					 v.setTag(holder);
					break;
				default:
					v = inflater.inflate(R.layout.drawer_list_item, null);
					
					holder = new ViewHolder();
					holder.iv = (ImageView) v.findViewById(R.id.iv);
					holder.tv = (TextView) v.findViewById(R.id.tv);
					
					 v.setTag(holder);
					break;
				}	
			} else {
				holder = (ViewHolder) v.getTag();
			}
			
			switch (position) {
			case 0:
					
			
				// An empty stored picture path loads the placeholder drawable itself. Otherwise
				// Picasso loads the stored value and shows the placeholder until it arrives. Both
				// are cropped to 300x300.
				if (sm.getProfilePic().equals("")) {
					Picasso.with(context).load(R.drawable.profile_placeholder)
							.placeholder(R.drawable.profile_placeholder)
							.resize(300, 300).centerCrop().into(holder.profile);
				} else {
					
					Picasso.with(context).load(sm.getProfilePic())
							.placeholder(R.drawable.profile_placeholder)
							.resize(300, 300).centerCrop().into(holder.profile);
				}
					
				// Last name comes first, then first name.
				holder.tv.setText(sm.getLastName() + " " + sm.getFirstName());
				
				// Set font plate
				Typeface font = Typeface.createFromAsset(context.getAssets(),
						"LicensePlate.ttf");
				// The typeface is created from the asset again on every bind of this row.
				holder.plate.setTypeface(font);
				
				// With no car id stored the plate text is blanked, even if a plate is stored.
				if (sm.getCarId().equals("")) {
					holder.plate.setText("");
				} else {
					
					holder.plate.setText(sm.getCarPlate());
					
				}	
				break;
			case 2:
				holder.iv.setImageResource(icons[position]);
				holder.tv.setText(items[position]);
				// A count of zero hides the badge with INVISIBLE, so the row keeps its space. A
				// count of 3, for example, shows "3".
				if (counter == 0) {
				
					holder.cnt.setVisibility(View.INVISIBLE);
					
				} else {
					holder.cnt.setVisibility(View.VISIBLE);
					
					holder.cnt.setText(String.valueOf(counter));
				}

				break;
				
			// Applied again on every bind, because the rebind path runs for recycled rows too.
			case 6:
				v.findViewById(R.id.view1).setVisibility(View.GONE);
				
				v.setEnabled(false);
				v.setOnClickListener(null);
				break;
			case 7:
				holder.iv.setImageResource(icons[position]);
				holder.tv.setText(items[position]);
				break;
			default:
				holder.iv.setImageResource(icons[position]);
				holder.tv.setText(items[position]);
				break;
			}
		}
		else {
			// This path ignores vi, so holder is always new. Here row 6 also gets a holder, whose
			// v field points to the divider.
			ViewHolder holder = null;
			
			switch (position) {
			 case 0:
				 v = inflater.inflate(
						R.layout.drawer_list_user_item, null);
				 holder = new ViewHolder();
				 holder.tv = (TextView) v.findViewById(R.id.drawer_name);
				 holder.profile = (RoundedImageView) v.findViewById(R.id.photo);
				 holder.plate =  (TextView) v.findViewById(R.id.drawer_plate);
				 
				 v.setTag(holder);
				break;
			case 1:
				v = inflater.inflate(
						R.layout.drawer_list_item2, null);
				holder = new ViewHolder();
				holder.iv = (ImageView) v.findViewById(R.id.iv);
				holder.tv = (TextView) v.findViewById(R.id.tv);
				 v.setTag(holder);
				break;
			case 2:
				v = inflater.inflate(R.layout.drawer_list_chat, null);
				
				holder = new ViewHolder();
				holder.iv = (ImageView) v.findViewById(R.id.iv);
				holder.tv = (TextView) v.findViewById(R.id.tv);
				holder.cnt = (TextView) v.findViewById(R.id.cnt);
				
				 v.setTag(holder);
				break;
			
			case 6:
				v = inflater.inflate(R.layout.drawer_list_item, null);
				holder = new ViewHolder();
				holder.v = (View) v.findViewById(R.id.view1);
				
				 v.setTag(holder);
				break;
			case 7:
				v = inflater.inflate(R.layout.drawer_list_logout, null);
				
				holder = new ViewHolder();
				holder.iv = (ImageView) v.findViewById(R.id.iv);
				holder.tv = (TextView) v.findViewById(R.id.tv);
				
				 v.setTag(holder);
				break;
			default:
				v = inflater.inflate(R.layout.drawer_list_item, null);
				
				holder = new ViewHolder();
				holder.iv = (ImageView) v.findViewById(R.id.iv);
				holder.tv = (TextView) v.findViewById(R.id.tv);
				
				 v.setTag(holder);
				break;
			}	
			
			switch (position) {
			case 0:
					
			
				if (sm.getProfilePic().equals("")) {
					Picasso.with(context).load(R.drawable.profile_placeholder)
							.placeholder(R.drawable.profile_placeholder)
							.resize(300, 300).centerCrop().into(holder.profile);
				} else {
					
					Picasso.with(context).load(sm.getProfilePic())
							.placeholder(R.drawable.profile_placeholder)
							.resize(300, 300).centerCrop().into(holder.profile);
				}
					
				holder.tv.setText(sm.getLastName() + " " + sm.getFirstName());
				
				// Set font plate
				Typeface font = Typeface.createFromAsset(context.getAssets(),
						"LicensePlate.ttf");
				holder.plate.setTypeface(font);
				
				if (sm.getCarId().equals("")) {
					holder.plate.setText("");
				} else {
					
					holder.plate.setText(sm.getCarPlate());
					
				}	
				break;
			case 2:
				holder.iv.setImageResource(icons[position]);
				holder.tv.setText(items[position]);
				if (counter == 0) {
				
					holder.cnt.setVisibility(View.INVISIBLE);
					
				} else {
					holder.cnt.setVisibility(View.VISIBLE);
					
					holder.cnt.setText(String.valueOf(counter));
				}

				break;
			case 6:
				// Uses the holder's divider reference, which is set only on this path.
				holder.v.setVisibility(View.GONE);
				
				v.setEnabled(false);
				v.setOnClickListener(null);
				break;
			case 7:
				holder.iv.setImageResource(icons[position]);
				holder.tv.setText(items[position]);
				break;
			default:
				holder.iv.setImageResource(icons[position]);
				holder.tv.setText(items[position]);
				break;
			}
		}
		return v;
	}

	/**
	 * Caches child view lookups. profile and plate are set only for row 0, cnt only for row 2, and
	 * v only for row 6 on the pre-Honeycomb path; unused fields stay null.
	 */
	private class ViewHolder{
		ImageView iv;
		RoundedImageView profile;
		TextView plate;
		TextView tv,cnt;
		View v;
	}
}
