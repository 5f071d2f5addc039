package com.talnotix.conceptlib.facebookutils;

import java.util.ArrayList;

public interface GetFacebookAlbumsResponse {
	/**
	 * Receives the user's albums, with their cover links on the main thread. status is false, and data null,
	 * when the request failed; error is FacebookHelper.NO_ERROR or one of its error codes.
	 */
	public void onComplete(boolean status, ArrayList<FacebookAlbum> data, int error);
}
