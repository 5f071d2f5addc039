package com.talnotix.conceptlib.facebookutils;

import com.facebook.model.GraphUser;

public interface GetGraphUserResponse {
	/**
	 * Receives the signed-in user on the main thread. status is false, and data null,
	 * when the request failed; error is FacebookHelper.NO_ERROR or one of its error codes.
	 */
	public void onComplete(boolean status, GraphUser data, int error);
}
