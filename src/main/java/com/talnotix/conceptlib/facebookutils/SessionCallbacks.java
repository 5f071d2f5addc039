package com.talnotix.conceptlib.facebookutils;

import com.facebook.Session;
import com.facebook.SessionState;

/**
 * Implemented by FacebookLoginActivity and FacebookLoginFragment subclasses: one onSessionOpen or
 * onSessionClose per transition, onSessionEvent for the states in between.
 */
public interface SessionCallbacks {

	public void onSessionOpen(Session session, SessionState sessionState, Exception exception);

	public void onSessionClose(Session session, SessionState sessionState, Exception exception);

	public void onSessionEvent(Session session, SessionState sessionState, Exception exception);
}
