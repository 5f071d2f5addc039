/*
 * Defines the chats table and the column-name constants that ChatEntrySource uses, and lets
 * SQLiteOpenHelper create that table in chat.db on first open. A change of DATABASE_VERSION drops
 * the table and rebuilds it empty.
 */
package com.ralnomex.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper{
	
	public static final String TABLE_CHAT = "chats";
	/**
	 * Not a primary key or unique column, so two rows may share an id; SQLite keeps its own rowid
	 * apart from it.
	 */
	public static final String COLUMN_ID = "id";
	
	public static final String COLUMN_CHATID = "chatid";
	public static final String COLUMN_UPDATED = "updated_at";
	public static final String COLUMN_UID = "uid";
	public static final String COLUMN_CHATROOMID = "chatroomid";
	public static final String COLUMN_MESSAGE = "msg";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_PROFILE = "profile";
	


	private static final String DATABASE_NAME = "chat.db";
	/**
	 * Raising this number makes the next open run onUpgrade, which discards every stored chat row.
	 */
	private static final int DATABASE_VERSION = 1;


	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "+
			TABLE_CHAT+"("
			+ COLUMN_ID+" integer, "
			+ COLUMN_CHATID+" integer, "
			+ COLUMN_UID+" integer, "
			+ COLUMN_NAME+" text, "
			+ COLUMN_PROFILE+" text, "
			+ COLUMN_UPDATED+" text, "
			+ COLUMN_CHATROOMID+" integer, "
			+ COLUMN_MESSAGE+" text, "
			+ COLUMN_TYPE+" text); ";


	
	
	
	public MySQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(MySQLiteHelper.class.getName(),
	            "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	    // The drop must come first because the create statement has no IF NOT EXISTS and would
	    // fail on an existing table.
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT);
	    onCreate(db);

	}

}
