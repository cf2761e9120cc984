/*
 * Opens appdb.db at schema version 3 and creates the single t_message table. Every column except
 * the integer primary key id is stored as varchar.
 */
package com.jalriza.healthtree.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppSQLiteOpenHelper extends SQLiteOpenHelper {

	public static final String T_NAME="t_message";
	private static final String DBNAME = "appdb.db";
	private static final int VERSION = 3;
	public AppSQLiteOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
		 
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
        
		String sql="create Table "+T_NAME+" "+
		"(id integer primary key"+
		",recevierId varchar"+
		",senderId varchar"+
		",senderName varchar"+
		",recevierName varchar"+
		",type varchar"+
		",recevierPortrait varchar "+
		",sendTime varchar"+ 
		",content varchar"+
		",beenread varchar"+
		",attachInfo varchar"+ 
		",telereferenceId varchar" +
		",senderPortrait varchar )";		
		db.execSQL(sql); 
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any upgrade to a newer version drops the table and recreates it, so all stored messages
		// are lost.
		db.execSQL("DROP TABLE IF EXISTS  "+T_NAME);
		onCreate(db);
	}	
}
