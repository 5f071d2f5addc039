/*
 * Abstract fragment base that connects the Facebook SDK UiLifecycleHelper to the fragment
 * lifecycle and turns session status changes into onSessionOpen, onSessionClose and onSessionEvent
 * calls for subclasses. onCreate must run before any other method, since it builds mUiHelper and
 * fetches the FacebookHelper singleton. The request methods delegate to that helper, passing this
 * fragment or its activity, and wrap the caller's response in a callback that forwards status,
 * data and error unchanged.
 */
package com.talnotix.conceptlib.facebookutils;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public abstract class FacebookLoginFragment extends Fragment implements
		SessionCallbacks {

	protected FacebookHelper mFacebookHelper;
	protected UiLifecycleHelper mUiHelper;
	/**
	 * Remember the last reported state so that open and close are each reported once per
	 * transition.
	 */
	private boolean isSessionOpen = false;
	private boolean isSessionClosed = false;

	/**
	 * Created at field initialisation so it already exists when onCreate passes it to
	 * UiLifecycleHelper.
	 */
	protected Session.StatusCallback mStatusCallback =
			new Session.StatusCallback() {
				@Override
				public void	call(Session session, SessionState state, Exception exception) {
					onSessionStateChange(session, state, exception);
				}
			};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() is available here because the fragment is attached before onCreate runs.
		mUiHelper = new UiLifecycleHelper(getActivity(), mStatusCallback);
		mUiHelper.onCreate(savedInstanceState);
		mFacebookHelper = FacebookHelper.getInstance();
	}

	/**
	 * Opened, opened, closed calls onSessionOpen once and onSessionClose once; opened again after
	 * that reports open again because the close branch cleared isSessionOpen.
	 */
	protected void onSessionStateChange(Session session, 
			SessionState sessionState, Exception exception){

		if(session.isOpened()){

			if(!isSessionOpen){
				onSessionOpen(session, sessionState, exception);
				isSessionOpen = true;
			}

			// Cleared so that a later close is reported again.
			isSessionClosed = false;

		}else if(session.isClosed()){

			if(!isSessionClosed){
				onSessionClose(session, sessionState, exception);
				isSessionClosed = true;
			}

			isSessionOpen = false;
		}else{
			// Created, opening and closing states are forwarded every time, with no deduplication.
			onSessionEvent(session, sessionState, exception);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the SDK can finish a login or share flow started from this
		// fragment.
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

		// Replays the active session's state on resume in case it changed while paused; the flags
		// suppress a repeat open or close already reported.
		Session session = Session.getActiveSession();
		if (session != null &&
				(session.isOpened() || session.isClosed()) ) {
			onSessionStateChange(session, session.getState(), null);
		}

		// Called after the replay so the helper resumes once the subclass has seen the current
		// state.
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

	public Session login(String... permissions) throws FacebookHelperException {
		// Passes both the fragment and its activity to the helper.
		return mFacebookHelper.login(this, getActivity(), mStatusCallback, permissions);
	}

	public void logout() throws FacebookHelperException {
		// Logout needs only the hosting activity.
		mFacebookHelper.logout(getActivity());
	}

	public void getGraphUser(final GetGraphUserResponse response) {
		mFacebookHelper.getGraphUser(this,
				new GetGraphUserResponse() {
			@Override
			public void onComplete(boolean status,
					GraphUser data, int error) {
				response.onComplete(status, data, error);
			}
		});
	}

	public void getProfilePicture(final int width, final GetProfilePictureResponse response) {
		mFacebookHelper.getProfilePicture(this, width,
				new GetProfilePictureResponse() {
			@Override
			public void onComplete(boolean status, String data, int error) {
				response.onComplete(status, data, error);
			}
		});
	}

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

	public boolean isUserLoggedIn(){
		return mFacebookHelper.isLoggedIn();
	}

	public void getKeyHashString(String packageName){
		// Uses the hosting activity, so the fragment must be attached.
		mFacebookHelper.printFacebookKeyHash(getActivity(), packageName);
	}

	public void share(String title,String message,String url,String image_url){
		// Shares through this fragment's UiLifecycleHelper, which receives the result in
		// onActivityResult.
		mFacebookHelper.share(getActivity(), mUiHelper, title, message, url, image_url);
	}

	public void requestPermission(String permission, final RequestPermissionResponse response) {
		mFacebookHelper.requestPermission(this, permission, new RequestPermissionResponse() {
			@Override
			public void onComplete(boolean status, boolean data, int errorCode) {
				response.onComplete(status, data, errorCode);
			}
		});
	}
}
