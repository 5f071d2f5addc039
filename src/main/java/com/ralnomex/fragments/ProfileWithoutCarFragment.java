/*
 * Shows the signed-in user's profile when no car is attached: name with age, a round profile
 * picture and a three-column photo grid. A button clears ProfileActivity's static car fields and
 * opens ProfileEditFragment so that a car can be entered. onCreateView sizes the grid and builds
 * its adapter before calling init. onResume runs init again, and notifyData rebuilds the adapter
 * from Manager's photo list.
 */
package com.ralnomex.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralnomex.R;
import com.ralnomex.activities.ProfileActivity;
import com.ralnomex.adapters.GridViewImageAdapter;
import com.ralnomex.application.RalnomexApplication;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.RoundedImageView;
import com.ralnomex.utils.SessionManagement;
import com.squareup.picasso.Picasso;

public class ProfileWithoutCarFragment extends Fragment {
	private GridView gridView;
	private int columnWidth;
	private GridViewImageAdapter galleryAdapter;
	private ProfileActivity context;
	private Typeface font_name;
	/**
	 * Root view kept from onCreateView so onResume and notifyData can reach its children.
	 */
	private View view;
	private SessionManagement sm;

	@Override  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((ProfileActivity) getActivity()).setNotEdit(true);
		View rootView = inflater.inflate(R.layout.profile_without_car, container, false); 
		
		gridView = (GridView) rootView.findViewById(R.id.gridView1);
		sm = new SessionManagement(getActivity());
		Log.d("car id is :" + sm.getCarId());
		
        // Get tracker.
        Tracker t = ((RalnomexApplication) getActivity().getApplication()).getTracker(
            RalnomexApplication.TrackerName.APP_TRACKER);

        t.setScreenName("Profile without car");

        t.send(new HitBuilders.AppViewBuilder().build());
		
		// Sets columnWidth, so it must run before the adapter below is created.
		InitilizeGridLayout();
		galleryAdapter = new GridViewImageAdapter((ProfileActivity) getActivity(), Manager.getManager(getActivity()).getPhotosList(), columnWidth-10, false);
		gridView.setAdapter(galleryAdapter);
		view = rootView;
		// Loaded before init, which applies it to the name text.
		font_name = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Bold.ttf");
		init(view);
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs after the superclass so the picture, name and button listener are refreshed each
		// time the fragment is shown again.
		init(view);
	}

	private void init(View rootView) {
		RoundedImageView photo = (RoundedImageView) rootView.findViewById(R.id.roundedImageView1);
		Picasso.with(getActivity())
		  .load(sm.getProfilePic())
		  .placeholder(R.drawable.profile_placeholder)
		  .resize(250, 250)
		  .centerCrop()
		  .into(photo);

		TextView tv = (TextView) rootView.findViewById(R.id.textView1);
		tv.setText(sm.getLastName() + " " + sm.getFirstName() + Manager.getManager(context).getAge(sm.getBirthday()));
		tv.setTypeface(font_name);
		
		Button ib = (Button) rootView.findViewById(R.id.ImageButton1);
		// init runs on every resume, so this listener is replaced each time rather than added
		// twice.
		ib.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blanks the car fields shared through ProfileActivity so the edit screen starts
				// with an empty car.
				ProfileActivity.plate = "";
				ProfileActivity.brand = "";
				ProfileActivity.model = "";
				ProfileActivity.color = "";
				FragmentManager fm = getActivity().getSupportFragmentManager();
				Fragment f = new ProfileEditFragment();
				// Added to the back stack so that pressing back returns to this profile instead of
				// leaving the activity.
				fm.beginTransaction().addToBackStack(null).replace(R.id.container, f).commit();
			}
		});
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
		// Older platforms lack getSize and throw NoSuchMethodError, so the deprecated getters
		// supply the width.
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { 
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		return point.x;
	}
	
	public void notifyData() {
		// Builds a fresh adapter over the current photo list so that changes to Manager's photos
		// appear in the grid.
		galleryAdapter = new GridViewImageAdapter((ProfileActivity) getActivity(), Manager.getManager(getActivity()).getPhotosList(), columnWidth-10, false);
		gridView.setAdapter(galleryAdapter);
		galleryAdapter.notifyDataSetChanged();
		Log.d("here");
	}
}
