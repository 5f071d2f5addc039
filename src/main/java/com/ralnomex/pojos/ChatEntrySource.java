/*
 * Reads and writes ChatEntry rows in the chats table of MySQLiteHelper's database. open() must run
 * before any query, since the database field stays null until then. cursorToEntry turns rows into
 * ChatEntry objects by column position, so it depends on the order of allCollumns. Each per-room
 * lookup filters on chatid, with the id written into the SQL text.
 */
package com.ralnomex.pojos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.ralnomex.utils.MySQLiteHelper;

import java.util.ArrayList;

public class ChatEntrySource {
	
	private SQLiteDatabase database; 
    private MySQLiteHelper dbHelper; 
    /**
     * Order is positional: cursorToEntry reads index 0 as id through index 8 as type, and the
     * profile column lands in ChatEntry's link field.
     */
    private String[] allCollumns = 
            {MySQLiteHelper.COLUMN_ID,
    		 MySQLiteHelper.COLUMN_CHATID,
             MySQLiteHelper.COLUMN_UID,
             MySQLiteHelper.COLUMN_NAME,
             MySQLiteHelper.COLUMN_PROFILE,
             MySQLiteHelper.COLUMN_UPDATED,
             MySQLiteHelper.COLUMN_CHATROOMID,
             MySQLiteHelper.COLUMN_MESSAGE,
             MySQLiteHelper.COLUMN_TYPE};
    
    public ChatEntrySource(Context context){
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public ChatEntry addEntry(ChatEntry newEntry) {
        //add to the database and get what was inserted
        ContentValues values = new ContentValues();
        values.put(MySQLiteHelper.COLUMN_ID, newEntry.getID());
        values.put(MySQLiteHelper.COLUMN_CHATID, newEntry.getChatUserId());
        values.put(MySQLiteHelper.COLUMN_UID, newEntry.getUserID());
        values.put(MySQLiteHelper.COLUMN_NAME, newEntry.getName());
        values.put(MySQLiteHelper.COLUMN_PROFILE, newEntry.getLink());
        values.put(MySQLiteHelper.COLUMN_UPDATED, newEntry.getUpdated());
        values.put(MySQLiteHelper.COLUMN_CHATROOMID, newEntry.getChatRoomID());
        values.put(MySQLiteHelper.COLUMN_MESSAGE, newEntry.getMessage());
        values.put(MySQLiteHelper.COLUMN_TYPE, newEntry.getMessageType());
        
        database.insert(MySQLiteHelper.TABLE_CHAT, null, values);
        // The row is read back by its id, and id has no unique constraint, so with duplicate ids
        // the first matching row returned may be an older one; if no row matches, reading from the
        // empty cursor throws.
        Cursor cursor = database.query(MySQLiteHelper.TABLE_CHAT, allCollumns, MySQLiteHelper.COLUMN_ID+" = "+newEntry.getID(), null, null, null, null);
        cursor.moveToFirst();
        ChatEntry insertedEntry = cursorToEntry(cursor);
        cursor.close();

        return insertedEntry;
    }

    
    public ArrayList<ChatEntry> getAllChats(){
        ArrayList<ChatEntry> results = new ArrayList<ChatEntry>();

        // updated_at is text, so this sorts by string comparison, which is chronological only for
        // zero-padded timestamps such as "yyyy-MM-dd HH:mm:ss".
        String orderBy = MySQLiteHelper.COLUMN_UPDATED+" ASC";
        Cursor cursor = database.query(MySQLiteHelper.TABLE_CHAT, allCollumns, null, null, null, null, orderBy);
        while (cursor.moveToNext()) {
            results.add(cursorToEntry(cursor));
        }
        cursor.close();
        return results;
    }
    
    public ArrayList<Integer> getChatRooms() {
    	
    	ArrayList<Integer> results = new ArrayList<Integer>();
    	
    	results.clear();
    	// Returns each distinct chatid once, in no set order; an empty table gives an empty list.
    	Cursor allrowsCursor = database.rawQuery("SELECT DISTINCT  chatid FROM chats",null);
    	int cindexChat = allrowsCursor.getColumnIndex(MySQLiteHelper.COLUMN_CHATID);
   			if (allrowsCursor.moveToFirst()){
    			do{  
    				int CHAT =allrowsCursor.getInt(cindexChat);
    						    
    				results.add(CHAT);
    			}while(allrowsCursor.moveToNext());
    		}
    	allrowsCursor.close();
    	
		return results;
    	
    }
    
    public int getNumberOfChatsForChatRoom (int id) {
    	
    	// The quoted id is compared with an integer-affinity column, so SQLite converts it to a
    	// number and '5' still matches 5.
    	Cursor allrowsCursor = database.rawQuery("SELECT  chatid FROM chats"+" WHERE chatid='"+id+"'",null);
    	int count = allrowsCursor.getCount();
    	allrowsCursor.close();
    	
    	return count;
    }
    
    public int getFirstDeletableMessage(int id) {
    	
    	int result = 0;
    	
    	// Sorting by id ascending makes the first row the lowest id in that room; with ids 12, 7
    	// and 30 the result is 7, and with no rows it stays 0, which cannot be told apart from a
    	// real id 0.
    	Cursor allrowsCursor = database.rawQuery("SELECT "+MySQLiteHelper.COLUMN_ID+" FROM "+MySQLiteHelper.TABLE_CHAT+" WHERE "
    			 +MySQLiteHelper.COLUMN_CHATID+"='"+id+"'"+" ORDER BY id "+"ASC",null);

    	int cindexId = allrowsCursor.getColumnIndex(MySQLiteHelper.COLUMN_ID);
   			if (allrowsCursor.moveToFirst()){
   				
    			result =allrowsCursor.getInt(cindexId);  
    			
    		}
   			allrowsCursor.close();
   			
   	  return result;
    	
    }

    public void deleteComment(int ID){
    	database.execSQL("DELETE FROM "+MySQLiteHelper.TABLE_CHAT+" WHERE "+MySQLiteHelper.COLUMN_ID+"='"+ID+"'");
    }
    
    public ArrayList<ChatEntry> getChat(int id){
    	//return the entries stored for the given chat id
    	
    	ArrayList<ChatEntry> result = new ArrayList<ChatEntry>();
    	result.clear();
    	ChatEntry select = new ChatEntry();
    	
    	String cond = MySQLiteHelper.COLUMN_CHATID +"="+id;
    	
    	// No order is given, so entries come back in whatever order SQLite yields, not sorted by
    	// time.
    	Cursor cursor = database.query(MySQLiteHelper.TABLE_CHAT, allCollumns, cond, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	select = cursorToEntry(cursor);
            result.add(select);
            cursor.moveToNext();
        }    
        
        cursor.close();    
  
    return result;
    	
    }

    
    /**
     * Reads the cursor's current row, so the caller must already have positioned it on a valid
     * row.
     */
    private ChatEntry cursorToEntry(Cursor cursor) {
    	ChatEntry entry = new ChatEntry();
    	entry.setID(cursor.getInt(0));
    	entry.setChatUserID(cursor.getInt(1));
    	entry.setUserID(cursor.getInt(2));
    	entry.setName(cursor.getString(3));
    	entry.setLink(cursor.getString(4));
    	entry.setUpdated(cursor.getString(5));
    	entry.setChatRoomID(cursor.getInt(6));
    	entry.setMessage(cursor.getString(7));
    	entry.setMessageType(cursor.getInt(8));
       
        return entry;
    }
}
