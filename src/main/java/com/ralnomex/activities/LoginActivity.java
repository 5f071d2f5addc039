package com.ralnomex.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.ralnomex.R;
import com.ralnomex.adapters.LoginAdapter;
import com.ralnomex.application.RalnomexApplication;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.SessionManagement;
import com.talnotix.conceptlib.facebookutils.FacebookHelperException;
import com.talnotix.conceptlib.facebookutils.FacebookLoginActivity;
import com.talnotix.conceptlib.facebookutils.GetGraphUserResponse;
import com.talnotix.conceptlib.facebookutils.GetProfilePictureResponse;
import com.talnotix.conceptlib.utils.Log;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. A saved login goes straight to MainActivity. Otherwise it shows the three intro
 * pages and a login button; once Facebook opens a session, the user is registered with the
 * server, the session is saved, the push channel is subscribed and the Facebook profile picture
 * link is kept in url for ProfileActivity to upload. The first login without a car then opens
 * ProfileActivity, any other MainActivity.
 */
public class LoginActivity extends FacebookLoginActivity
{
	/**
	 * The Facebook profile picture link of the last login, uploaded by ProfileActivity on its
	 * first run.
	 */
	public static String url;

	private SessionManagement sm;
	private ProgressDialog pd;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		sm = new SessionManagement(this);

		if (sm.isLoggedIn())
		{
			startActivity(new Intent(this, MainActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_login);

		ViewPager vp = (ViewPager) findViewById(R.id.view_pager);
		vp.setAdapter(new LoginAdapter(this));
		CirclePageIndicator mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(vp);

		Button login = (Button) findViewById(R.id.imageView2);
		login.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try {
					login("public_profile", "email", "user_birthday", "user_photos", "user_friends");
				} catch (FacebookHelperException e) {
					Log.e("Facebook login failed", e);
				}
			}
		});
	}

	@Override
	public void onSessionOpen(Session session, SessionState state, Exception exception)
	{
		pd = new ProgressDialog(this);
		pd.setCancelable(false);
		pd.setIndeterminate(true);
		pd.setMessage("Please wait...");
		pd.show();

		getGraphUser(new GetGraphUserResponse()
		{
			@Override
			public void onComplete(boolean status, GraphUser data, int error)
			{
				if (status && data != null)
					ClientRegister(data);
				else
					LoginFailed("Facebook user not received, error " + error);
			}
		});
	}

	@Override
	public void onSessionClose(Session session, SessionState state, Exception exception)
	{
		Log.d("Facebook session closed: " + state);
	}

	@Override
	public void onSessionEvent(Session session, SessionState state, Exception exception)
	{
		Log.d("Facebook session state: " + state);
	}

	/**
	 * Posts the Facebook user to CLIENT_REGISTER; the answer's data holds token, client_id, car_id
	 * and plate (both empty without a car).
	 */
	private void ClientRegister(final GraphUser user)
	{
		final String email = text(user.getProperty("email"));
		final String first_name = text(user.getFirstName());
		final String last_name = text(user.getLastName());
		final String birthday = text(user.getBirthday());

		RequestQueue rq = Manager.getManager(this).getRequestQueue();
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.CLIENT_REGISTER,
				new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONObject json = new JSONObject(response);
					if (json.getString("status").equals("ok")) {
						JSONObject data = json.getJSONObject("data");
						String client_id = data.getString("client_id");
						String car_id = data.getString("car_id");

						sm.createLoginSession(email, data.getString("token"), first_name, last_name,
								SessionBirthday(birthday), client_id, car_id, data.getString("plate"));
						sm.setUserId(client_id);
						RalnomexApplication.parseSetUser(Integer.parseInt(client_id));

						GetProfilePicture(car_id);
					} else {
						LoginFailed("client-register answered " + response);
					}
				} catch (JSONException e) {
					LoginFailed("client-register answer not read: " + e);
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				LoginFailed("Error [" + error + "]");
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap<String, String>();
				params.put("facebook_id", text(user.getId()));
				params.put("email", email);
				params.put("first_name", first_name);
				params.put("last_name", last_name);
				params.put("birthday", birthday);
				params.put("gender", text(user.getProperty("gender")));
				return params;
			}
		};
		rq.add(postReq);
	}

	/**
	 * Keeps the profile picture link in url and in the session (the profile screens show it),
	 * then opens the next screen; without a link the next screen opens all the same.
	 */
	private void GetProfilePicture(final String car_id)
	{
		getProfilePicture(getResources().getDisplayMetrics().widthPixels, new GetProfilePictureResponse()
		{
			@Override
			public void onComplete(boolean status, String data, int error)
			{
				if (status)
				{
					url = data;
					sm.setProfilePic(data);
				}
				else
					Log.d("Facebook profile picture not received, error " + error);
				NextScreen(car_id);
			}
		});
	}

	/**
	 * The first login without a car opens the profile to add one (MainActivity's logout without a
	 * car clears RanBefore again); every other login opens the search.
	 */
	private void NextScreen(String car_id)
	{
		SharedPreferences ranBefore = getSharedPreferences("ranBefore", MODE_PRIVATE);
		Intent i;
		if (!ranBefore.getBoolean("RanBefore", false) && car_id.equals(""))
		{
			ranBefore.edit().putBoolean("RanBefore", true).commit();
			i = new Intent(this, ProfileActivity.class);
			i.putExtra("firstTime", true);
		}
		else
			i = new Intent(this, MainActivity.class);

		if (pd.isShowing())
			pd.dismiss();
		startActivity(i);
		finish();
	}

	/**
	 * Tells the user and closes the Facebook session, so the login button can start over.
	 */
	private void LoginFailed(String reason)
	{
		Log.d(reason);
		if (pd.isShowing())
			pd.dismiss();
		Toast.makeText(getApplicationContext(), "Login failed, please try again", Toast.LENGTH_LONG).show();
		try {
			logout();
		} catch (FacebookHelperException e) {
			Log.e("Facebook logout failed", e);
		}
	}

	/**
	 * Facebook gives the birthday as MM/dd/yyyy; the app keeps yyyy-MM-dd (Manager.getAge reads
	 * it), and "0000-00-00" when there is no full date, as MainActivity does for search results.
	 */
	private static String SessionBirthday(String birthday)
	{
		String[] parts = birthday.split("/");
		if (parts.length != 3)
			return "0000-00-00";
		return parts[2] + "-" + parts[0] + "-" + parts[1];
	}

	private static String text(Object value)
	{
		return value == null ? "" : value.toString();
	}
}
