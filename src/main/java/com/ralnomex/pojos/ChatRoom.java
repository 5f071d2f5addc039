/*
 * Serializable holder for one chat room as a list item: room and client ids, client name, picture,
 * plate, the latest message and its date, a new-message count and two flags. Every string field
 * except ClientID starts as "" rather than null, so getters return an empty string until set.
 */
package com.ralnomex.pojos;

import java.io.Serializable;

public class ChatRoom implements Serializable {
	private String room_id = "";
	private String fk_client_id = "";
	private String date_created = "";
	private String client_name = "";
	/**
	 * Starts false and changes only through setInChatActivity.
	 */
	private boolean inChatActivity = false;
	private String profile_pic = "";
	private String plate = "";
	/**
	 * Defaults to zero, so a new room counts no new messages until setNew_chats runs.
	 */
	private int new_chats = 0;
	private String last_message = "";
	private String last_message_date = "";
	/**
	 * Starts null and is separate from fk_client_id; setting either leaves the other unchanged.
	 */
	private String ClientID;
	/**
	 * Starts true; isFlag_update and getFlag_update both read this one field.
	 */
	private boolean flag_update = true; 
	
	public String getRoom_id() {
		return room_id;
	}
	public void setRoom_id(String room_id) {
		this.room_id = room_id;
	}
	public String getDate_created() {
		return date_created;
	}
	public void setDate_created(String date_created) {
		this.date_created = date_created;
	}
	public String getFk_client_id() {
		return fk_client_id;
	}
	public void setFk_client_id(String fk_client_id) {
		this.fk_client_id = fk_client_id;
	}
	public String getClient_name() {
		return client_name;
	}
	public void setClient_name(String client_name) {
		this.client_name = client_name;
	}
	public String getPlate() {
		return plate;
	}
	public void setPlate(String plate) {
		this.plate = plate;
	}
	public String getProfile_pic() {
		return profile_pic;
	}
	public void setProfile_pic(String profile_pic) {
		this.profile_pic = profile_pic;
	}
	public int getNew_chats() {
		return new_chats;
	}
	public void setNew_chats(int new_chats) {
		this.new_chats = new_chats;
	}
	public String getLast_message() {
		return last_message;
	}
	public void setLast_message(String last_message) {
		this.last_message = last_message;
	}
	public String getLast_message_date() {
		return last_message_date;
	}
	public void setLast_message_date(String last_message_date) {
		this.last_message_date = last_message_date;
	}
	public boolean isFlag_update() {
		return flag_update;
	}
	public void setFlag_update(boolean flag_update) {
		this.flag_update = flag_update;
	}
	public boolean getFlag_update() {
		return flag_update;
	}
	
	public String getClientID() {
		return ClientID;
	}
	
	public void setClientID(String clientID) {
		ClientID = clientID;
	}
	
	public boolean isInChatActivity() {
		return inChatActivity;
	}
	public void setInChatActivity(boolean inChatActivity) {
		this.inChatActivity = inChatActivity;
	}
	
}
