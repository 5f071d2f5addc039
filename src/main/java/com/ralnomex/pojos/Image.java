package com.ralnomex.pojos;

/**
 * One photo of a client as the server lists it: id, full link (full_path or file), is_profile
 * ("1" for the profile photo, else "0") and the short link (path).
 */
public class Image {
	private String id;
	private String link;
	private String is_profile;
	private String short_link;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public void setIs_profile(String is_profile) {
		this.is_profile = is_profile;
	}
	public void setShort_link(String short_link) {
		this.short_link = short_link;
	}
}
