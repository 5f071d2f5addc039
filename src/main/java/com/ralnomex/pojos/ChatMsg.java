package com.ralnomex.pojos;

/**
 * One chat message as ChatActivity shows it. type is 1 for the current user's own messages
 * (drawn on the right) and 0 for the other's (drawn on the left); timestamp is the server's
 * "yyyy-MM-dd HH:mm:ss" UTC time.
 */
public class ChatMsg {
	private String userID;
	private String from;
	private String message;
	private String timestamp;
	private String profile_pic;
	private int type;

	public String getUserID() {
		return userID;
	}
	public void setUserID(String userID) {
		this.userID = userID;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setProfile_pic(String profile_pic) {
		this.profile_pic = profile_pic;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
}
