package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps the search history on the device: table searchhistory, one searched term per row in
 * searchData. The database name and version come from the caller.
 */
public class SearchOpenHelper extends SQLiteOpenHelper {

	private static final String T_NAME = "searchhistory";

	public SearchOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _id grows with every insert, so rows read in table order run from oldest to newest.
		db.execSQL("create table " + T_NAME + " (_id integer primary key autoincrement, searchData varchar)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The history is only a convenience, so an upgrade starts it afresh.
		db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
		onCreate(db);
	}
}
