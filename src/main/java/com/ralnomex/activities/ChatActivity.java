/*
 * Runs a one-to-one chat screen that loads message history over HTTP through a Volley queue and
 * exchanges live JSON messages over a TLS socket. When the screen is opened from a notification, a
 * profile request first fills the name and photo, and setup runs in its response; otherwise setup
 * runs directly in onCreate. A handler task runs every 20 seconds and probes the chat host. It
 * broadcasts the result to br, which opens a SocketService connection when reachability turns true
 * or the local address changes, and closes it when reachability turns false. The socket worker
 * logs in, may join the room, then reads frames, splits them into JSON objects, rebroadcasts them
 * and appends matching ones to the list. The UI thread, the send threads and the socket task all
 * share socket, out, in, is and keepConnected.
 */
package com.ralnomex.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.talnotix.conceptlib.utils.Log;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ralnomex.R;
import com.ralnomex.adapters.ChatActivityAdapter;
import com.ralnomex.application.RalnomexApplication;
import com.ralnomex.pojos.ChatMsg;
import com.ralnomex.pojos.ChatRoom;
import com.ralnomex.utils.Constants;
import com.ralnomex.utils.Manager;
import com.ralnomex.utils.RoundedImageView;
import com.ralnomex.utils.SessionManagement;
import com.squareup.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends ActionBarActivity  {
	
	private ListView lv ;
	/**
	 * chatRoomID keys the history request, the join and every sent message; clientID is the id
	 * passed to the profile screen; name and link feed the action bar title and avatar.
	 */
	private String name, link, chatRoomID, userID, clientID;
	/**
	 * Recreated on every send around the current socket's output stream, and closed by
	 * disconnectSocket.
	 */
	private PrintWriter out;
	private Socket socket;
	private ChatActivityAdapter adapter;
	private ChatRoom chat;
	private SessionManagement sm;
	private BufferedInputStream in;
	private InputStream is;
	/**
	 * noMoreResults stops scroll paging after an empty page; keepConnected drives the read loop
	 * and is cleared by disconnectSocket; flagJoinChatRoom makes the socket send a join after
	 * login; pingResult holds the last reachability, starting false so the first successful ping
	 * opens the connection.
	 */
	private boolean noMoreResults = false, keepConnected = true, flagJoinChatRoom = false, pingResult = false;
	/**
	 * The same action string is used by pingIP to send results and by br's filter to receive them.
	 */
	private String broadcastTAG = "ping_OP";
	private TextView internet_check;
	/**
	 * The last seen local address; a different value after a successful ping triggers a reconnect.
	 */
	private String currentIP ="";
	private Handler h;
	private Runnable r;
	/**
	 * Holds socket text received after the last complete JSON object, carried to the next read;
	 * emptied when each new connection starts.
	 */
	private String pending = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sm = new SessionManagement(ChatActivity.this);
		setContentView(R.layout.mesage);
		internet_check = (TextView)findViewById(R.id.no_internet_connection);
        chatRoomID = getIntent().getStringExtra("chatroom");
        Log.d("room id ??"+chatRoomID);
        userID = getIntent().getStringExtra("userID");
        Log.d("user id ??"+userID);
        RalnomexApplication application = (RalnomexApplication) getApplication();
        application.getTracker(RalnomexApplication.TrackerName.APP_TRACKER);
        clientID = getIntent().getStringExtra("clientID");
        Log.d("client id ??"+clientID);
        link = getIntent().getStringExtra("link");
		chat = (ChatRoom) getIntent().getSerializableExtra("room");
		
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// userID must be a decimal integer string, since it is also the id of the notification
		// cancelled here.
		mNotificationManager.cancel(Integer.parseInt(userID));
        mNotificationManager.cancel(-111);
        // From a notification, setup and the receiver registration wait for the profile response,
        // so br stays unregistered if that request fails.
        if(getIntent().getBooleanExtra("fromNotification", false))
        {
        	Log.d(userID);
        	GetProfileForClient(userID);
        }
        else 
        {
        	link = getIntent().getStringExtra("link");
            // name is read only on this branch; the notification branch takes it from the profile
            // response.
            name = getIntent().getStringExtra("name");
            userID = getIntent().getStringExtra("userID");
            clientID = getIntent().getStringExtra("clientID");
            internet_check = (TextView)findViewById(R.id.no_internet_connection);
            initActionBar();
    		initUI();
    		GetHistory(0,100,true);
    		// br is registered before the first ping is posted, so the first result reaches it.
    		registerReceiver(br, new IntentFilter(broadcastTAG));
    		// If Manager does not report this room, a join message is sent after login on each
    		// connection.
    		boolean connected = Manager.getManager(ChatActivity.this).isChatroomID(chatRoomID);
    		if(!connected)
    			flagJoinChatRoom = true;
        }
        
        // The first probe runs as soon as the main looper handles the post, and each later one
        // follows 20000 ms after the previous run.
        final int delay = 20000; // delay for 20 seconds.
        h = new Handler();
		 r = new Runnable() {
			   public void run() {
				   pingIP();
				   // The runnable reschedules itself, so the loop only stops through
				   // removeCallbacks in onDestroy.
				   h.postDelayed(this, delay);
			   }
			 };
	    h.post(r);
        // This runs before the posted probe, so the first probe compares against this value and
        // reports no address change unless the address moves in between.
        currentIP = getLocalIpAddress();
        
	}
	@Override
	public void onBackPressed()
	{
		internet_check.setVisibility(View.GONE);
		Intent returnIntent = new Intent();
		if (chat != null)
		{
			// The unread counter for this client is reset to 0, and the room id is returned to the
			// caller through setResult.
			SharedPreferences sharedPreferences =  getSharedPreferences("counters", MODE_PRIVATE);
			sharedPreferences.edit().putInt("user_"+chat.getFk_client_id(), 0).commit();
			returnIntent.putExtra("roomID", chat.getRoom_id());
			chat.setNew_chats(0);
		}
		// The socket is closed before the result is set and the screen finishes.
		disconnectSocket();
		setResult(RESULT_OK, returnIntent);      
		SharedPreferences sharedPreferences =  getSharedPreferences("counters", MODE_PRIVATE);
		// Counters keyed by clientID and userID are reset as well, which covers screens opened
		// without a room object.
		sharedPreferences.edit().putInt("user_"+clientID, 0).commit();
		sharedPreferences.edit().putInt("user_"+userID, 0).commit();
		internet_check.setVisibility(View.GONE);
		finish();
		hideKeyboard();
		super.onBackPressed();
	}
	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(ChatActivity.this).reportActivityStart(ChatActivity.this);
	}
	
	@Override
	protected void onPause() {
		internet_check.setVisibility(View.GONE);
		super.onPause();
		// disconnectSocket clears keepConnected, and onResume uses that flag to reconnect.
		disconnectSocket();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// keepConnected is still true after onCreate, so the first resume opens nothing; after a
		// pause or a lost connection, resume opens a new socket and reloads the newest 100
		// messages, replacing the list.
		if(!keepConnected)
		{
			SocketService con = new SocketService();
			con.execute();
			GetHistory(0, 100, true);
		}
	}
	@Override
	protected void onStop() {
		internet_check.setVisibility(View.GONE);
		super.onStop();
		GoogleAnalytics.getInstance(ChatActivity.this).reportActivityStop(ChatActivity.this);
	}
	
	@Override
	protected void onDestroy() {
		internet_check.setVisibility(View.GONE);
		super.onDestroy();
		// Stops the 20 second probe loop.
		h.removeCallbacks(r);
		try {
			// Throws IllegalArgumentException when br was never registered, which the catch
			// absorbs.
			unregisterReceiver(br);
		} catch (IllegalArgumentException e) {
			// Not registered: opened from a notification and the profile request failed
		}
	}
	/**
	 * Method that initializes the action bar
	 */
	@SuppressLint("InflateParams")
	private void initActionBar(){
			//Set the action bar
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			// A fixed title is used when no name came from the intent or from the profile
			// response.
			if(name == null || name.equals(""))
				name ="RALNOMEX";
			/**Show custom action bar**/
			LayoutInflater Li_Inflater = LayoutInflater.from(ChatActivity.this);
			View myView = Li_Inflater.inflate(R.layout.chatbar, null);
			ImageView back =(ImageView)myView.findViewById(R.id.btn_back);
			RoundedImageView profile =  (RoundedImageView) myView.findViewById(R.id.roundedImageView1);
			TextView title = (TextView) myView.findViewById(R.id.name);
			title.setText(name);
			// The avatar and the title both open the profile screen for clientID.
			profile.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					internet_check.setVisibility(View.GONE);
					Intent i = new Intent(ChatActivity.this, ChatProfileActivity.class);
					i.putExtra("userID", clientID);
					startActivity(i);
				
				}
			});
			// Picasso loads the profile photo link into the avatar, showing the placeholder while
			// loading; without a link only the placeholder is shown.
			if(link!=null && !link.equals(""))	
				Picasso.with(getApplicationContext()).load(link).placeholder(R.drawable.profile_placeholder).into(profile);
			else 
				Picasso.with(getApplicationContext()).load(R.drawable.profile_placeholder).into(profile);
			title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					internet_check.setVisibility(View.INVISIBLE);
					Intent i = new Intent(ChatActivity.this, ChatProfileActivity.class);
					i.putExtra("userID", clientID);
					startActivity(i);
				}
			});
			
			back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideKeyboard();
					onBackPressed();
				}
			});
				
			// The inflated bar fills the whole action bar, centred.
			getSupportActionBar().setCustomView(myView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.CENTER));
			getSupportActionBar().setDisplayShowCustomEnabled(true);
	}
	
	private void initUI()
	{
		lv = (ListView) findViewById(R.id.listView1);
		adapter = new ChatActivityAdapter(ChatActivity.this);
		lv.setAdapter(adapter);
		
		final Button btn = (Button)findViewById(R.id.send);
		
		final EditText text = (EditText)findViewById(R.id.enter_text);
		
		//Scrolls the list to the end when a key is released
		text.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) 
			{
				// Only key release scrolls. The 100 ms delay lets the list settle before it moves
				// to the last row, and returning false lets the key still reach the field.
				if(event.getAction() == KeyEvent.ACTION_UP)
					{
						lv.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								lv.setSelection(lv.getCount()-1);
								lv.smoothScrollToPosition(lv.getCount()-1);
							}
						},100);
						
					}
				return false;
			}
		});
		buttonEffect(btn);
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// The TextWatcher below clears any text that starts with a space or newline, so
				// non-empty text here begins with another character and stays non-empty after
				// trim.
				if(text.getText().toString().length()!=0)
				{
					// The list is not changed here; rows are added only from history and from
					// messages read on the socket.
					sendMessage(text.getText().toString().trim(), chatRoomID);
					Log.d("chat id:"+chatRoomID);
					text.setText("");
				}
				else
				{
					Toast.makeText(ChatActivity.this, "You can't send blank messages", Toast.LENGTH_LONG).show();
				}
				
			}
		});
		text.addTextChangedListener(new TextWatcher() {
		    
		    @Override
		    public void onTextChanged(CharSequence s, int start, int before, int count) 
		    {
		    	String str = s.toString();
		    	// Typing " hi" empties the field. The setText call re-enters this method with an
		    	// empty string, which fails the length check, so the clearing does not repeat.
		    	if (str.length() > 0 && (str.startsWith(" ") || str.startsWith("\n")))
				{
					Log.v("Cannot begin with space");
					text.setText("");
				}
				else {
				    Log.v("Doesn't contain space, good to go!");
				}
		    	
		        
		    }

		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		    }

		    @Override
		    public void afterTextChanged(Editable s) 
		    {

		    }
		});
		lv.setOnScrollListener(new AbsListView.OnScrollListener() 
    	{
    		// True only when the list has more rows than fit on screen, so a short list never asks
    		// for older pages.
    		boolean should_update; 
    		@Override
    		public void onScrollStateChanged(AbsListView view, int scrollState) 
    		{
    			if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
    			{
    				// When scrolling stops at the top, the next page uses the current row count as
    				// its offset: with 100 rows shown it asks for offset 100, limit 100.
    				if (lv.getFirstVisiblePosition() == 0 && should_update)
    				{
    					if(!noMoreResults){
    						GetHistory(adapter.getCount(), 100, false);
    						Log.d("loadMoreNow");
    					}
    				}

    			}

    		}
    		@Override
    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    			if(visibleItemCount==totalItemCount)
    				should_update = false;
    			else
    				should_update = true;
    		}
    		
    	});
	}
	
	private void sendMessage(String text, String room)
	{
		// The wire form is {"type":"msg","data":{"ch":room,"message":text}}.
		JSONObject send = new JSONObject();
		try {
			send.put("type", "msg");
			JSONObject data = new JSONObject();
			data.put("ch", room);
			data.put("message", text);
			send.put("data", data);
			final String s = send.toString();
			// The socket write runs off the main thread, because Android rejects network I/O on
			// the main thread.
			new Thread() {
				@Override
				public void run() {
					sendMessageToSocket(s);
				}
			}.start();
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
	}
	
	private void onRecieveMyMsg(final ChatMsg msg)
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				// Rows are shown only for senders matching this conversation's userID or clientID,
				// or the logged-in user; other messages are still broadcast by parseMyMessage but
				// skipped here.
				if(userID.equals(msg.getUserID()) ||  msg.getUserID().equals(sm.getUserId()) || msg.getUserID().equals(clientID))
				{
					// Every row shown here gets the conversation partner's photo link.
					msg.setProfile_pic(link);
					adapter.addItemLeft(msg);
					lv.setSelection(adapter.getCount() - 1);
				}
				
			}
		});
		
	}
	//THIS IS THE CLICK EFFECT FOR THE BUTTONS
	private static void buttonEffect(View button){
		  // The background is tinted on press and the tint is cleared on release. Returning false
		  // lets the click listener still fire.
		  button.setOnTouchListener(new View.OnTouchListener() {
		    
		  @SuppressLint("ClickableViewAccessibility")
		@Override
		    public boolean onTouch(View v, MotionEvent event) {
		      switch (event.getAction()) {
		        case MotionEvent.ACTION_DOWN:
		        	v.getBackground().setColorFilter(0xe0006400,PorterDuff.Mode.SRC_ATOP);
		          v.invalidate();
		          break;
		        case MotionEvent.ACTION_UP:
		          v.getBackground().clearColorFilter();
		          v.invalidate();
		          break;
		        }
		      return false;
		    }
		  });
		}
	//THIS IS FOR HIDING THE KEYBOARD
	private void hideKeyboard() 
	{
	    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

	    View view = getCurrentFocus();
	    // With no focused view there is no window token, and the keyboard is left as it is.
	    if (view != null)
	    	inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    
	}
	//THIS IS THE CALL FOR GETTING THE CHAT HISTORY USING VOLLEY
	private void GetHistory (final int offset, final int limit, final boolean onActivityCreated)
	{	
		final ArrayList<ChatMsg> newMsg = new ArrayList<ChatMsg>();
		// The dialog is cancelled in the response, in the JSON error path and in the error
		// listener.
		final ProgressDialog pd = new ProgressDialog(ChatActivity.this);
    	pd.setIndeterminate(true);
		pd.setMessage("Loading messages");
		pd.show();
		RequestQueue rq = Manager.getManager(ChatActivity.this).getRequestQueue();
		StringRequest postReq = new StringRequest(Request.Method.POST, Constants.CLIENT_HISTORY_GET, new Response.Listener<String>() {

			@Override
			public void onResponse(String response)
			{
				pd.cancel();
				// On an initial load the list is cleared before parsing, so a failed or non-"ok"
				// response leaves it empty.
				if(onActivityCreated)
					adapter.clearAll();
				
				try {
					JSONObject json = new JSONObject(response);
					String status = json.getString("status");
					
					if(status.equals("ok"))
					{
						JSONObject data = json.getJSONObject("data");
						JSONArray result = data.getJSONArray("result");
						for(int j = 0; j < result.length(); j++)
						{
							JSONObject item =  result.getJSONObject(j);
							
							String msg = item.getString("msg");
							// Each item's msg field is a JSON string parsed a second time, giving
							// u (sender), dt (timestamp) and m.data.message.
							JSONObject msgJson =  new JSONObject(msg);
							String u = msgJson.getString("u");
							JSONObject m =msgJson.getJSONObject("m");
							String timestamp  = msgJson.getString("dt");
							JSONObject messageData = m.getJSONObject("data");
							String message = messageData.getString("message");
							ChatMsg received_msg = new ChatMsg();
							received_msg.setUserID(u);
							received_msg.setMessage(message);
							received_msg.setTimestamp(timestamp);
							received_msg.setProfile_pic(link);
							
							// Type 1 marks the logged-in user's own messages; type 0 marks
							// everyone else's.
							if(sm.getUserId().equals(u))
								received_msg.setType(1);
							else 
								received_msg.setType(0);
							newMsg.add(received_msg);
						}
						int msg_count =newMsg.size();
						
						// An empty page sets noMoreResults for the rest of this screen's life, so
						// scrolling to the top loads nothing more.
						if(msg_count == 0)
							noMoreResults = true;
						
						if(onActivityCreated)
						{
							adapter.setItems(newMsg);
							lv.setSelection(adapter.getCount()-1);
							
						}
						else
						{
							// With 100 rows shown and 50 older ones returned, the list grows to
							// 150 and selection 50 keeps the former first row in view.
							newMsg.addAll(adapter.getAllItems()); //Older messages go first, the current items follow them
							adapter.setItems(newMsg);
							lv.setSelection(msg_count);
						}
										
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
					pd.cancel();
				}
			}
		}, new Response.ErrorListener() {
			//Prints the error returned by the request
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("Error ["+error+"]"); 
				pd.cancel();
			}
		}) {
			@Override
			protected Map<String, String> getParams() 
			{
				Map<String, String> params = new HashMap<String, String>();
				// The page is requested with token, room_id, offset and limit form fields.
				params.put("token", sm.getToken());
				params.put("room_id", chatRoomID);
				params.put("offset", String.valueOf(offset));
				params.put("limit", String.valueOf(limit));
				return params;
			}
		};
		rq.add(postReq);
	}
	
	private void GetProfileForClient(final String fk_client_id) {
		RequestQueue rq = Manager.getManager(ChatActivity.this).getRequestQueue();
		StringRequest postReq = new StringRequest(Request.Method.POST,Constants.PROFILE_CLIENT_GET, new Response.Listener<String>() {

			@Override
			public void onResponse(String response)
			{
				
				// A JSON error here skips the rest of the parsing, but setup below still runs with
				// whatever name and link were set.
				try {
					JSONObject json = new JSONObject(response);
					JSONObject data = json.getJSONObject("data");
					
					// The display name is built as name and surname joined by a space.
					String name =data.getString("name")+" "+data.getString("surname");
					ChatActivity.this.name = name;
					JSONArray photos = data.getJSONArray("photos");
					for(int i =0; i<photos.length(); i++)
					{
						JSONObject photo = photos.getJSONObject(i);
						// The last photo flagged "1" wins; with none flagged, link keeps its
						// intent value.
						if(photo.getString("isprofile").equals("1"))
							link = photo.getString("full_path");
					}
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
				// The setup below is the same as the direct branch in onCreate; it runs only on a
				// successful HTTP response.
				internet_check = (TextView)findViewById(R.id.no_internet_connection);
				initActionBar();
        		initUI();
				GetHistory(0,100,true);
				registerReceiver(br, new IntentFilter(broadcastTAG));
			}
		}, new Response.ErrorListener() {
			//Prints the error returned by the request
			@Override
			public void onErrorResponse(VolleyError error) {
				System.out.println("Error ["+error+"]"); 
			}
		}) {
			@Override
			protected Map<String, String> getParams() 
			{
				Map<String, String> params = new HashMap<String, String>();
				params.put("token", sm.getToken());
				params.put("id", fk_client_id);
				return params;
			}
		};
		rq.add(postReq);
	}
	
	/**
	 * Blocks on a single read(), then takes only the bytes already available, so one call can hold
	 * part of a message, several messages, or both. It returns the raw chunk, or null at end of
	 * stream, and parses each complete object as a side effect.
	 */
	private String readInputStream(BufferedInputStream input) throws IOException, NullPointerException {
		String data = "";
		int s = input.read();
		if (s != -1) 
		{
			data += (char) s;
			int len = input.available();
			Log.d("Message recieved on socket lenght: " + len);
			if (len > 0) 
			{
				byte[] byteData = new byte[len];
				input.read(byteData);
				data += new String(byteData);
			}
			Log.d("Message recieved on socket: " + data);
			// Messages follow each other with no separator and may be split across reads: each
			// whole object is parsed, the start of an unfinished one waits for the next read
			pending += data;
			// depth counts braces outside strings, quoted flips on each unescaped quote, and a
			// backslash inside a string skips the next character. For pending {"a":"}"}{"b the
			// quoted brace is ignored, the first object is parsed, and {"b is kept.
			int depth = 0, start = 0;
			boolean quoted = false;
			for (int i = 0; i < pending.length(); i++) {
				char c = pending.charAt(i);
				if (quoted && c == '\\')
					i++;
				else if (c == '"')
					quoted = !quoted;
				else if (!quoted && c == '{')
					depth++;
				else if (!quoted && c == '}' && depth > 0 && --depth == 0) {
					try {
						// A malformed object is logged and dropped, and the scan carries on with
						// the text after it.
						parseMyMessage(pending.substring(start, i + 1));
					} catch (JSONException e) {
						Log.d("Message failed to parse");
					}
					start = i + 1;
				}
			}
			// Keeps only the text after the last complete object; if none closed, start is 0 and
			// all of pending is kept.
			pending = pending.substring(start);
		} 
		else 
			data = null;
		return data;
	}
	/**
	 * Needs dt, n, u, m.data.message and m.data.ch. Any missing field throws JSONException, and
	 * readInputStream then drops the message.
	 */
	private void parseMyMessage(String msg) throws JSONException {
		ChatMsg chatMsg = new ChatMsg();
		JSONObject jsonObj = new JSONObject(msg);
		String dt = jsonObj.getString("dt");
		chatMsg.setTimestamp(dt);
		String n = jsonObj.getString("n");
		String u = jsonObj.getString("u");
		chatMsg.setFrom(n);
		JSONObject obj = jsonObj.getJSONObject("m");
		JSONObject data = obj.getJSONObject("data");
		String message = data.getString("message");
		final String ch = data.getString("ch");
		chatMsg.setMessage(message);
		chatMsg.setUserID(u);
		if (sm.getUserId().equals(u))
			chatMsg.setType(1);
		else 
			chatMsg.setType(0);
		// "notify" is broadcast only for other users' messages; "chatNotify" goes out for every
		// message, with updateCount added for the logged-in user's own.
		if(!sm.getUserId().equals(u))
		{
			Intent i = new Intent("notify");
			i.putExtra("message", message);
			i.putExtra("from", n);
			i.putExtra("dt", dt);
			i.putExtra("chatroom", ch);
			i.putExtra("userID", u);
			sendBroadcast(i);
		}
		Intent i = new Intent("chatNotify");
		i.putExtra("message", message);
		i.putExtra("from", n);
		i.putExtra("dt", dt);
		i.putExtra("chatroom", ch);
		i.putExtra("userID", u);
		if(sm.getUserId().equals(u))
			i.putExtra("updateCount", true);
		sendBroadcast(i);
		// The list update runs last, on the UI thread, subject to the sender filter in
		// onRecieveMyMsg.
		onRecieveMyMsg(chatMsg);
	}
	private void sendMessageToSocket(String s)
	{
		try {
			// When no socket is open, this line throws inside the try, and the text is dropped
			// after the stack trace.
			out =  new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
			if(out.checkError())
			{
				Log.d("ERROR writing data on socket");
			}
			// The JSON is written with no separator or trailing newline.
			out.print(s);
			// Only the length is logged, the login message carries the session token
			Log.d("Message sent on socket, length: " + s.length());
			// PrintWriter's autoflush applies to println, printf and format, not to print, so this
			// explicit flush is what sends the bytes.
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private class SocketService extends AsyncTask<String, String, String> 
	{

		@Override
		protected String doInBackground(String... params) {
				
				// portNo stays 0 when SOCKET_PORT does not parse as a number.
				int portNo = 0; 
				try
				{
					portNo = Integer.parseInt(Constants.SOCKET_PORT);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
				
					socket = null;
					try {
						Log.d("Connecting to socket");
						
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
							}
						});
						// The default factory makes a TLS socket. The HTTPS endpoint
						// identification set below makes the handshake, done on first I/O, check
						// that the server certificate matches SOCKET_URL.
						socket = SSLSocketFactory.getDefault().createSocket(Constants.SOCKET_URL, portNo);
						SSLParameters tls = ((SSLSocket) socket).getSSLParameters();
						tls.setEndpointIdentificationAlgorithm("HTTPS");
						((SSLSocket) socket).setSSLParameters(tls);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								internet_check.setVisibility(View.GONE);
							}
						});
						// Set again so the read loop runs and onResume does not start a second
						// connection.
						keepConnected = true;
						Log.d("Connected to socket" + " (" + "IP: " + Constants.SOCKET_URL + " PORT: " + portNo + ")");
						Log.d("Sending login on socket");
						// Login, then join, are written before the read loop starts.
						sendLogin();
						if(flagJoinChatRoom)
							sendJoin(chatRoomID);
						
						// Clearing pending stops leftover text from an earlier connection being
						// joined to new data.
						pending = "";
						// One buffered stream for the connection, so bytes it has read ahead are not lost
						is = socket.getInputStream();
						in = new BufferedInputStream(is);
							// The loop ends when disconnectSocket clears keepConnected or nulls
							// the socket, at end of stream, or on an IOException, such as a
							// blocked read on a socket closed from another thread. A
							// NullPointerException only repeats the condition check.
							while (socket != null && keepConnected) 
							{

								try {
									// End of stream: the server closed the connection
									if (readInputStream(in) == null)
										break;
								} catch (IOException e) {
									e.printStackTrace();
									break;
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
							}
				
					} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			// The result is unused; the task has no onPostExecute.
			return null;
		}

	}
	
	private void sendLogin()
	{
		// The wire form is {"data":{"token":...},"type":"login"}; if building it fails, an empty
		// string is sent.
		JSONObject login = new JSONObject();
		String login_string = "";
		try {
			JSONObject data = new JSONObject();
			data.put("token", sm.getToken());
			login.put("data", data);
			login.put("type", "login");
			login_string = login.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendMessageToSocket(login_string);
	}
	
	private void sendJoin(String room)
	{
		JSONObject send = new JSONObject();
		try {
			send.put("type", "join");
			JSONObject data = new JSONObject();
			data.put("ch", room);
			send.put("data", data);
			sendMessageToSocket(send.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * keepConnected is cleared first, so the read loop stops even if a close below throws. A null
	 * field raises NullPointerException, which skips the remaining closes and resets.
	 */
	private void disconnectSocket()
	{
		try
		{
			Log.d("Disconnecting socket");
			keepConnected = false;
			// A TLS socket can't be half-closed; close() ends both directions
			socket.close();
			// Closing the socket first also makes the reader thread's blocked read throw, which
			// ends its loop.
			out.close();
			in.close();
			is.close();
			socket = null;
			out = null;
			in = null;
			is = null;
		}catch (IOException e) {
			e.printStackTrace();
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Probes the chat host with a plain TCP connect on port 80 from a background thread. It
	 * broadcasts isConnected true on success, adding newIP when the local address has changed, and
	 * false on any IOException.
	 */
	private void pingIP() 
	{
		Thread th = new Thread() {
			@Override
			public void run() {
				super.run();
				try {
					Socket pingSocket = new Socket(Constants.SOCKET_URL, 80);
					pingSocket.setSoTimeout(999);
					pingSocket.close();
		        	Intent i = new Intent(broadcastTAG);
		        	// TextUtils.equals treats two nulls as equal, so two failed address lookups
		        	// count as no change.
		        	if(!android.text.TextUtils.equals(currentIP, getLocalIpAddress()))
		        	{
		        		currentIP = getLocalIpAddress();
		        		i.putExtra("newIP", true);
		        	}
		        	i.putExtra("isConnected", true);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					Intent i = new Intent(broadcastTAG);
		        	i.putExtra("isConnected", false);
					sendBroadcast(i);
				}
			}

		};
		th.start();
	}
	/**
	 * Returns the first non-loopback address found across the interfaces, formatted from its
	 * hashCode, or null when none exists or the lookup fails. It is only compared for change in
	 * pingIP.
	 */
	private String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						String ip = Formatter
								.formatIpAddress(inetAddress.hashCode());
						Log.i("***** IP=" + ip);
						return ip;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(ex.toString());
		}
		return null;
	}
	
	/**
	 * Acts only when reachability flips or newIP is set, and newIP is only sent with a true
	 * result. Pings true, true, false, true give connect, nothing, disconnect and banner, then
	 * connect.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
        	boolean result =intent.getBooleanExtra("isConnected", false);
        	boolean newIP = intent.getBooleanExtra("newIP", false);
        	if(pingResult != result || newIP)
        	{
        		pingResult = result;
        		Log.d("is Connected:"+ pingResult);
        		if(pingResult)
        		{
        			if(newIP)
        			{
        				Log.d("in broadcast, new connection detected");
        				// The old connection is closed before the new task opens one, so the
        				// earlier read loop ends.
        				disconnectSocket();
        				SocketService con= new SocketService();
            			con.execute("");
            			internet_check.setVisibility(View.GONE);
        			}
        			else{
        				Log.d("in broadcast, connecting to socket");
        				SocketService con= new SocketService();
            			con.execute("");
        			}
        		}
        		else
        		{
        			Log.d("in broadcast, disconnecting from socket");
        			disconnectSocket();
        			// The no-connection banner appears only here; the lifecycle methods and
        			// reconnect paths hide it.
        			internet_check.setVisibility(View.VISIBLE);
        		}
        	}
        }
    };
}
