package com.jalriza.healthtree.toolbox;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Remembers where the voice attachments of the health record are stored on the device: table
 * attach_sound maps an attachment id (attach_id) to its local file (local_file).
 */
public class HealthRecordSQLiteOpenHelper extends SQLiteOpenHelper {

	private static final String T_NAME = "attach_sound";
	private static final String DBNAME = "health_record.db";
	private static final int VERSION = 1;

	public HealthRecordSQLiteOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// attach_id is the key, so inserting with CONFLICT_REPLACE overwrites the path of a known
		// attachment instead of adding a second row.
		db.execSQL("create table " + T_NAME + " (attach_id varchar primary key, local_file varchar)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + T_NAME);
		onCreate(db);
	}
}
