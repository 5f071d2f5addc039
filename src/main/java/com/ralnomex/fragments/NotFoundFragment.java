/*
 * Builds the no-match screen in code, with no layout file: a full-size, grey, 18sp text in Lato
 * Regular. Each time the view is created, it records a "Search Results" screen view on the app's
 * analytics tracker.
 */
package com.ralnomex.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ralnomex.application.RalnomexApplication;

/**
 * Shown by MainActivity when a search finds nobody: one centred line of text.
 */
public class NotFoundFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		TextView text = new TextView(getActivity());
		text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		text.setGravity(Gravity.CENTER);
		// The size is in scaled pixels, so the text follows the user's font size setting.
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		text.setTextColor(Color.GRAY);
		// The font is loaded from assets on every onCreateView, so fonts/Lato-Regular.ttf must be
		// present in assets.
		text.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Lato-Regular.ttf"));
		text.setText("No match found");

		// The cast only holds while the app's Application class is RalnomexApplication.
		Tracker tracker = ((RalnomexApplication) getActivity().getApplication()).getTracker(RalnomexApplication.TrackerName.APP_TRACKER);
		tracker.setScreenName("Search Results");
		tracker.send(new HitBuilders.AppViewBuilder().build());

		return text;
	}
}
