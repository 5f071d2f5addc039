package com.talnotix.conceptlib.facebookutils;

/**
 * One of the user's Facebook albums. cover_photo is the cover photo's Graph id; cover_url is that
 * photo's image link, null until FacebookHelper has fetched it.
 */
public class FacebookAlbum {

	private String id;
	private String name;
	private String cover_photo;
	private String cover_url;

	public FacebookAlbum(String id, String name, String cover_photo) {
		this.id = id;
		this.name = name;
		this.cover_photo = cover_photo;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCover_photo() {
		return cover_photo;
	}

	public String getCover_url() {
		return cover_url;
	}

	public void setCover_url(String cover_url) {
		this.cover_url = cover_url;
	}
}
