/*
 * Shows the signed-in user's profile when a car is attached: name with age, licence plate, car
 * description, a round profile picture and a three-column photo grid, and lets the user delete the
 * car. onCreateView sizes the grid, builds its adapter and then calls init, which fills the text
 * and picture from SessionManagement and ProfileActivity's static car fields. onResume runs init
 * again. The delete button posts to the server, and on an "ok" status it clears the stored car id
 * and plate and asks ProfileActivity to switch profile type. notifyData rebuilds the grid adapter
 * from Manager's photo list.
 */
package com.ralnomex.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralnomex.R;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.adapters.GridViewImageAdapter;
import com.ralnomex.application.RalnomexApplication;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.RoundedImageView;
import com.ralnomex.utils.SessionManagement;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileWithCarFragment extends Fragment {
	private GridView gridView;
	/**
	 * Pixel width of one grid column. InitilizeGridLayout sets it, and each adapter receives it
	 * minus 10.
	 */
	private int columnWidth;
	private GridViewImageAdapter galleryAdapter;
	private ProfileActivity context;
	private Typeface font_car, font_name;
	/**
	 * Root view kept from onCreateView so that onResume and notifyData can find its children
	 * again.
	 */
	private View view;
	private SessionManagement sm;

	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ProfileActivity) getActivity()).setNotEdit(true);
		View rootView = inflater.inflate(R.layout.profile_with_car, container, false); 
		view = rootView;
				
        // Get tracker.
        Tracker t = ((RalnomexApplication) getActivity().getApplication()).getTracker(
            RalnomexApplication.TrackerName.APP_TRACKER);

        t.setScreenName("Car profile");

        t.send(new HitBuilders.AppViewBuilder().build());

		gridView = (GridView) rootView.findViewById(R.id.gridView1);
		sm = new SessionManagement(getActivity());
		// Must run before the adapter is created, because the adapter takes columnWidth, which
		// stays zero until this call.
		InitilizeGridLayout();
		galleryAdapter = new GridViewImageAdapter((ProfileActivity) getActivity(), Manager.getManager(getActivity()).getPhotosList(), columnWidth-10, false);
		gridView.setAdapter(galleryAdapter);
		font_car = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf");
		font_name = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
		// Comes after both typefaces are loaded, because init applies font_name and font_car to
		// the text views.
		init(rootView);
		Button delete = (Button) rootView.findViewById(R.id.delete);
		ProfileActivity.buttonEffect(delete);
		delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The car id is read from the session when the button is clicked, not when the
				// view was created.
				DeleteCar(sm.getCarId());
			}
		});
		return rootView;
	}
	
	@Override
	public void onResume() {
		// Refreshes text and picture every time the fragment comes back to the foreground, so
		// session or car data changed on another screen is shown.
		init(view);
		super.onResume();
	}

	private void init(View rootView) {
		SessionManagement sm = new SessionManagement(getActivity());
		TextView tv = (TextView) rootView.findViewById(R.id.textView1);
		tv.setText(sm.getLastName() + " " + sm.getFirstName() + Manager.getManager(context).getAge(sm.getBirthday()));
		tv.setTypeface(font_name);
		TextView plate = (TextView) rootView.findViewById(R.id.textView3);
		plate.setText(ProfileActivity.plate);
		Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "LicensePlate.ttf");
		plate.setTypeface(tf);
		TextView car = (TextView) rootView.findViewById(R.id.textView2);
		// With no colour the text is "brand model". With a colour but no brand it is only the
		// colour. Otherwise it is "brand model | colour".
		if(ProfileActivity.color.equals("")) {
			car.setText(ProfileActivity.brand + " " + ProfileActivity.model);
		} else { 
			if(ProfileActivity.brand.equals("")) {
				car.setText(ProfileActivity.color);
			} else {
				car.setText(ProfileActivity.brand + " " + ProfileActivity.model + " | " + ProfileActivity.color);
			}
		}
		car.setTypeface(font_car);
		car.setTextColor(Color.GRAY);
		
		RoundedImageView photo = (RoundedImageView) rootView.findViewById(R.id.roundedImageView1);
		// Picasso loads the picture asynchronously and shows the placeholder until it arrives,
		// cropped to 250 by 250.
		Picasso.with(getActivity())
		  .load(sm.getProfilePic())
		  .placeholder(R.drawable.profile_placeholder)
		  .resize(250, 250)
		  .centerCrop()
		  .into(photo);
	}

	private void InitilizeGridLayout() {
		Resources r = getResources();
		float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				8.0F, r.getDisplayMetrics());

		// three columns with padding on both sides and between them
		columnWidth = (int) ((getScreenWidth() - (4.0F * padding)) / 3.0F);

		gridView.setNumColumns(3);
		gridView.setColumnWidth(columnWidth);
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
		gridView.setPadding((int) padding, (int) padding, (int) padding,
				(int) padding);
		gridView.setHorizontalSpacing((int) padding);
		gridView.setVerticalSpacing((int) padding);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private int getScreenWidth() {
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		// getSize may not exist on older platforms, so the NoSuchMethodError branch falls back to
		// the deprecated width and height getters.
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { 
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point.x;
	}
	
	private void DeleteCar(final String carID) {
		RequestQueue rq = Manager.getManager(getActivity()).getRequestQueue();
		// POSTs to the delete-car endpoint. The token and id go in as form parameters built in
		// getParams below.
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.CLIENT_DELETE_CAR,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject json;
							json = new JSONObject(response);
							// Any status other than "ok" leaves everything unchanged. A malformed
							// reply only prints a stack trace.
							if(json.getString("status").equals("ok")) {
								String data = json.getString("data");
								Log.d("data is:" + data);
								if(data != null) {
									// Clearing the id and plate marks the session as having no
									// car. should_reset flags the shared Manager state for a
									// refresh elsewhere.
									sm.setCarId("");
									sm.setCarPlate("");
									Manager.getManager(getActivity()).setShould_reset(true);
									// A fragment left before the answer has no activity to change.
									if (getActivity() != null) {
										((ProfileActivity) getActivity()).ChangeProfileType(1);
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network or server errors are only printed, and the profile stays as it
						// was.
						System.out.println("Error [" + error + "]");

					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Volley calls this when it builds the request body, so the token and car id are
				// read at send time.
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", sm.getToken());
				Log.d("current carid is:" + sm.getCarId());
				params.put("id", sm.getCarId());

				return params;
			}

		};
		// Adding request to the queue
		rq.add(postReq);
	}
	public void notifyData() {
		// When the grid holds exactly one item, the profile picture is reloaded at 300 by 300
		// before the grid is rebuilt.
		if(galleryAdapter.getCount() == 1)
		Picasso.with(getActivity())
        .load(sm.getProfilePic())
        .placeholder(R.drawable.profile_placeholder)
        .resize(300, 300)
        .centerCrop()
        .into((RoundedImageView) view.findViewById(R.id.roundedImageView1));
		// A new adapter is built over the current photo list instead of changing the old one, so
		// removed or added photos always appear.
		galleryAdapter = new GridViewImageAdapter((ProfileActivity) getActivity(), Manager.getManager(getActivity()).getPhotosList(), columnWidth-10, false);
		gridView.setAdapter(galleryAdapter);
		galleryAdapter.notifyDataSetChanged();
		Log.d("here");
	}
}
