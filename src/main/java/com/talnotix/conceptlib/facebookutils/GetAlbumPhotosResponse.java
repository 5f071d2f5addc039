package com.talnotix.conceptlib.facebookutils;

import java.util.ArrayList;

public interface GetAlbumPhotosResponse {
	/**
	 * Receives the photos of one album on the main thread. status is false, and data null,
	 * when the request failed; error is FacebookHelper.NO_ERROR or one of its error codes.
	 */
	public void onComplete(boolean status, ArrayList<FacebookPhoto> data, int error);
}
