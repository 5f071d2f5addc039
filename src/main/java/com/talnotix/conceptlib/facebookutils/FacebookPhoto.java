package com.talnotix.conceptlib.facebookutils;

/**
 * One photo of a Facebook album: its Graph id, its caption (empty when it has none), the full
 * image link (source) and the thumbnail link (picture).
 */
public class FacebookPhoto {

	private String id;
	private String name;
	private String photoURL;
	private String photoURLThumb;

	public FacebookPhoto(String id, String name, String photoURL, String photoURLThumb) {
		this.id = id;
		this.name = name;
		this.photoURL = photoURL;
		this.photoURLThumb = photoURLThumb;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPhotoURL() {
		return photoURL;
	}

	public String getPhotoURLThumb() {
		return photoURLThumb;
	}
}
