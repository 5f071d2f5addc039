package com.ralnomex.pojos;

/**
 * The unread message count of one chat partner, kept by Manager per user id.
 */
public class ChatCounters {
	private String userId;
	private int count = 0;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
}
