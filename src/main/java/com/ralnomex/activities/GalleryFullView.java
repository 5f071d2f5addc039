/*
 * Shows photos in a swipeable pager starting at the page given by the "position" extra and lets
 * the user make the shown photo their profile picture. The button takes the current page index as
 * an index into Manager's photo list, reads that photo's id and link, and passes them to Update.
 * Update posts the id and the session token through Manager's Volley queue while a non-cancelable
 * progress dialog blocks the screen. Only a reply with status "ok" and data "1" stores the link in
 * SessionManagement and sets Manager's should_reset flag. Back always ends with RESULT_OK and an
 * empty intent.
 */
package com.ralnomex.activities;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talnotix.conceptlib.utils.Log;
import com.ralnomex.R;
import com.ralnomex.adapters.GalleryFullViewAdapter;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.SessionManagement;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFullView extends ActionBarActivity{
	/**
	 * Supplies the token for the profile request and receives the new picture link after a
	 * confirmed change.
	 */
	private SessionManagement sm;
	
	@SuppressLint("InflateParams")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to the first page when the extra is absent.
		int position = getIntent().getIntExtra("position", 0);
		sm = new SessionManagement(this);
		
		setContentView(R.layout.gallery_full_view);
		
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		View v = LayoutInflater.from(this).inflate(R.layout.titleview2, null);
		
		ImageView btn_back = (ImageView) v.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ImageView btn2 = (ImageView) v.findViewById(R.id.btn_edit);
		// INVISIBLE rather than GONE, so the hidden edit button still keeps its place in the title
		// bar.
		btn2.setVisibility(View.INVISIBLE);
		
		Typeface font = Typeface.createFromAsset(this.getAssets(), "LicensePlate.ttf");
		TextView title = (TextView)v.findViewById(R.id.title);
		title.setTypeface(font);
		
		((TextView)v.findViewById(R.id.title)).setText("RALNOMEX");
		
		getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        getSupportActionBar().setDisplayShowCustomEnabled(true);
		
		final ViewPager vp = (ViewPager) findViewById(R.id.view_pager);
		GalleryFullViewAdapter adapter = new GalleryFullViewAdapter(this);
		
		vp.setAdapter(adapter);
		vp.setCurrentItem(position);
		
		Button btn_profile = (Button) findViewById(R.id.set_profile_pic);
		// Adds the press tint; the touch listener leaves events unconsumed, so the click listener
		// below still fires.
		buttonEffect(btn_profile);
		btn_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The pager index is used directly as an index into Manager's photo list.
				String photoID = Manager.getManager(GalleryFullView.this).getPhotosList().get(vp.getCurrentItem()).getId();
				String photoPath = Manager.getManager(GalleryFullView.this).getPhotosList().get(vp.getCurrentItem()).getLink();
				Update(photoID, photoPath);
			}
		});
	}
	
	@Override
	public void onBackPressed(){
		Intent result = new Intent();
		// The result is set before super.onBackPressed finishes the activity, and it is RESULT_OK
		// whether or not a picture was changed.
		setResult(RESULT_OK, result);
		super.onBackPressed();
	}
	
	private void Update(final String id, final String link){
		final ProgressDialog pb = new ProgressDialog(this);
		pb.setIndeterminate(true);
		pb.setMessage("Please wait...");
		// The dialog cannot be dismissed by the user; every path through both listeners below
		// dismisses it.
		pb.setCancelable(false);
		pb.show();
		RequestQueue rq = Manager.getManager(this).getRequestQueue();
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.CLIENT_PROFILE_CHANGE, 
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(response);
						JSONObject json;
						boolean status;
						try {
							json = new JSONObject(response);
							// True only when the status field equals "ok"; a missing status or
							// unparsable reply throws and ends the handler after dismissing the
							// dialog.
							status = json.getString("status").equals("ok");
						} catch (JSONException e) {
							e.printStackTrace();
							pb.dismiss();
							return;
						}
						try {
							if (status){
								// Only the value "1" counts as success; any other value closes the
								// dialog without a message.
								if (json.getString("data").equals("1")){
									// Local state changes only after the server has confirmed the
									// change.
									sm.setProfilePic(link);
									Manager.getManager(GalleryFullView.this).setShould_reset(true);
									Toast.makeText(getApplicationContext(), "The picture has been set as profile", Toast.LENGTH_LONG).show();
								}
							}
						} catch (JSONException e) {
							// a missing "data" field is ignored
						}
						pb.dismiss();
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						System.out.println("Error [" + error + "]");
						// Network errors and error HTTP statuses both end up here.
						Toast.makeText(getApplicationContext(), "Something went wrong, please try again", Toast.LENGTH_LONG).show();
						pb.dismiss();
					}
				}) {
			// Volley sends these pairs as the form-encoded body of the POST, reading the token
			// from sm when it builds the body.
			@Override 
			protected Map<String, String> getParams()
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", sm.getToken());
				params.put("id", id);
				return params;
			}
		};
		rq.add(postReq);
	}
	
	/**
	 * Static because it only touches the view it is given.
	 */
	private static void buttonEffect(View button){
		button.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN: {
			        	// Tints the background while the button is pressed; ACTION_UP or
			        	// ACTION_CANCEL clears the tint.
			        	v.getBackground().setColorFilter(0xe0006400,PorterDuff.Mode.SRC_ATOP);
			            v.invalidate();
			            break;
			        }
			        case MotionEvent.ACTION_UP:
			        case MotionEvent.ACTION_CANCEL: {
	
			        	v.getBackground().clearColorFilter();
			            v.invalidate();
			            break;
			        }
		        }
				// Returning false leaves the event unconsumed, so the button's own press handling
				// and click still run.
				return false;
			}
		});
	}
}
