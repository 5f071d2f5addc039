/*
 * Shows another user's chat profile. onCreate builds the views, the fonts and a photo pager, then
 * posts the user's id with the session token to the profile endpoint. The asynchronous response
 * fills in the name, the profile photo, the photo list behind the pager, and the car's plate and
 * description. A custom action bar supplies the title and a back button that hides the keyboard
 * before going back. The plate typeface in tf must be loaded before initActionBar runs, because
 * the title uses it.
 */
package com.ralnomex.activities;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.ralnomex.R;
import com.ralnomex.adapters.ProfileAdapter;
import com.ralnomex.pojos.Image;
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

public class ChatProfileActivity extends ActionBarActivity
{

	private ProfileAdapter adapter;
	private TextView name,plate,car_info;
	private RoundedImageView photo ;
	private Typeface tf;
	/**
	 * Backs the pager's adapter, so it must exist before the adapter is built. The server response
	 * appends to it and then notifies that adapter.
	 */
	private ArrayList<Image> imageList;
	private SessionManagement sm;
	/**
	 * Client id taken from the launching intent's "userID" extra and sent as the request's "id"
	 * parameter.
	 */
	private String userID;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		sm= new SessionManagement(this);

		// Empties the photo list held by the shared Manager each time this screen is created.
		Manager.getManager(this).getPhotosList().clear();
		setContentView(R.layout.exact_match);


		userID = getIntent().getStringExtra("userID");

		imageList = new ArrayList<Image>();

		photo = (RoundedImageView) findViewById(R.id.photo);

		name = (TextView) findViewById(R.id.textView1);
		plate = (TextView) findViewById(R.id.textView2);        
		car_info = (TextView) findViewById(R.id.textView3);

		ViewPager vp = (ViewPager) findViewById(R.id.view_pager1);

		tf = Typeface.createFromAsset(getAssets(),"LicensePlate.ttf");
		Typeface font_car = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
		Typeface font_name = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
		
		((Button)findViewById(R.id.imageView2)).setVisibility(View.GONE);
		
		plate.setTypeface(tf);
		name.setTypeface(font_name);
		car_info.setTypeface(font_car);
		car_info.setTextColor(Color.GRAY);

		// The adapter and indicator are wired to the pager while the list is still empty; pages
		// appear once the response fills imageList.
		adapter = new ProfileAdapter(this,imageList	);
		vp.setAdapter(adapter);
		CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(vp);

		// Runs after tf is assigned above, since the title text uses it; the profile request goes
		// out last.
		initActionBar();
		GetProfileForClient(userID);
	}

	/**
	 * Queues a POST on the shared Volley queue. getParams supplies the form fields token and id
	 * when the request is sent, and one of the two listeners below runs on completion.
	 */
	private void GetProfileForClient(final String fk_client_id)
	{
		RequestQueue rq = Manager.getManager(this).getRequestQueue();
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.PROFILE_CLIENT_GET,

				new Response.Listener<String>()
				{
					@Override
					public void onResponse(String response)
					{
			
										try
										{
											JSONObject resp = new JSONObject(response);
											// Any status other than "ok" skips every field update,
											// although the adapter is still notified below.
											if(resp.getString("status").equals("ok"))
											{
												JSONObject data = resp.getJSONObject("data");
												// The name is shown surname first: surname A and
												// name B give "A B".
												String name = data.getString("surname") + " " + data.getString("name");
												ChatProfileActivity.this.name.setText(name);
												JSONArray photos = data.getJSONArray("photos");
												for(int i=0;i<photos.length();i++)
												{
													JSONObject photo = photos.getJSONObject(i);
													// Each photo flagged isprofile "1" is loaded into
													// the round photo view, and every photo, flagged or
													// not, is also added to the pager list.
													if(photo.getString("isprofile").equals("1"))
													{
														String link = photo.getString("full_path");
														Picasso.with(ChatProfileActivity.this).load(link).into(ChatProfileActivity.this.photo);
													}
			
													Image img = new Image();
													img.setId(photo.getString("id"));
													img.setIs_profile(photo.getString("isprofile"));
													img.setLink(photo.getString("full_path"));
													img.setShort_link(photo.getString("path"));
			
													ChatProfileActivity.this.imageList.add(img);
			
												}
			
												JSONArray rows_cars = data.getJSONArray("rows_cars");
												// Each car overwrites the plate and the description,
												// so with several rows only the last one stays on
												// screen.
												for(int j=0;j<rows_cars.length();j++)
												{
													JSONObject car = rows_cars.getJSONObject(j);
													String licence = car.getString("license_plate");
			
													// With an empty color the text is brand and model.
													// With a color but no brand it is the color alone.
													// Otherwise, for example brand X, model Y and color
													// red, it is "X Y | red".
													if(car.getString("color").equals(""))
													{
														ChatProfileActivity.this.car_info.setText(car.getString("brand") + " " + car.getString("model") + car.getString("color"));
			
													}
													else
													{
														if(car.getString("brand").equals(""))
														{
															ChatProfileActivity.this.car_info.setText(car.getString("color"));
			
														}
														else
														{
															ChatProfileActivity.this.car_info.setText(car.getString("brand") + " " + car.getString("model") + " | " + car.getString("color"));
			
														}
			
													}
													ChatProfileActivity.this.plate.setText(licence);
												}
			
											}
										}
										catch (JSONException e)
										{
											e.printStackTrace();
										}   
										// Runs even after a JSON error or a non-ok status, so the
										// pager shows whatever photos were added before parsing
										// stopped.
										adapter.notifyDataSetChanged();
					}
		},
		new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{
				// Network and server errors are only printed; the screen keeps its empty fields.
				System.out.println("Error [" + error + "]");
			}
		}) 
		{
			@Override
			protected Map<String, String> getParams() 
			{
				Map<String, String>  params = new HashMap<String, String>();
				// The token is read from the stored session when Volley builds the request body.
				params.put("token",sm.getToken());
				params.put("id",fk_client_id);

				return params;
			}
		};
		rq.add(postReq);
	}


	@SuppressLint("InflateParams")
	private void initActionBar()
	{
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false); 

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Inflated with no parent, which the lint suppression allows; it becomes the action bar's
		// full-size custom view.
		View v = LayoutInflater.from(this).inflate(R.layout.titleview3, null);
		ImageView back = (ImageView)v.findViewById(R.id.btn_back1);
		ImageView b = (ImageView)v.findViewById(R.id.btn_back2);
		// The second back-style icon stays visible but is made inert.
		b.setOnClickListener(null);
		b.setClickable(false);
		
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				hideKeyboard();        
				// The keyboard is hidden first, then the activity handles back as usual.
				onBackPressed();
			}
		});

		((TextView)v.findViewById(R.id.title)).setText("RALNOMEX");
		((TextView)v.findViewById(R.id.title)).setTypeface(tf);
		getSupportActionBar().setCustomView(v,new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER));
		getSupportActionBar().setDisplayShowCustomEnabled(true);
	}

	private void hideKeyboard() 
	{
		InputMethodManager inputManager =  (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View view = this.getCurrentFocus();
		// Only a focused view supplies a window token to hide the keyboard from; with no focus,
		// nothing happens.
		if (view != null) 
		{  
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
