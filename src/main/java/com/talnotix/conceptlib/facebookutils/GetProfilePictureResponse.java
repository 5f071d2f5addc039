package com.talnotix.conceptlib.facebookutils;

public interface GetProfilePictureResponse {
	/**
	 * Receives the profile picture's url on the main thread. status is false, and data null,
	 * when the request failed; error is FacebookHelper.NO_ERROR or one of its error codes.
	 */
	public void onComplete(boolean status, String data, int error);
}
