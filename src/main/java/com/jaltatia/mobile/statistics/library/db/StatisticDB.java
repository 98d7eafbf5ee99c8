/*
 * Opens or creates a SQLite database file at a fixed absolute path each time an instance is
 * constructed.
 */
package com.jaltatia.mobile.statistics.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class StatisticDB {
	private String path = "/sdcard/statistic_db";
	
	
	public StatisticDB(Context context){
		SQLiteDatabase db=SQLiteDatabase.openOrCreateDatabase(path, null);
	}
	
	
	
	
}
