// Stand-in for the Facebook Android SDK class com.facebook.Session (the sign-in service is not
// rebuilt here).
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A Facebook login. There is no login screen here: opening goes at once through OPENING to OPENED
 * with a new access token and every permission asked for. The token and permissions are kept in
 * SharedPreferences, so a Session made later starts CREATED_TOKEN_LOADED with them; closing
 * clears them. Status callbacks run on the main thread.
 */
public class Session {

	private static final String PREFERENCES = "com.facebook.Session.standin";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_PERMISSIONS = "permissions";

	private static Session activeSession;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	/**
	 * Extra read permissions for an open session; the callback hears OPENED_TOKEN_UPDATED.
	 */
	public static class NewPermissionsRequest {
		private final List<String> permissions;
		private StatusCallback callback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private final SharedPreferences preferences;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private SessionState state;
	private String accessToken;
	private List<String> permissions = new ArrayList<String>();

	public Session(Context context) {
		preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES,
				Context.MODE_PRIVATE);
		accessToken = preferences.getString(KEY_TOKEN, null);
		if (accessToken != null) {
			String saved = preferences.getString(KEY_PERMISSIONS, "");
			if (saved.length() > 0) {
				permissions.addAll(Arrays.asList(saved.split(",")));
			}
			state = SessionState.CREATED_TOKEN_LOADED;
		} else {
			state = SessionState.CREATED;
		}
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * Opens the active session for read with these permissions, making a new active session first
	 * when there is none or it is closed. An already open session reports its state again.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			List<String> permissions, StatusCallback callback) {
		Session session = activeSession;
		if (session == null || session.isClosed()) {
			session = new Session(activity);
			setActiveSession(session);
		}
		if (callback != null) {
			session.addCallback(callback);
		}
		if (session.isOpened()) {
			session.post(session.state);
		} else {
			session.open(permissions);
		}
		return session;
	}

	private void open(List<String> requested) {
		state = SessionState.OPENING;
		post(SessionState.OPENING);
		final List<String> granted = new ArrayList<String>(requested);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (state != SessionState.OPENING) {
					return;
				}
				accessToken = "token-" + System.currentTimeMillis();
				permissions = granted;
				save();
				state = SessionState.OPENED;
				notifyCallbacks(SessionState.OPENED);
			}
		});
	}

	public void requestNewReadPermissions(final NewPermissionsRequest request) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!isOpened()) {
					return;
				}
				for (String permission : request.permissions) {
					if (!permissions.contains(permission)) {
						permissions.add(permission);
					}
				}
				save();
				state = SessionState.OPENED_TOKEN_UPDATED;
				notifyCallbacks(SessionState.OPENED_TOKEN_UPDATED);
				if (request.callback != null && !callbacks.contains(request.callback)) {
					request.callback.call(Session.this, SessionState.OPENED_TOKEN_UPDATED, null);
				}
			}
		});
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		permissions = new ArrayList<String>();
		preferences.edit().clear().commit();
		state = SessionState.CLOSED;
		post(SessionState.CLOSED);
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public boolean isClosed() {
		return state.isClosed();
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(permissions);
	}

	public void addCallback(StatusCallback callback) {
		synchronized (callbacks) {
			if (!callbacks.contains(callback)) {
				callbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (callbacks) {
			callbacks.remove(callback);
		}
	}

	private void save() {
		preferences.edit().putString(KEY_TOKEN, accessToken)
				.putString(KEY_PERMISSIONS, TextUtils.join(",", permissions)).commit();
	}

	/**
	 * Tells the callbacks about this state later, on the main thread.
	 */
	private void post(final SessionState reported) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				notifyCallbacks(reported);
			}
		});
	}

	private void notifyCallbacks(SessionState reported) {
		List<StatusCallback> current;
		synchronized (callbacks) {
			current = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : current) {
			callback.call(this, reported, null);
		}
	}
}
