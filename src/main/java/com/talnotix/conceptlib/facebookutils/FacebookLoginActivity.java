package com.talnotix.conceptlib.facebookutils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

/**
 * SETUP:
 * 1) Use login(), logout(), and other FacebookHelper 
 * 		methods as you please
 * 2) Use onSessionOpen(), onSessionClose(), and 
 * 		onSessionEvent() in response to logins
 */

public abstract class FacebookLoginActivity extends ActionBarActivity implements
		SessionCallbacks {

	/**
	 * Assigned in onCreate, so the wrapper methods below must not be called before it.
	 */
	protected FacebookHelper mFacebookHelper;
	protected UiLifecycleHelper mUiHelper;
	/**
	 * These flags collapse repeated reports of the same state into one onSessionOpen or
	 * onSessionClose per transition. They are not saved with instance state, so a recreated
	 * activity reports an open session again.
	 */
	private boolean isSessionOpen = false;
	private boolean isSessionClosed = false;

	protected Session.StatusCallback mStatusCallback =
			new Session.StatusCallback() {
				@Override
				public void	call(Session session, SessionState state, Exception exception) {
					onSessionStateChange(session, state, exception);
				}
			};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must exist before any other lifecycle call is forwarded. It routes session
		// changes to mStatusCallback.
		mUiHelper = new UiLifecycleHelper(this, mStatusCallback);
		mUiHelper.onCreate(savedInstanceState);
		
		mFacebookHelper = FacebookHelper.getInstance();
	}

	/** 
	 * Calls onSessionOpen() or onSessionClose() once per transition into
	 * the opened or closed state, and onSessionEvent() for any other state.
	 * 
	 * @param exception
	 * */
	protected void onSessionStateChange(Session session, 
			SessionState sessionState, Exception exception){

		// Entering either settled state clears the other flag, so open, close, open fires three
		// callbacks.
		if(session.isOpened()){

			if(!isSessionOpen){
				onSessionOpen(session, sessionState, exception);
				isSessionOpen = true;
			}

			isSessionClosed = false;

		}else if(session.isClosed()){

			if(!isSessionClosed){
				onSessionClose(session, sessionState, exception);
				isSessionClosed = true;
			}

			isSessionOpen = false;

		}else{
			//will call upon in other session states (created,
			//opening, closing) if there is some state change 
			//that is not the above states, then run this method
			onSessionEvent(session, sessionState, exception);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the helper can complete session and dialog results returning through this
		// activity.
		mUiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mUiHelper.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Sessions already opened or closed are delivered again on resume. The flags keep this
		// from repeating a callback already sent. Other states are left to the status callback.
		Session session = Session.getActiveSession();
		if (session != null &&
				(session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}

		mUiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mUiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mUiHelper.onDestroy();
	}

	/**
	 * permissions example: "email", "public_profile", "user_friends",
	 * "user_location","user_birthday","user_likes", etc. 
	 * 
	 * @param String Permissions
	 * */
	public Session login(String... permissions) throws FacebookHelperException {
		// The activity passes its own status callback, so the login outcome arrives through
		// onSessionStateChange.
		return mFacebookHelper.login(this, mStatusCallback, permissions);
	}

	/**
	 * logouts the user
	 * */
	public void logout() throws FacebookHelperException {
		mFacebookHelper.logout(this);
	}

	/**
	 * @param GetGraphUserResponse response
	 * **/
	public void getGraphUser(final GetGraphUserResponse response) {
		// response must be non-null. It receives the helper's status, data and error unchanged.
		// The same holds for the wrappers below.
		mFacebookHelper.getGraphUser(this,
				new GetGraphUserResponse() {
			@Override
			public void onComplete(boolean status,
					GraphUser data, int error) {
				response.onComplete(status, data, error);
			}
		});
	}

	/**
	 * 
	 * @param width the requested picture width
	 * @param GetProfilePictureResponse response
	 * **/
	public void getProfilePicture(final int width, final GetProfilePictureResponse response) {
		mFacebookHelper.getProfilePicture(this, width,
				new GetProfilePictureResponse() {
			@Override
			public void onComplete(boolean status, String data, int error) {
				response.onComplete(status, data, error);
			}
		});
	}

	/**
	 * @param GetUserFriendsResponse response
	 * **/
	public void getUserFriends(final GetUserFriendsResponse response) {
		mFacebookHelper.getUserFriends(this,
				new GetUserFriendsResponse() {
			@Override
			public void onComplete(boolean status,
					List<GraphUser> data, int error) {
				response.onComplete(status, data, error);
			}
		});
	}

	/**
	 * @param GetFacebookAlbumsResponse response
	 * **/
	public void getUserAlbums(final GetFacebookAlbumsResponse response){
		mFacebookHelper.getFacebookAlbums(this, 
				new GetFacebookAlbumsResponse() {
			@Override
			public void onComplete(boolean status, ArrayList<FacebookAlbum> data,
					int error) {
				response.onComplete(status, data, error);
			}
		});
	}

	/**
	 * @param String ID
	 * @param GetAlbumPhotosResponse response
	 * **/
	public void getAlbumPhotos(String albumID, 
			final GetAlbumPhotosResponse response){
		mFacebookHelper.getAlbumPhotos(this, albumID,
				new GetAlbumPhotosResponse() {
			@Override
			public void onComplete(boolean status,
					ArrayList<FacebookPhoto> data, int error) {
				response.onComplete(status, data, error);
			}
		});
	}

	/**
	 * prints the Facebook key hash for the given package name
	 *  
	 * @param String package name
	 * **/
	public void getKeyHashString(String packageName){
		mFacebookHelper.printFacebookKeyHash(this, packageName);
	}

	/**
	 * checks whether the user is logged in to facebook
	 * **/
	public boolean isUserLoggedIn(){
		return mFacebookHelper.isLoggedIn();
	}

	/**
	 * 
	 * @param title The share dialog's title
	 * @param message  Some text to describe the image/link being shared
	 * @param url The link address of what to be shared
	 * @param image_url The link address of what image to be shared
	 * **/
	public void share(String title,String message,String url,String image_url){
		// mUiHelper is passed along, so this needs onCreate to have run.
		mFacebookHelper.share(this, mUiHelper, title, message, url, image_url);
	}

	/**
	 * 
	 * @param permission The permission to request from the user
	 * @param response The callbacks
	 * **/
	public void requestPermission(String permission, final RequestPermissionResponse response) {
		mFacebookHelper.requestPermission(this, permission, new RequestPermissionResponse() {
			@Override
			public void onComplete(boolean status, boolean data, int errorCode) {
				response.onComplete(status, data, errorCode);
			}
		});
	}
}
