/*
 * Shows the results of the search stored on MainActivity: a parallax header with the search
 * summary and result count, and a list of results when there are at most maxResults. The summary
 * starts with licence, or "---" when it is empty, then adds brand, model and color, skipping empty
 * and placeholder values. It also sends a screen-view hit named "Search Results" to the app's
 * analytics tracker.
 */
package com.ralnomex.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralnomex.R;
import com.ralnomex.activities.MainActivity;
import com.ralnomex.adapters.MultipleMatchListAdapter;
import com.ralnomex.application.RalnomexApplication;
import com.nirhart.parallaxscroll.views.ParallaxListView;

@SuppressLint("InflateParams")
public class MultipleMatchFragment extends Fragment {
	private MultipleMatchListAdapter adapter;
	private MainActivity context;
	private ParallaxListView lv;
	/**
	 * Result count above which the list is not filled; set to 10 in the constructor.
	 */
	private int maxResults;
	
	
	public MultipleMatchFragment(){
		maxResults = 10;
	}
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View rootView = inflater.inflate(R.layout.multiple_matches, container,
				false);
		// The header is inflated without a parent and later added to the list as its parallax
		// header.
		View v = inflater.inflate(R.layout.header_item, null, false);
		
		LinearLayout header = (LinearLayout) v.findViewById(R.id.parallax);
		TextView specific = (TextView) rootView.findViewById(R.id.specific);
        specific.setVisibility(View.GONE);
		
		context = (MainActivity) getActivity();
		TextView searchNumber = (TextView) v.findViewById(R.id.textView2);
		lv = (ParallaxListView) rootView.findViewById(R.id.match_list);
		
		Tracker tracker = ((RalnomexApplication) getActivity().getApplication()).getTracker(RalnomexApplication.TrackerName.APP_TRACKER);
		tracker.setScreenName("Search Results");
		tracker.send(new HitBuilders.AppViewBuilder().build());
		
		
		TextView searchText = (TextView) v.findViewById(R.id.number);
		String plate = ((MainActivity) getActivity()).licence;
		String brand1 = ((MainActivity) getActivity()).brand;
		String model1 = ((MainActivity) getActivity()).model;
		String color1 = ((MainActivity) getActivity()).color;
		
			// For example, plate "", brand "X", model "Select model" and color "Red" give "---, X,
			// Red".
			if(plate.equals("")){
				plate = "---";
			}if(!brand1.equals("Select brand") && !brand1.equals("")){
				plate = plate + ", " + brand1;
			}if(!model1.equals("Select model") && !model1.equals("")){
				plate = plate + ", " + model1;
			}if(!color1.equals("Select color") && !color1.equals("")){
				plate = plate + ", " + color1;
			}
			searchText.setText(plate);
		
		
		Log.d("search results count" + String.valueOf(context.searchResults.size()));
		
		// Here adapter stays null, so the list shows only the header.
		if (context.searchResults.size() > maxResults) {
			// The "specific" view is shown only when the results exceed the limit.
			specific.setVisibility(View.VISIBLE);
			searchNumber.setText("More than " + maxResults);
		}
		
		else {
			Log.d("nope");
			searchNumber.setText(String.valueOf(((MainActivity) getActivity()).searchResults.size()));
			adapter = new MultipleMatchListAdapter(context, ((MainActivity) getActivity()).searchResults);
		}

		// The header is added before setAdapter, so it sits above any result rows.
		lv.addParallaxedHeaderView(header);
		lv.setAdapter(adapter);
		return rootView;
	}

}
