package com.ralnomex.pojos;

/**
 * One Facebook album in FacebookPickerActivity: id, name, the id of its cover photo (a Graph
 * path) and the cover photo's link, filled in once the cover request answers.
 */
public class Album {
	private String id;
	private String name;
	private String cover_photo;
	private String link;

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getCover_photo() {
		return cover_photo;
	}
	public void setCover_photo(String cover_photo) {
		this.cover_photo = cover_photo;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
}
