package com.ralnomex.adapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnomex.R;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.pojos.People;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.RoundedImageView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class MultipleMatchListAdapter extends BaseAdapter {

	private ArrayList<People> list = new ArrayList<People>();

	// holds an instance of the LayoutInflater service in order to inflate xml
	private LayoutInflater inflater;

	private MainActivity context;
	private Typeface tf;
	private Typeface font_name;
	private Typeface font_car;
	/**
	 * Keeps the list passed in rather than a copy, so changes the caller makes to it appear after
	 * notifyDataSetChanged.
	 */
	public MultipleMatchListAdapter(MainActivity context, ArrayList<People> list) {
		this.inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		
		tf =  Typeface.createFromAsset(context.getAssets(),"LicensePlate.ttf");
		font_car = Typeface.createFromAsset(context.getAssets(),
				"fonts/Lato-Regular.ttf");
		font_name = Typeface.createFromAsset(context.getAssets(),
				"fonts/Lato-Bold.ttf");
	}

	// item count numbers
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder = null;
		
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.multiple_matches_item, null);

			holder = new ViewHolder();
			// Child views are looked up once, when the row is first inflated, and cached in the
			// tag.
			holder.counter = (Button) convertView.findViewById(R.id.btn_counter);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.registration = (TextView) convertView.findViewById(R.id.car_reg);
			holder.separator = (TextView) convertView.findViewById(R.id.separator);
			holder.car_type = (TextView) convertView.findViewById(R.id.car_type);
			holder.car_colour = (TextView) convertView
					.findViewById(R.id.car_colour);
			holder.photo = (RoundedImageView) convertView.findViewById(R.id.photo);
			holder.item_holder = (LinearLayout) convertView.findViewById(R.id.linearLayout1);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Numbering starts at one, so position 0 shows "1".
		holder.counter.setText(String.valueOf(position + 1));

		Picasso.with(context).load(list.get(position).getProfile_pic())
				.placeholder(R.drawable.profile_placeholder).resize(200, 200)
				.centerCrop().into(holder.photo);

		// Builds the text as the surname, a space, the given name, and then whatever getAge
		// returns for the birthdate, appended with no separator.
		holder.name.setText(list.get(position).getSurname() + " "
				+ list.get(position).getName()
				+ Manager.getManager(context).getAge(list.get(position).getBirthdate()));
		
		
		holder.name.setTypeface(font_name);
		
		holder.registration.setText(list.get(position).getPlate());
		holder.registration.setTypeface(tf);
		
		holder.car_type.setText(list.get(position).getBrand() + " " + list.get(position).getModel());
		holder.car_colour.setText(list.get(position).getColor());
		
		holder.car_type.setTypeface(font_car);
		holder.car_colour.setTypeface(font_car);
		
		holder.car_type.setTextColor(Color.GRAY);
		holder.car_colour.setTextColor(Color.GRAY);
		
		// If brand and model are both empty, the text is " ", which trims to "" and hides the
		// separator. Visibility is set both ways because a recycled row may carry an earlier
		// item's state.
		if(holder.car_type.getText().toString().trim().equals("")) {
			holder.separator.setVisibility(View.GONE);
		}
		else {
			holder.separator.setVisibility(View.VISIBLE);
		}
		// A new listener is set on every bind, so the captured position matches the row's current
		// item and not the one the row was first built for.
		holder.item_holder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.ChangeFragment(2,position);
			}
		});
		
		return convertView;
	}
	
	/**
	 * Cached child views of one row, filled once when the row is inflated.
	 */
	private class ViewHolder {
		Button counter;
		TextView name;
		TextView registration;
		TextView separator;
		TextView car_type;
		TextView car_colour;
		RoundedImageView photo;
		LinearLayout item_holder;
	}

}
