package com.ralnomex.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talnotix.conceptlib.utils.Log;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralnomex.R;
import com.ralnomex.adapters.ChatAdapter;
import com.ralnomex.adapters.MenuAdapter;
import com.ralnomex.application.RalnomexApplication;
import com.ralnomex.fragments.ExactMatchFragment;
import com.ralnomex.fragments.LicenceSearchFragment;
import com.ralnomex.fragments.MultipleMatchFragment;
import com.ralnomex.fragments.NotFoundFragment;
import com.ralnomex.pojos.ChatRoom;
import com.ralnomex.pojos.Image;
import com.ralnomex.pojos.People;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.SessionManagement;
import com.parse.ParsePush;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity {

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ListView mDrawerList2;
	private ActionBarDrawerToggle mDrawerToggle;

	public boolean optsearch = false;
	
	private EditText chatsearch;
	private SessionManagement sm;
	private MenuItem mPeople;

	/**
	 * Manage search results
	 */
	public int selectedResult = 0;
	public String licence = "";
	public String brand = "";
	public String model = "";
	public String color = "";
	
	
	public ArrayList<People> searchResults = new ArrayList<People>();
	
	private ArrayList<ChatRoom> rooms = new ArrayList<ChatRoom>();
	
	private ChatAdapter adapter;
	private MenuAdapter mAdapterMenu;
	
	private SharedPreferences sp;
	private SharedPreferences sp_token;
	private final Handler roomsHandler = new Handler();

	private BroadcastReceiver chatNotifyReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {

			Log.d("In chat notyfy receiver! ");

			String msg = intent.getStringExtra("message");
			String dt = intent.getStringExtra("dt");
			String chatroom = intent.getStringExtra("chatroom");
			String userID = intent.getStringExtra("userID");
			String from = intent.getStringExtra("from");
			boolean newMessages = intent.getBooleanExtra("newMessage", false);
			boolean fromPush = intent.getBooleanExtra("fromPush", false);

			ChatRoom chat = null;
			
			/**
			 * We re-loading all chat rooms every time notification comes
			 */
			GetAllRooms(false);
			
			if(!fromPush){				
				
				int actionBarHeight = 0;
				TypedValue tv = new TypedValue();
				if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				{
				    actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
				}				
				
				
				Toast toast = Toast.makeText(getApplicationContext(), from + " : " + msg, Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, actionBarHeight+10);
				
				if(!Manager.getManager(MainActivity.this).getChatingWith().equals(userID) 
						&& !userID.equals(sm.getUserId())){
					
					toast.show();
					
					MediaPlayer mediaPlayer = MediaPlayer.create(MainActivity.this.getApplicationContext(), R.raw.notification_message);
					mediaPlayer.setVolume(1.0f, 1.0f);
					mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mp.release();
						}
					});
					mediaPlayer.start();

				}				
				
				chat = GetChatforChatRoom(chatroom);
				
				int local_counter = sp.getInt("user_" + userID,0);
				sp.edit().putInt("user_" + userID,local_counter+1).commit();
				
			}else{

				if(newMessages){
					createAlertDialog(msg);
					
					ArrayList<Integer> ids = intent.getIntegerArrayListExtra("ids");
					// With updateCount set, PushBroadcast has already counted these senders.
					for (int i = 0; !intent.getBooleanExtra("updateCount", false) && i < ids.size(); i++) {
						int local_counter = sp.getInt("user_" + String.valueOf(ids.get(i)),0);
						sp.edit().putInt("user_" + String.valueOf(ids.get(i)),local_counter+1).commit();						
					}					
					
				}else{
					
					boolean containing = intent.getBooleanExtra("containing", false);
					if(containing){
						createAlertDialog(msg);
					}

				}

				// from Push Notification
				chat = GetChatforChatRoomByUID(userID);

				if(chat != null){
					chat.getClient_name();
				}
				
				dt = Manager.getManager(getApplicationContext()).GetCurrentTime();
				
			}				
			
			if(chat != null){
				
				if(!fromPush){
					int local_counter = sp.getInt("user_" + chat.getFk_client_id(),0);
					sp.edit().putInt("user_" + chat.getFk_client_id(),local_counter+1).commit();					
				}
				
				GetLastMessageForClient(chat);
			
				
				chat.setLast_message_date(dt);				
				
				if(!intent.getBooleanExtra("updateCount", false)){
					
					int local_counter = sp.getInt("user_" + chat.getFk_client_id(),0);
					sp.edit().putInt("user_" + chat.getFk_client_id(),local_counter+1).commit();
					
				}
				
				if(!userID.equals(sm.getUserId())){
					if(chat.isFlag_update()){
						
						mAdapterMenu.incrementChatCounter();
						if(mAdapterMenu.hasUnread()){
							mPeople.setIcon(R.drawable.btn_people_message_2);
						}else{
							mPeople.setIcon(R.drawable.btn_people);
						}
						chat.setFlag_update(true);
						
					}
				}								
				
			}
			
			adapter.notifyDataSetChanged();
			
			updateIconCounter();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		sm = new SessionManagement(this);
		initActionBar();			
		initDrawer();
		
		sp = getApplicationContext().getSharedPreferences("counters", Context.MODE_PRIVATE);
		sp_token = getSharedPreferences("token", Context.MODE_PRIVATE);
		
		sp_token.edit().putString("token", sm.getToken()).commit();
		
		Log.d("SessionManagement token : " + sp_token.getString("token", ""));
		
		adapter.clearChats();		
		Log.d("token is : " + sm.getToken());
		
		Fragment fragment = new LicenceSearchFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		fragmentManager.beginTransaction()
				.replace(R.id.container, fragment,"search_tag")
				.commit();
		
		
		getSupportActionBar().setHomeButtonEnabled(true);
		
		IntentFilter iff = new IntentFilter("chatNotify");		

		((RalnomexApplication) getApplication()).getTracker(RalnomexApplication.TrackerName.APP_TRACKER);
		
		getApplicationContext().registerReceiver(chatNotifyReceiver, iff);
		
		Manager.getManager(this).clearChatroomIDS();
		
		boolean fromNotification = getIntent().getBooleanExtra("fromNotification", false);		
		if(fromNotification){
			GetAllRooms(true);			
		}else{
			GetAllRooms(false);
		}		
		checkAllRooms();
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		
		roomsHandler.removeCallbacksAndMessages(null);
		getApplicationContext().unregisterReceiver(chatNotifyReceiver);
		Log.d("terminated!! ");
	}
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mDrawerToggle.syncState();
	}

	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		mPeople = menu.findItem(R.id.action_people);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		
		updateIconCounter();		
		Log.d("should reset: " + Manager.getManager(this).isShould_reset());
		if(Manager.getManager(this).isShould_reset()){
			mAdapterMenu.notifyDataSetChanged();
			Manager.getManager(this).setShould_reset(false);
		}
		
		super.onResume();
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) {

			hideKeyboardWithDelay();
			
			OpenLDrawer();
		}

		if (item.getItemId() == R.id.action_people) {
			
			hideKeyboardWithDelay();
			
			OpenRDrawer();
		}

		return true;
	}

	@SuppressLint("RtlHardcoded")
	@Override
	public void onBackPressed() {
		
		FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
    		if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
    			mDrawerLayout.closeDrawer(Gravity.LEFT);
    		} else {
    			if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
    				mDrawerLayout.closeDrawer(Gravity.RIGHT);				
    			} else {
    				finish();
    				super.onBackPressed();
    			}			
    		}
        } else {
        	if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
    			mDrawerLayout.closeDrawer(Gravity.LEFT);
    		} else {
    			if (mDrawerLayout.isDrawerOpen(Gravity.RIGHT)) {
    				mDrawerLayout.closeDrawer(Gravity.RIGHT);				
    			} else {
    				super.onBackPressed();
    			}			
    		}
        }		
    	 		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	    updateIconCounter();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this); 
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			checkAllRooms();
			GetAllRooms(false);
			
			Log.d("in onActivityResult");
		}
		adapter.notifyDataSetChanged();
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	public static final int REQUEST_CODE = 999;
	
	public void ChangeFragment(int type, int... position) {

		selectedResult = 0;
		
		FragmentManager fm = getSupportFragmentManager();
		if (type == 1) {	
			Fragment f = new NotFoundFragment();
			fm.beginTransaction().addToBackStack(null).replace(R.id.container, f).commit();
		} else {			
			if (type == 2) {
				/**
				 * position that was selected from multiple fragment
				 */
				if(position.length > 0 ){
					selectedResult = position[0];	
				}
				
				Fragment f = new ExactMatchFragment();					
				fm.beginTransaction().addToBackStack(null).replace(R.id.container, f).commit();
			} else {
				if (type == 3) {					
					
					Fragment f = new MultipleMatchFragment();
					fm.beginTransaction().addToBackStack(null).replace(R.id.container, f).commit();
				}
			}
		}
	}

	public void Search(String plate, String brand, String model, String color) {		
		
		this.brand = brand;
		this.model = model;
		this.color = color;
		
		searchResults.clear();
		
		final ProgressDialog pb = new ProgressDialog(this);
		pb.setCancelable(false);
		pb.setIndeterminate(true);
		pb.setMessage("Please wait...");
		pb.show();
		
		RequestQueue rq = Manager.getManager(this).getRequestQueue();
		// Post params to be sent to the server
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.SEARCH,
		            new Response.Listener<String>() {
		                @Override
		                public void onResponse(String response) {
		                   try {
		                	   
		                	   JSONObject json = new JSONObject(response);
		                	   if(json.getString("status").equals("ok")){
		                		   
		                		   try {
		                			   JSONArray data = json.getJSONArray("data");
		                			   
		                			   for(int i = 0; i < data.length(); i ++){
		                				   JSONObject car = data.getJSONObject(i);
		                				   People p = new People();
		                				   p.setId(car.getString("id"));
		                				   p.setFbid(car.getString("fbid"));
		                				   p.setEmail(car.getString("email"));
		                				   p.setName(car.getString("name"));
		                				   p.setSurname(car.getString("surname"));
		                				   
		                				   try {
		                					   p.setBirthdate(car.getString("birthdate").substring(0, 10));						
										} catch (IndexOutOfBoundsException e) {
											p.setBirthdate("0000-00-00");
											e.printStackTrace();
										}
		                				   
		                				   p.setCarid(car.getString("carid"));
		                				   p.setPlate(car.getString("license_plate").toUpperCase(Locale.US));
		                				   p.setBrand(car.getString("brand"));
		                				   p.setModel(car.getString("model"));
		                				   p.setColor(car.getString("color"));
		                				   
		                				   ArrayList<Image> photoGallery = new ArrayList<Image>();
		                				   
		                				   JSONArray photos = car.getJSONArray("photos");
		                				   for(int j = 0; j < photos.length(); j++){
		                					   
		                					   JSONObject image = photos.getJSONObject(j);
		                					   
		                					   if(j == 0){		                						   
		                						   p.setProfile_pic(image.getString("full_path"));		                						   
		                					   }
		                					   
		                					   Image img = new Image();		                					   
		                					   img.setId(image.getString("id"));		                					   
		                					   img.setLink(image.getString("full_path"));
		                					   img.setIs_profile(image.getString("isprofile"));
		                					   
		                					   if(image.getString("isprofile").equals("1")){
		                						   p.setProfile_pic(image.getString("full_path"));		                						   
		                					   }		                					   
		                					   img.setShort_link(image.getString("path"));
		                					   
		                					   photoGallery.add(img);
		                				   }
		                				   
		                				   p.setPhotos(photoGallery);	                				   
		                				   searchResults.add(p);
		                			   }

		                			   
		                			   if(data.length() == 1){
		                				   ChangeFragment(2);
		                			   }else{
		                				   ChangeFragment(3);
		                			   }
									} catch (JSONException e) {
										ChangeFragment(1);
									}
		                		   
		                	   }else{
		                		   Toast.makeText(getApplicationContext(), "Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
		                	   }
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), "Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
						}		                	   
		                	   		                   
		                   pb.dismiss();
		                }
		            }, 
		            new Response.ErrorListener() {
		                @Override
		                public void onErrorResponse(VolleyError error) {
		                    System.out.println("Error [" + error + "]");
		                    Toast.makeText(getApplicationContext(), "Somtehing went wrong, please try again", Toast.LENGTH_LONG).show();
		                    
		                    if(pb.isShowing()){
		                 	   pb.dismiss();
		                    }
		                }
		    }){                                                         
		        @Override                                               
		        protected Map<String, String> getParams() {             
		            Map<String, String>  params = new HashMap<String, String>();

		            params.put("token", sm.getToken());
		            if(!brand.equals("Select brand")){		            	
		            	params.put("brand", brand);
		            }
		            if(!model.equals("Select model")){
		            	params.put("model", model);		            	
		            }
		            if(!color.equals("Select color")){
		            	params.put("color", color);
		            }
		            
		            if(!plate.equals("")){
		            	params.put("license_plate", plate.toUpperCase(Locale.US));
		            }
		            return params;
		        }
		};
		rq.add(postReq);		
	}

	private void initDrawer() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		mDrawerList = (ListView) findViewById(R.id.navigation_drawer);
		mDrawerList2 = (ListView) findViewById(R.id.navigation_drawer_right);
		
		mDrawerLayout.closeDrawer(mDrawerList);
		mDrawerLayout.closeDrawer(mDrawerList2);		
		
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,R.drawable.ic_drawer, R.string.app_name, R.string.app_name) {

			/** Called when a drawer has settled in a completely closed state. */
			@Override
			public void onDrawerClosed(View view) {				
				
				if(view.equals(mDrawerList)){
					mDrawerToggle.syncState();
				}
				
				if(view.equals(mDrawerList2)){
					chatsearch.setText("");
				}
			}

			/** Called while a drawer is sliding. */
			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				
				if(drawerView.equals(mDrawerList)){
					
					hideKeyboardWithDelay();
					
					super.onDrawerSlide(drawerView, slideOffset);
				}
				
				
				if(drawerView.equals(mDrawerList2)){
					
					hideKeyboardWithDelay();
				}
			}

			
			@Override
			public void onDrawerOpened(View drawerView) {				
				if(drawerView.equals(mDrawerList)){
					
					hideKeyboardWithDelay();
					
					mDrawerToggle.syncState();				
				}	        	
	        }
		};
		
		
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		adapter = new ChatAdapter(this);
		
		
		final LayoutInflater inflater = LayoutInflater.from(MainActivity.this);			

		View chat = inflater.inflate(R.layout.chatsearch,null);
		
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText("No chats available");
		
		
		mDrawerList2.addHeaderView(chat);
		mDrawerList2.setTextFilterEnabled(true);		
		mDrawerList2.setAdapter(adapter);

		
		chatsearch = (EditText) chat.findViewById(R.id.search);		
		chatsearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {

				adapter.getFilter().filter(cs);
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}

		});

		
		
		mAdapterMenu = new MenuAdapter(this);
		mAdapterMenu.resetChatCounter();
		
		mDrawerList.setAdapter(mAdapterMenu);
		mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {			
				
				switch (position) {
				
					case 0:
						
						hideKeyboardWithDelay();
						
						if(Manager.getManager(MainActivity.this).isNetworkOnline(MainActivity.this)){					
							Intent i = new Intent(MainActivity.this, ProfileActivity.class);
							startActivity(i);
							
						}else{
							Toast.makeText(MainActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
						}
						mDrawerLayout.closeDrawer(mDrawerList);
						break;
				
				
				case 1:
					
					
					hideKeyboardWithDelay();
					
					popBackStack();
					
					
					// Create new fragment and transaction
					Fragment f = null;
					FragmentManager fm = getSupportFragmentManager();

					f = new LicenceSearchFragment();	
					
					fm.beginTransaction()
					.replace(R.id.container, f,"search_tag").commit();						
					
					mDrawerLayout.closeDrawer(mDrawerList);					
					break;
			
					case 2:
						
						hideKeyboardWithDelay();
						
						OpenRDrawer();					
						break;
					
					case 3:

						hideKeyboardWithDelay();

						if(Manager.getManager(MainActivity.this).isNetworkOnline(MainActivity.this)){		
							Intent i = new Intent(MainActivity.this, ProfileActivity.class);
							startActivity(i);
							finish();							
						}else{
							Toast.makeText(MainActivity.this, "No internet connection", Toast.LENGTH_SHORT).show();
						}	
						mDrawerLayout.closeDrawer(mDrawerList);
						break;						

					case 5:
						
						hideKeyboardWithDelay();
						
						if(isPackageInstalled("com.android.vending", MainActivity.this )){
							Intent i2 = new Intent(android.content.Intent.ACTION_VIEW);
							i2.setData(Uri.parse("market://details?id=com.nextlaneapp"));
							mDrawerLayout.closeDrawer(mDrawerList);
							startActivity(i2);
						}
						
						break;
					case 7:

						hideKeyboardWithDelay();
						
						Session.getActiveSession().closeAndClearTokenInformation();					

						if(sm.getCarId() == null || sm.getCarId().equals("")){							
							getSharedPreferences("ranBefore", MODE_PRIVATE).edit().putBoolean("RanBefore", false).commit();
						}
									
						Session.setActiveSession(null);
						
						if (Session.getActiveSession() == null) {
							sm.logoutUser();
							
							ParsePush.unsubscribeInBackground("user_" + sm.getUserId());
							
							// Staring Login Activity
							Intent i = new Intent(MainActivity.this, LoginActivity.class);
							finish();
							mDrawerLayout.closeDrawer(mDrawerList);
							
							
							getSharedPreferences("token", MODE_PRIVATE).edit().putString("token", "").commit();
							
							startActivity(i);						
						}
						break;
					
				case 4:
					
					hideKeyboardWithDelay();
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT,"RalnoMex");
					shareIntent.putExtra(Intent.EXTRA_TEXT,
							"www.roadtalk.example is where you find and message any car drivers you see in traffic! I\u2019m using the RalnoMex mobile app, are you? ");
					mDrawerLayout.closeDrawer(mDrawerList);
					startActivity(Intent.createChooser(shareIntent,"Share via"));
					break;

				default:
					break;
				}
			}
		});
	}
	
	private void popBackStack(){
		
		FragmentManager fm = getSupportFragmentManager();
		for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
		    fm.popBackStack();
		}		
	}
	
	@SuppressLint("InflateParams")
	private void initActionBar(){
		
		getSupportActionBar().setIcon(R.drawable.ic_drawer_transp);
        getSupportActionBar().setLogo(R.drawable.ic_drawer_transp);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        
		LayoutInflater inflator = LayoutInflater.from(this);
        View v = inflator.inflate(R.layout.titleview, null);
                      
        Typeface font = Typeface.createFromAsset(getAssets(), "LicensePlate.ttf");
        TextView title = (TextView) v.findViewById(R.id.title);
        title.setTypeface(font);
        title.setText("RALNOMEX");
        
        getSupportActionBar().setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));		
	}
	

	private void OpenLDrawer(){

		Runnable r = new Runnable() {			
			@Override
			public void run() {
				if(!mDrawerLayout.isDrawerOpen(mDrawerList)){
					if(!mDrawerLayout.isDrawerOpen(mDrawerList2)){
						mDrawerLayout.openDrawer(mDrawerList);
						
						ClearFocus();					
					}else{
						mDrawerLayout.closeDrawer(mDrawerList2);
						mDrawerLayout.openDrawer(mDrawerList);
						
						ClearFocus();
					}				
				}else{
					mDrawerLayout.closeDrawer(mDrawerList);
				}
			}
		};
		
		Handler h = new Handler();
		h.postDelayed(r, 100);	
		
	}
	
	private void OpenRDrawer(){
		Runnable r = new Runnable() {			
			@Override
			public void run() {
				if(!mDrawerLayout.isDrawerOpen(mDrawerList)){
					if(!mDrawerLayout.isDrawerOpen(mDrawerList2)){
						mDrawerLayout.openDrawer(mDrawerList2);						
						ClearFocus();					
					}else{
						mDrawerLayout.closeDrawer(mDrawerList2);
					}				
				}else{
					mDrawerLayout.closeDrawer(mDrawerList);
					mDrawerLayout.openDrawer(mDrawerList2);
					
					ClearFocus();
				}
			}
		};
		
		Handler h = new Handler();
		h.postDelayed(r, 100);	
	}

	private void ClearFocus(){
		
		FragmentManager fm = getSupportFragmentManager();
		
		chatsearch.clearFocus();	
		Fragment f2 = fm.findFragmentByTag("search_tag");
		if(f2 != null){
			if(f2 instanceof LicenceSearchFragment){
				LicenceSearchFragment f = (LicenceSearchFragment) f2;
				f.text1.clearFocus();		
			}
		}
	}
	

	private void GetAllRooms(boolean fromNotif){

		RequestQueue rq = Manager.getManager(this).getRequestQueue();
		// Post params to be sent to the server
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.CLIENT_ALL_ROOMS_GET,
		            new Response.Listener<String>() {
		                @Override
		                public void onResponse(String response) {
		                   Log.d("GetAllRooms status:" + response);
		                   rooms.clear();
		                   
		                   try {
		                	   
		                	   JSONObject resp = new JSONObject(response);
		                	   
		                	   if(resp.getString("status").equals("ok")){
		                		   
		                		   JSONArray data = resp.getJSONArray("data");
		                		   
		                		   for(int i = 0 ; i < data.length(); i++){
		                			   
		                			   JSONObject c = data.getJSONObject(i);
		                			   String room_id = c.getString("room_id");
		                			   
		                			   Manager.getManager(MainActivity.this).addChatroomID(room_id);
		                			   
		                			   String fk_client_id = c.getString("fk_clients_id");
		                			   
		                			   String date_created = c.getString("date_created");
		                			   String msg = c.getString("msg");
		                			   
		                			   
		                			   Log.d("date_created is ="+date_created);		                			   
		                			   
		                			   String plate = c.getString("car");
		                			   String link = c.getString("photo");
		                			   
		                			   String name = c.getString("surname") + " ";
		                			   
		                			   name += c.getString("name");
		                			   
		                			   Log.d("room_id:"+ room_id + " fk_client_id:"+ fk_client_id);
		                			   
		                			   Log.d("car plate is:" + plate);
		                			   
		                			   ChatRoom chat = new ChatRoom();
		                			   chat.setFk_client_id(fk_client_id);
		                			   chat.setClientID(fk_client_id);
		                			   chat.setRoom_id(room_id);
		                			   chat.setDate_created(date_created);		                			   
		                			   chat.setPlate(plate);
		                			   chat.setProfile_pic(link);
		                			   chat.setClient_name(name);
		                			   
		                			   parseLastMessage(chat, msg);		                			   
		                			   
		                			   rooms.add(chat);
		                		   }
		                	   }
		                	   
						} catch (JSONException e) {
							e.printStackTrace();
						}
		                   
		                   Log.d("size of rooms:" + rooms.size());
		                   
		                   adapter.addAllItems(rooms);
		                   adapter.notifyDataSetChanged();
		                   
		                   updateIconCounter();
		                   
		                   if(fromNotif){
			                   Runnable r = new Runnable() {								
								@Override
								public void run() {
									chatsearch.clearFocus();
									OpenRDrawer();
								}
							};
							new Handler().postDelayed(r, 200);		                   		                   	                   		                   
		                   }
		                }
		            }, 
		            new Response.ErrorListener() {
		                @Override
		                public void onErrorResponse(VolleyError error) {
		                    System.out.println("Error [" + error + "]");
		                    Toast.makeText(getApplicationContext(), "Network error. Please try again", Toast.LENGTH_LONG).show();		                    
		                }
		    }){                                                         
		        @Override                                               
		        protected Map<String, String> getParams() {             
		            Map<String, String>  params = new HashMap<String, String>();
		            params.put("token", sm.getToken());		            
		            return params;
		        }
		};
		rq.add(postReq);				
	}
	
	private void hideKeyboard() {       
	    InputMethodManager inputManager = (InputMethodManager)
	                                        getSystemService(Context.INPUT_METHOD_SERVICE); 

	    View view = getCurrentFocus();
	    
	    if (view != null) {  
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    }
	}	
	
	
	private boolean isPackageInstalled(String packagename, Context context) {
	    PackageManager pm = context.getPackageManager();
	    try {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } catch (PackageManager.NameNotFoundException e) {
	        return false;
	    }
	}
	
	private ChatRoom GetChatforChatRoom(String chatroom){
		
		ChatRoom result = null;
		for (int i = 0; i < rooms.size(); i++) {
			
			if(rooms.get(i).getRoom_id().equals(chatroom)){
				result = rooms.get(i);
			}
		}
		
		
		return result;
	}


	private ChatRoom GetChatforChatRoomByUID(String userId){

		ChatRoom result = null;
		if(rooms != null){
			for (int i = 0; i < rooms.size(); i++) {
				
				if(rooms.get(i).getClientID().equals(userId)){
					result = rooms.get(i);
				}
			}
		}

		return result;
	}

	private void hideKeyboardWithDelay(){
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				hideKeyboard();
			}
		};
		
		
		Handler h = new Handler();
		h.postDelayed(r, 1);		
	}
	
	private void updateIconCounter(){

		if(ChatAdapter.chatrooms != null && mPeople != null){			
			int counter = 0;
			for (ChatRoom c : ChatAdapter.chatrooms) {				
				
				int local_coutner = sp.getInt("user_" + c.getFk_client_id(),0);
				
				if( local_coutner > 0 ){
					counter++;
				}
			}
		
			
			if(counter != 0){
				mAdapterMenu.setChatCounter(counter);
				mPeople.setIcon(R.drawable.btn_people_message_2);
			}else{		
				mAdapterMenu.setChatCounter(0);
				mPeople.setIcon(R.drawable.btn_people);
			}
		}
		
	}
	
	
	private void createAlertDialog(String msg){
		
        TextView message = new TextView(this);
        message.setText(msg);
        message.setPadding(10, 10, 10, 10);
        message.setGravity(Gravity.CENTER);
        message.setTextSize(16);
        message.setBackgroundColor(Color.WHITE);
        
		android.app.AlertDialog.Builder adb =  new AlertDialog.Builder(this)
		.setView(message)
	              .setTitle("New message") 
	              .setNeutralButton("OK", new DialogInterface.OnClickListener() { 
	                @Override
	                public void onClick(DialogInterface dialog, int which) { 
	                    dialog.cancel();                        
	                } 
	             });   

				AlertDialog ad=adb.create();
				ad.show();		
	}

	private void parseLastMessage(ChatRoom chat,String msg){

		try {			
			
			String s = msg.replace("\\", "");			
			JSONObject json = new JSONObject(s);			
			chat.setLast_message(json.getJSONObject("m").getJSONObject("data").getString("message"));
			chat.setLast_message_date(json.getString("dt"));			
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void checkAllRooms(){
		final Handler h = roomsHandler;
		Runnable r = new Runnable() {
			
			@Override
			public void run() {
				if(adapter.getCount() == 0){
					GetAllRooms(false);
					h.postDelayed(this, 30000);
				}				
			}
		};
		h.postDelayed(r, 30000);
	}


	private void GetLastMessageForClient(final ChatRoom chat){

		RequestQueue rq = Manager.getManager(this).getRequestQueue();
		// Post params to be sent to the server
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.CLIENT_HISTORY_GET,
		            new Response.Listener<String>() {
		                @Override
		                public void onResponse(String response) {

		                   try {
		                	 JSONObject json = new JSONObject(response);
		                	 if(json.getString("status").equals("ok")){
		                		 
		                		 JSONObject data = json.getJSONObject("data");
		                		 
		                		 JSONArray result = data.getJSONArray("result");
		                		 
		                		 for(int j = 0; j < result.length(); j++){
		                			 
		                			 JSONObject history = result.getJSONObject(j);
		                			 
		                			 String msg = history.getString("msg");
		                			 
		                			 String message = new JSONObject(msg).getJSONObject("m").getJSONObject("data").getString("message");
		                			 
		                			 chat.setLast_message(message);
		                			 updateIconCounter();		
		                		 }
		                		 
		                	 }	        
						} catch (JSONException e) {
							e.printStackTrace();
						}
		                   updateIconCounter();		                   
		                }
		            }, 
		            new Response.ErrorListener() {
		                @Override
		                public void onErrorResponse(VolleyError error) {
		                    System.out.println("Error [" + error + "]");
		                }
		    }){                                                         
		        @Override                                               
		        protected Map<String, String> getParams() {             
		            Map<String, String>  params = new HashMap<String, String>();

		            params.put("token", sm.getToken());                
		            params.put("room_id", chat.getRoom_id());
		            params.put("offset","0");
		            params.put("limit","1");
		            return params;
		        }
		};
		rq.add(postReq);		
	}	

}
