package com.talnotix.conceptlib.facebookutils;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.talnotix.conceptlib.utils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Facebook login and Graph calls behind FacebookLoginActivity and FacebookLoginFragment. The Graph
 * calls use the active session; their response callbacks run on the main thread with status true
 * and the data, or status false, null data and one of the error codes below.
 */
public class FacebookHelper {

	public static final int NO_ERROR = 0;
	/** The Graph request failed: no answer, or an HTTP error. */
	public static final int REQUEST_FAILED = 1;
	/** The Graph answer could not be read. */
	public static final int BAD_RESPONSE = 2;
	/** No open session to ask a permission of. */
	public static final int SESSION_NOT_OPEN = 3;

	private static FacebookHelper instance;

	private FacebookHelper() {
	}

	public static synchronized FacebookHelper getInstance() {
		if (instance == null) {
			instance = new FacebookHelper();
		}
		return instance;
	}

	/**
	 * Opens the active session for read with the given permissions. The outcome reaches callback.
	 */
	public Session login(Activity activity, Session.StatusCallback callback,
			String... permissions) throws FacebookHelperException {
		if (activity == null) {
			throw new FacebookHelperException(FacebookHelperException.Code.ACTIVITY_IS_NULL);
		}
		if (callback == null) {
			throw new FacebookHelperException(FacebookHelperException.Code.CALLBACK_IS_NULL);
		}
		return Session.openActiveSession(activity, true, Arrays.asList(permissions), callback);
	}

	public Session login(Fragment fragment, Activity activity, Session.StatusCallback callback,
			String... permissions) throws FacebookHelperException {
		if (fragment == null) {
			throw new FacebookHelperException(FacebookHelperException.Code.FRAGMENT_IS_NULL);
		}
		return login(activity, callback, permissions);
	}

