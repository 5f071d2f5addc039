/*
 * Keeps the signed-in user's session in the app's default SharedPreferences. A login call stores
 * the user and car fields plus a logged-in flag, getters read them back with an empty-string or
 * false default, and setters overwrite one field each. Every write goes through one shared editor
 * and commits at once, so the value is on disk before the call returns.
 */
package com.ralnomex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SessionManagement {
    private SharedPreferences pref;
    /**
     * Created once in the constructor and reused; each public write method applies its own pending
     * puts or removes with its own commit.
     */
    private SharedPreferences.Editor editor;
    private Context _context;

    /**
     * Read with a false default, so a fresh install or a logged-out session reports not logged in.
     */
    private String IS_LOGIN = "IsLoggedIn";

    private String KEY_TOKEN = "token";
    private String KEY_EMAIL = "email";
    private String KEY_FIRST_NAME = "fname";
    private String KEY_LAST_NAME = "lname";
    private String KEY_BIRTHDAY = "birthday";
    private String KEY_ID = "id";
    private String KEY_PROFILE_PIC = "profile_pic";
    private String KEY_CAR_ID = "car_id";
    private String KEY_USER_ID = "user_id";
    private String KEY_CAR_PLATE = "car_plate" ;

    public SessionManagement(Context context){
        this._context = context;
        pref = PreferenceManager.getDefaultSharedPreferences(_context);
        editor = pref.edit();
        editor.commit();
    }

    /**
     * All fields and the flag go into one commit, so they are saved together rather than one by
     * one.
     */
    public void createLoginSession(String email,String token, String fname, String lname, String birthday, String id,String carID,String plate){
        editor.putString(this.KEY_CAR_ID,carID);
        editor.putString(this.KEY_CAR_PLATE,plate);
        editor.putString(this.KEY_EMAIL, email);
        editor.putString(this.KEY_TOKEN, token);
        editor.putString(this.KEY_FIRST_NAME, fname);
        editor.putString(this.KEY_LAST_NAME, lname);
        editor.putString(this.KEY_BIRTHDAY, birthday);
        editor.putString(this.KEY_ID, id);
        editor.putBoolean(IS_LOGIN, true);
        editor.commit();
    }

    /**
     * Removes the login fields and flag but not the profile picture or user id keys, so
     * getProfilePic and getUserId still return their last values after this.
     */
    public void logoutUser(){
        editor.remove(KEY_CAR_ID);
        editor.remove(KEY_CAR_PLATE);
        editor.remove(IS_LOGIN);
        editor.remove(KEY_TOKEN);
        editor.remove(KEY_EMAIL);
        editor.remove(KEY_FIRST_NAME);
        editor.remove(KEY_LAST_NAME);
        editor.remove(KEY_BIRTHDAY);
        editor.remove(KEY_ID);
        editor.commit();
    }

    public String getEmail(){
        // Gives "" rather than null when the key was never written or was removed at logout; the
        // other getters do the same.
        return pref.getString(KEY_EMAIL,"");
    }
    public String getFirstName(){
        return pref.getString(this.KEY_FIRST_NAME,"");
    }
    public String getLastName(){
        return pref.getString(this.KEY_LAST_NAME,"");
    }
    public String getBirthday(){
        return pref.getString(this.KEY_BIRTHDAY,"");
    }
    public String getID(){
        return pref.getString(this.KEY_ID,"");
    }
    public String getToken(){
        return pref.getString(this.KEY_TOKEN,"");
    }
    public String getProfilePic(){
        return pref.getString(this.KEY_PROFILE_PIC,"");
    }
    public String getCarPlate(){
        return pref.getString(this.KEY_CAR_PLATE,"");
    }
    public String getCarId(){
        return pref.getString(this.KEY_CAR_ID,"");
    }
    public String getUserId(){
        // Only setUserId writes this key; createLoginSession fills the separate KEY_ID read by
        // getID.
        return pref.getString(this.KEY_USER_ID,"");
    }
    public void setProfilePic(String url){
        editor.putString(this.KEY_PROFILE_PIC,url);
        editor.commit();
    }
    public void setToken(String token){
        editor.putString(this.KEY_TOKEN,token);
        editor.commit();
    }
    public void setCarId(String carID){
        editor.putString(this.KEY_CAR_ID,carID);
        editor.commit();
    }
    public void setUserId(String userID){
        editor.putString(this.KEY_USER_ID,userID);
        editor.commit();
    }
    public void setCarPlate(String plate){
        editor.putString(this.KEY_CAR_PLATE,plate);
        editor.commit();
    }
    public boolean isLoggedIn(){
        return pref.getBoolean(IS_LOGIN,false);
    }
}
