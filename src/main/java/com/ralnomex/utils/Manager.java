/*
 * Keeps app-wide state in one instance created by the first getManager call: a Volley request
 * queue, a shared photo list, navigation flags, the known chatroom ids, per-user message counters,
 * the current chat partner and a plate string. It also offers helpers to format an age from a
 * birth date, check connectivity and stamp the current UTC time. Lists are exposed or changed in
 * place, so every caller sees the same objects.
 */
package com.ralnomex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Time;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.ralnomex.pojos.ChatCounters;
import com.ralnomex.pojos.Image;

import java.util.ArrayList;
import java.util.Calendar;

public class Manager {
	
	
	private static Manager mInstance= null;
	
	private RequestQueue mRequestQueue;
	
	private ArrayList<Image> mList;

	private boolean fromNotification = false;

	private boolean should_reset;
	private ArrayList<String> chatroomIDS;
	
	private ArrayList<ChatCounters> cc; //saves couters for each user_ID
	
	private String chatingWith = ""; //used to save the id of the user with whom the user is chatting with

	private String plate;
	

	
	private Manager(Context contex){
	     mRequestQueue = Volley.newRequestQueue(contex);
	     mList = new ArrayList<Image>();
	     chatroomIDS = new ArrayList<String>();
	     cc = new ArrayList<ChatCounters>();
	     }
	 
	 public static Manager getManager(Context context){
	     // Only the first context is used to build the queue; later contexts are ignored once the
	     // instance exists.
	     if(mInstance == null) mInstance = new Manager(context); 
	     return mInstance;
	         }
	 
	 public RequestQueue getRequestQueue(){
	             return mRequestQueue;
	         }
	
	 public ArrayList<Image> getPhotosList(){
		 return mList;
	 }
	 
	
	 
	 /**
	  * Expects "year-month-day" with numeric parts; fewer than three parts or non-numbers throw.
	  * Age is the year difference, minus one if this year's birthday has not come yet: year
	  * difference 30 with birth month 5 and current month 3 gives ", 29". An age of exactly -1 or
	  * above 100 gives "", while other values, including 0, come back as ", N".
	  */
	 public String getAge(String birth){
		 
		  Calendar today = Calendar.getInstance();
	      Calendar user_birthdate = Calendar.getInstance();
	      String age_text = "";
	      String[] date = birth.split("-");
	      user_birthdate.set(Calendar.YEAR, Integer.parseInt(date[0]));
	      user_birthdate.set(Calendar.MONTH, Integer.parseInt(date[1]) - 1);
	      user_birthdate.set(Calendar.DAY_OF_MONTH, Integer.parseInt(date[2]));
	      int age_int = today.get(Calendar.YEAR) - user_birthdate.get(Calendar.YEAR);
	      if (today.get(Calendar.MONTH) < user_birthdate.get(Calendar.MONTH)) {
	          age_int--;
	      } else if (today.get(Calendar.MONTH) == user_birthdate.get(Calendar.MONTH)
	              && today.get(Calendar.DAY_OF_MONTH) < user_birthdate.get(Calendar.DAY_OF_MONTH)) {
	          age_int--;
	      } else {
	          age_int = today.get(Calendar.YEAR) - user_birthdate.get(Calendar.YEAR);
	      }
	      if (age_int == -1){
	    	  age_text = "";
	      }else {  	  
	    	  age_text = ", " + String.valueOf(age_int);
	      }
	      if (age_int>100){
	    	  age_text = "";
	      }
	      
	      return age_text;		 
	 }
	 
	 public boolean isNetworkOnline(Context context) {
		    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // getActiveNetworkInfo is null when there is no default network, which counts as
		    // offline.
		    return netInfo != null && netInfo.isConnected();

		}

	public boolean isShould_reset() {
		return should_reset;
	}

	public void setShould_reset(boolean should_reset) {
		this.should_reset = should_reset;
	}
	
	public void setFromNotification(boolean fromNotification){
		this.fromNotification = fromNotification;
	}
	public boolean getFromNotification() {
		return fromNotification;
	}
	
	public void clearChatroomIDS (){
		chatroomIDS.clear();
	}
	
	public void addChatroomID (String ID){
		chatroomIDS.add(ID);
	}
	
	public boolean isChatroomID (String ID){
		boolean ok = false;
		// Linear scan with exact, case-sensitive string equality.
		for (int i = 0; i<chatroomIDS.size(); i++){
			if (chatroomIDS.get(i).equals(ID)){
				ok = true;
			}
	
		}
		
		return ok;
	}
	
	/**
	 * Increments the counter for userID and returns its new value, creating one at 1 on the first
	 * sighting; calls for "7", "7", "9" return 1, 2, 1.
	 */
	public int ChatC(String userID){
		boolean exists = false;
		int result = 0;
		for (int i = 0; i<cc.size(); i++){
			if (userID.equals(cc.get(i).getUserId())){
				exists = true;
				cc.get(i).setCount(cc.get(i).getCount()+1);
				result = cc.get(i).getCount();
			}
		}
		
		if (!exists){
			ChatCounters new_cc = new ChatCounters();
			new_cc.setUserId(userID);
			new_cc.setCount(1);
			cc.add(new_cc);
			result =1;
			}
		return result;
	}
	
	public void resetCounter (String userID){
		// Sets the count to 0 but keeps the entry, so the next ChatC for that user returns 1; an
		// unknown id is left alone.
		for (int i = 0; i<cc.size(); i++){
			if (userID.equals(cc.get(i).getUserId())){
				cc.get(i).setCount(0);
			}
		}
		
	}

	public String getPlate() {
		return plate;
	}

	public void setPlate(String plate) {
		this.plate = plate;
	}
	
	
	public String GetCurrentTime(){
		
	    // Reads the clock in UTC and builds "yyyy-MM-dd HH:mm:ss", padding each field to two
	    // digits; Time.month is zero-based, so month 2, day 5 and hour 9 become "03", "05" and
	    // "09".
	    final Time today = new Time("UTC");
        today.setToNow();
        
        String month_;
        String day_;
        String hour_;
        String minute_;
        String second_;
        
        if (String.valueOf(today.month+1).length() == 1)
        	month_ = "0"+String.valueOf(today.month+1);
        else
        	month_ = String.valueOf(today.month+1);
        
        if (String.valueOf(today.monthDay).length() == 1)
        	day_ = "0"+String.valueOf(today.monthDay);
        else
        	day_ = String.valueOf(today.monthDay);
        
        if (String.valueOf(today.hour).length() == 1)
        	hour_ = "0"+String.valueOf(today.hour);
        else
        	hour_ = String.valueOf(today.hour);
        
        if (String.valueOf(today.minute).length() == 1)
        	minute_ = "0"+String.valueOf(today.minute);
        else
        	minute_ = String.valueOf(today.minute);
        
        if (String.valueOf(today.second).length() == 1)
        	second_ = "0"+String.valueOf(today.second);
        else
        	second_ = String.valueOf(today.second);
        
        String time_formatted = String.valueOf(today.year) + "-"+
        						month_+"-"+
        						day_+" "+
        					    hour_+":"+
        						minute_+":"+
        					   second_;
        
        return time_formatted;
	    
	}
	
	public String getChatingWith() {
		return chatingWith;
	}
	
	public void setChatingWith(String chatingWith) {
		this.chatingWith = chatingWith;
	}
	
}
