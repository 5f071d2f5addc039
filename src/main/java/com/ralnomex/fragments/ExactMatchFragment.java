/*
 * Shows the search result that MainActivity marks as selected: photo, name with age, plate in a
 * licence-plate font, car description and a swipeable photo pager with a dot indicator. It records
 * a "Search Results" screen view on the app tracker. If the profile belongs to someone other than
 * the session user, a message button posts the token and the profile id to the client-room
 * endpoint. It then reads a room id from the reply and opens ChatActivity through the host
 * activity.
 */
package com.ralnomex.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralnomex.R;
import com.ralnomex.activities.ChatActivity;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.adapters.ProfileAdapter;
import com.ralnomex.application.RalnomexApplication;
import com.ralnomex.pojos.Image;
import com.ralnomex.pojos.People;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.RoundedImageView;
import com.ralnomex.utils.SessionManagement;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExactMatchFragment extends Fragment{

	private MainActivity context;
	private Tracker tracker;
	private SessionManagement sm;	
	private Button write_msg;
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		sm = new SessionManagement(getActivity());
		View rootView = inflater.inflate( 
				R.layout.exact_match, container, false); 




		// Needs the host to be MainActivity with searchResults filled and selectedResult a valid
		// index; otherwise the cast or get throws here.
		final People p = ((MainActivity) getActivity()).searchResults.get(
				((MainActivity) getActivity()).selectedResult);

		RoundedImageView photo = (RoundedImageView) rootView.findViewById(R.id.photo);
		TextView name = (TextView) rootView.findViewById(R.id.textView1);
		TextView plate = (TextView) rootView.findViewById(R.id.textView2);
		TextView car_info = (TextView) rootView.findViewById(R.id.textView3);
		ViewPager vp = (ViewPager) rootView.findViewById(R.id.view_pager1);;
		Typeface tf = Typeface.createFromAsset (getActivity().getAssets(), "LicensePlate.ttf");
		Typeface font_car = Typeface.createFromAsset (getActivity().getAssets(), "fonts/Lato-Regular.ttf");
		Typeface font_name = Typeface.createFromAsset (getActivity().getAssets(), "fonts/Lato-Bold.ttf");
		plate.setTypeface(tf);
		name.setTypeface(font_name);
		car_info.setTypeface(font_car);
		car_info.setTextColor(Color.GRAY);
		Log.d("Current:"+sm.getUserId());
		Log.d("Profile:"+p.getId());
		tracker = ((RalnomexApplication) getActivity().getApplication()).getTracker(RalnomexApplication.TrackerName.APP_TRACKER);
		tracker.setScreenName("Search Results");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		write_msg = (Button) rootView.findViewById(R.id.imageView2); 
		// Hides the message button on the user's own profile, so nobody can open a chat with
		// themselves.
		if (sm.getUserId().equals(p.getId()))
		{
			write_msg.setVisibility(View.GONE);
		}
		else
		{
			write_msg.setVisibility(View.VISIBLE);
			buttonEffect(write_msg);
			write_msg.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// Disable the button briefly to avoid repeated taps
					write_msg.setEnabled(false);
					// The button comes back after 2000 ms, while the request below is sent at
					// once, so taps inside that window can't queue duplicate room lookups.
					new Handler().postDelayed(new Runnable() { 

						@Override
						public void run() {

							write_msg.setEnabled(true);
						}

					}, 2000);
					ClientRoomGet(p);
				}
			});		
		}

		Picasso.with(getActivity()).load(p.getProfile_pic())
		.placeholder(R.drawable.profile_placeholder)
		.resize(200, 200).centerCrop()
		.into(photo);
		// Whatever getAge returns is appended directly after the name, with no separator added
		// here.
		name.setText(p.getSurname() + " " + p.getName() + 
				Manager.getManager(context).getAge(p.getBirthdate()));
		plate.setText(p.getPlate());
		// An empty colour gives "brand model", an empty brand with a colour gives the colour
		// alone, and otherwise both are joined, e.g. "Audi A4 | Red".
		if(p.getColor().equals("")){
			car_info.setText(p.getBrand() + " " + p.getModel());

		}
		else if(p.getBrand().equals("")){
			car_info.setText(p.getColor());
		}
		else
		{
			car_info.setText(p.getBrand() + " " + p.getModel() + " | " + p.getColor());
		} 
		ProfileAdapter pa;
		// Keeps the pager from being empty: with no photos it shows a single page built from the
		// profile picture link.
		if(p.getPhotos().size() == 0){
			ArrayList<Image> photos = new ArrayList<Image>();
			Image img = new Image();
			img.setLink(p.getProfile_pic());			
			photos.add(img);
			pa = new ProfileAdapter(getActivity(),photos); 
		}
		else
			pa = new ProfileAdapter(getActivity(),p.getPhotos());




		vp.setAdapter(pa);
		CirclePageIndicator mIndicator = (CirclePageIndicator)rootView.findViewById(R.id.indicator);
		// Binds the indicator after the adapter is set, so it has pages to draw dots for.
		mIndicator.setViewPager(vp);

		return rootView; 
	} 

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}



	/**
	 * Tints the background on ACTION_DOWN and clears it on ACTION_UP for press feedback. Returning
	 * false leaves the event unconsumed, so the click listener still fires.
	 */
	private static void buttonEffect(View button){
		button.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					v.getBackground().setColorFilter(0xe04c4ca6,PorterDuff.Mode.SRC_ATOP);
					v.invalidate();
					break;
				}
				case MotionEvent.ACTION_UP: {
					v.getBackground().clearColorFilter();
					v.invalidate();
					break;
				}
				} 
				return false;   
			}
		});
	} 

	/**
	 * Looks up the chat room for this profile with a POST queued on the shared Volley queue; the
	 * response and the error are both handled asynchronously on the listeners below.
	 */
	private void ClientRoomGet(final People people)
	{   
		RequestQueue rq = Manager.getManager(getActivity()).getRequestQueue();
		// Request a string response from the provided URL.
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.CLIENT_ROOM_GET,
				new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response) {
				Log.d(response);
				JSONObject json;
				// The room stays "" if the status isn't "ok", the data array is empty or the JSON
				// fails to parse. With several entries the last room_id wins, and the chat opens
				// even when the room is empty.
				String room="";
				try {
					json = new JSONObject(response);
					if(json.getString("status").equals("ok")){
						JSONArray data = json.getJSONArray("data");
						for(int i=0;i<data.length();i++){
							JSONObject o = data.getJSONObject(i);
							room = o.getString("room_id");
							Log.d("room id is : "+room); 
						}  
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A fragment left before the answer has no activity to open the chat from.
				if (getActivity() == null) {
					return;
				}
				Intent i = new Intent(getActivity() , ChatActivity.class);
				String n = people.getSurname() + " " + people.getName();
				i.putExtra("name",n);
				
				i.putExtra("chatroom",room);
				i.putExtra("link",people.getProfile_pic());
				// "userID" carries the session user and "clientID" carries the viewed profile, so
				// the two log lines below have their labels swapped.
				i.putExtra("userID", sm.getUserId());
				i.putExtra("clientID", people.getId());
				Log.d("client id :"+sm.getUserId());
				Log.d("userID: "+people.getId());
				// Started through the activity, so the result goes to MainActivity under its
				// REQUEST_CODE rather than to this fragment.
				getActivity().startActivityForResult(i, MainActivity.REQUEST_CODE);
			}
		},
		new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("Error [" + error + "]");
				// The toast needs a context, so it is skipped once the fragment has lost its
				// activity.
				if (getActivity() != null) {
					Toast.makeText(getActivity(), "Network error. Please try again", Toast.LENGTH_LONG).show();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams()
			{
				// Form fields sent with the POST: the session token and the id of the profile
				// being viewed.
				Map<String, String>  params = new HashMap<String, String>();
				params.put("token",sm.getToken());
				params.put("id",people.getId());

				return params;
			}

		};
		rq.add(postReq);
	}
}
