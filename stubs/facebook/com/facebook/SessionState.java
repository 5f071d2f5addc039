// Stand-in for the Facebook Android SDK class com.facebook.SessionState (the sign-in service is
// not rebuilt here).
package com.facebook;

/**
 * The states a Session goes through: created (with or without a saved token), opening, opened,
 * opened with new permissions, closed.
 */
public enum SessionState {
	CREATED,
	CREATED_TOKEN_LOADED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED;

	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
