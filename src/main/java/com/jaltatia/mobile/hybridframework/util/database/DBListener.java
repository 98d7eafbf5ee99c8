package com.jaltatia.mobile.hybridframework.util.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Lifecycle hooks: creation builds tables; upgrade and downgrade receive both version numbers.
 */
public interface DBListener {
	/**
	 * 当数据库被创建时回调，可以在这里面进行数据库表的创建工作
	 * @param db
	 */
	void onDBCreate(SQLiteDatabase db);
	/**
	 * 当数据库版本升级时回调，可以在这里面进行数据库表的修改工作
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	void onDBUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
	/**
	 * 当数据库版本降级时回调
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	void onDBDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
