package com.talnotix.conceptlib.facebookutils;

import com.facebook.model.GraphUser;

import java.util.List;

public interface GetUserFriendsResponse {
	/**
	 * Receives the user's friends on the main thread. status is false, and data null,
	 * when the request failed; error is FacebookHelper.NO_ERROR or one of its error codes.
	 */
	public void onComplete(boolean status, List<GraphUser> data, int error);
}
