/*
 * Plain mutable holder for one row of the local chats table, with no validation; ChatEntrySource
 * copies each field into a column on insert and fills a fresh instance column by column when it
 * reads rows back.
 */
package com.ralnomex.pojos;

public class ChatEntry {
	private int id;
    /**
     * Exposed as getChatUserId and setChatUserID and stored in the chatid column, which is the
     * column ChatEntrySource groups, counts and filters on when it works per room.
     */
    private int chatid;
    private String updated_at;
    private int uid;
    private int chatroomid;
    private String msg;
    private int type;
    private String name;
    private String link;

    public ChatEntry(){

    }

    public int getID(){
        return this.id;
    }

    public int getChatUserId(){
        return this.chatid;
    }

    public String getUpdated(){
        return this.updated_at;
    }

    public int getUserID(){
        return this.uid;
    }

    public int getChatRoomID(){
        return this.chatroomid;
    }

    public String getMessage(){
        return this.msg;
    }

    public int getMessageType(){
        return this.type;
    }

    public void setID(int id){
        this.id = id;
    }

    public void setChatUserID(int user){
        this.chatid = user;
    }

    public void setUpdated(String date){
        this.updated_at = date;
    }

    public void setUserID(int id){
        this.uid = id;
    }

    public void setChatRoomID(int chatRoomID){
        this.chatroomid = chatRoomID;
    }

    public void setMessage(String message){
        this.msg = message;
    }

    public void setMessageType(int messageType){
        this.type = messageType;
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

    
}