	/**
	 * Closes the active session and clears its saved token.
	 */
	public void logout(Activity activity) throws FacebookHelperException {
		if (activity == null) {
			throw new FacebookHelperException(FacebookHelperException.Code.ACTIVITY_IS_NULL);
		}
		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(activity);
			Session.setActiveSession(session);
		}
		session.closeAndClearTokenInformation();
	}

	public boolean isLoggedIn() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened();
	}

	public void getGraphUser(Activity activity, final GetGraphUserResponse response) {
		new Request(Session.getActiveSession(), "me", null, HttpMethod.GET, new GraphCallback() {
			@Override
			void onSuccess(JSONObject json) {
				response.onComplete(true, new GraphUser(json), NO_ERROR);
			}

			@Override
			void onFailure(int error) {
				response.onComplete(false, null, error);
			}
		}).executeAsync();
	}

	public void getGraphUser(Fragment fragment, GetGraphUserResponse response) {
		getGraphUser(fragment.getActivity(), response);
	}

	/**
	 * Gives the link of the user's square profile picture, width pixels wide.
	 */
	public void getProfilePicture(Activity activity, int width,
			final GetProfilePictureResponse response) {
		Bundle params = new Bundle();
		params.putString("redirect", "false");
		params.putString("width", String.valueOf(width));
		params.putString("height", String.valueOf(width));
		new Request(Session.getActiveSession(), "me/picture", params, HttpMethod.GET,
				new GraphCallback() {
			@Override
			void onSuccess(JSONObject json) throws JSONException {
				response.onComplete(true, json.getJSONObject("data").getString("url"), NO_ERROR);
			}

			@Override
			void onFailure(int error) {
				response.onComplete(false, null, error);
			}
		}).executeAsync();
	}

	public void getProfilePicture(Fragment fragment, int width, GetProfilePictureResponse response) {
		getProfilePicture(fragment.getActivity(), width, response);
	}

	public void getUserFriends(Activity activity, final GetUserFriendsResponse response) {
		new Request(Session.getActiveSession(), "me/friends", null, HttpMethod.GET,
				new GraphCallback() {
			@Override
			void onSuccess(JSONObject json) throws JSONException {
				JSONArray data = json.getJSONArray("data");
				List<GraphUser> friends = new ArrayList<GraphUser>();
				for (int i = 0; i < data.length(); i++) {
					friends.add(new GraphUser(data.getJSONObject(i)));
				}
				response.onComplete(true, friends, NO_ERROR);
			}

			@Override
			void onFailure(int error) {
				response.onComplete(false, null, error);
			}
		}).executeAsync();
	}

	public void getUserFriends(Fragment fragment, GetUserFriendsResponse response) {
		getUserFriends(fragment.getActivity(), response);
	}

	/**
	 * Lists the user's albums, then asks for each cover photo's link. The list is given once all
	 * cover requests have answered; an album whose cover could not be had keeps a null link.
	 */
	public void getFacebookAlbums(Activity activity, final GetFacebookAlbumsResponse response) {
		final Session session = Session.getActiveSession();
		Bundle params = new Bundle();
		params.putString("fields", "id,name,cover_photo");
		new Request(session, "me/albums", params, HttpMethod.GET, new GraphCallback() {
			@Override
			void onSuccess(JSONObject json) throws JSONException {
				JSONArray data = json.getJSONArray("data");
				final ArrayList<FacebookAlbum> albums = new ArrayList<FacebookAlbum>();
				List<Request> coverRequests = new ArrayList<Request>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.getJSONObject(i);
					final FacebookAlbum album = new FacebookAlbum(item.getString("id"),
							item.optString("name"), item.optString("cover_photo", null));
					albums.add(album);
					if (album.getCover_photo() != null) {
						Bundle coverParams = new Bundle();
						coverParams.putString("fields", "source");
						coverRequests.add(new Request(session, album.getCover_photo(), coverParams,
								HttpMethod.GET, new GraphCallback() {
							@Override
							void onSuccess(JSONObject cover) throws JSONException {
								album.setCover_url(cover.getString("source"));
							}

							@Override
							void onFailure(int error) {
							}
						}));
					}
				}
				if (coverRequests.isEmpty()) {
					response.onComplete(true, albums, NO_ERROR);
					return;
				}
				RequestBatch batch = new RequestBatch(coverRequests);
				batch.addCallback(new RequestBatch.Callback() {
					@Override
					public void onBatchCompleted(RequestBatch batch) {
						response.onComplete(true, albums, NO_ERROR);
					}
				});
				batch.executeAsync();
			}

			@Override
			void onFailure(int error) {
				response.onComplete(false, null, error);
			}
		}).executeAsync();
	}

	public void getFacebookAlbums(Fragment fragment, GetFacebookAlbumsResponse response) {
		getFacebookAlbums(fragment.getActivity(), response);
	}

	public void getAlbumPhotos(Activity activity, String albumID,
			final GetAlbumPhotosResponse response) {
		Bundle params = new Bundle();
		params.putString("fields", "id,name,source,picture");
		new Request(Session.getActiveSession(), albumID + "/photos", params, HttpMethod.GET,
				new GraphCallback() {
			@Override
			void onSuccess(JSONObject json) throws JSONException {
				JSONArray data = json.getJSONArray("data");
				ArrayList<FacebookPhoto> photos = new ArrayList<FacebookPhoto>();
				for (int i = 0; i < data.length(); i++) {
					JSONObject item = data.getJSONObject(i);
					String source = item.getString("source");
					photos.add(new FacebookPhoto(item.getString("id"), item.optString("name"),
							source, item.optString("picture", source)));
				}
				response.onComplete(true, photos, NO_ERROR);
			}

			@Override
			void onFailure(int error) {
				response.onComplete(false, null, error);
			}
		}).executeAsync();
	}

	public void getAlbumPhotos(Fragment fragment, String albumID, GetAlbumPhotosResponse response) {
		getAlbumPhotos(fragment.getActivity(), albumID, response);
	}

	/**
	 * data tells whether the session holds the permission: at once when it already does, else
	 * after asking the session for it.
	 */
	public void requestPermission(Activity activity, final String permission,
			final RequestPermissionResponse response) {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened()) {
			response.onComplete(false, false, SESSION_NOT_OPEN);
			return;
		}
		if (session.getPermissions().contains(permission)) {
			response.onComplete(true, true, NO_ERROR);
			return;
		}
		session.requestNewReadPermissions(new Session.NewPermissionsRequest(activity,
				Arrays.asList(permission)).setCallback(new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				response.onComplete(true, session.getPermissions().contains(permission), NO_ERROR);
			}
		}));
	}

	public void requestPermission(Fragment fragment, String permission,
			RequestPermissionResponse response) {
		requestPermission(fragment.getActivity(), permission, response);
	}

	/**
	 * Posts a link to the user's feed: title as the link's name, message as the post's text,
	 * url as the link and image_url as its picture.
	 */
	public void share(Activity activity, UiLifecycleHelper uiHelper, String title, String message,
			String url, String image_url) {
		Bundle params = new Bundle();
		params.putString("name", title);
		params.putString("message", message);
		params.putString("link", url);
		params.putString("picture", image_url);
		new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST,
				new GraphCallback() {
			@Override
			void onSuccess(JSONObject json) {
				Log.d("Shared as post " + json.optString("id"));
			}

			@Override
			void onFailure(int error) {
			}
		}).executeAsync();
	}

	/**
	 * Logs the Base64 SHA-1 hash of each signature of the package: the key hash Facebook asks for.
	 */
	public void printFacebookKeyHash(Activity activity, String packageName) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA-1");
				md.update(signature.toByteArray());
				Log.d("KeyHash: " + Base64.encodeToString(md.digest(), Base64.NO_WRAP));
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("No package " + packageName, e);
		} catch (NoSuchAlgorithmException e) {
			Log.e("No SHA-1", e);
		}
	}

	/**
	 * Reads a Graph answer as JSON; a failed request or an unreadable answer is logged and given
	 * as an error code.
	 */
	private abstract static class GraphCallback implements Request.Callback {

		@Override
		public void onCompleted(Response response) {
			if (response.getError() != null) {
				Log.e("Graph request failed: " + response.getError());
				onFailure(REQUEST_FAILED);
				return;
			}
			try {
				onSuccess(new JSONObject(response.getRawResponse()));
			} catch (JSONException e) {
				Log.e("Graph answer not readable: " + response.getRawResponse(), e);
				onFailure(BAD_RESPONSE);
			}
		}

		abstract void onSuccess(JSONObject json) throws JSONException;

		abstract void onFailure(int error);
	}
}
