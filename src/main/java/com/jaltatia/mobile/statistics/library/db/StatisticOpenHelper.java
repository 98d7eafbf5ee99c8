/*
 * Gives the app one shared SQLiteOpenHelper for the "statistic_db" database at schema version 1,
 * and builds six event tables when the file is first created. The public constants name those
 * tables and their columns, so other code can build queries from the same strings. Several
 * constants from different tables hold the same column string, such as appLongitude or netState.
 * They can be used in place of each other, but only inside tables that actually have that column.
 * onCreate runs only when the database file does not yet exist, so changing these statements does
 * not alter tables already on a device.
 */
package com.jaltatia.mobile.statistics.library.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StatisticOpenHelper extends SQLiteOpenHelper {

	/**
	 * Relative name, so SQLiteOpenHelper places the file in the app's own databases directory, not
	 * at an absolute path.
	 */
	private static final String DB_NAME = "statistic_db";

	/**
	 * Private because only the increate table uses it; the other tables have their own public
	 * appVerDev constants with the same value.
	 */
	private static final String INCREATE_APPVERDEV = "appVerDev";
	
	
	/**
	 * Table names; each table gets an autoincrement _id key in onCreate.
	 */
	public static final String START_TABLE="start";
	public static final String FIRST_START_TABLE="firststart";
	public static final String INCREATE_TABLE="increate";
	public static final String QUIT_TABLE="quit";
	public static final String START_PAGE_TABLE="start_page";
	public static final String CRASH_TABLE="crash";
	public static final String FIRST_START_APPID="appId";
	public static final String FIRST_START_APPKEY="appKey";
	public static final String FIRST_START_APPVERSION="appVersion";
	public static final String FIRST_START_APPNAME="appName";
	public static final String FIRST_START_DEVICESN="deviceSn";
	public static final String FIRST_START_MACMODEL="macModel";
	public static final String FIRST_START_OS="os";
	public static final String FIRST_START_RESOLUTION="resolution";
	public static final String FIRST_START_APPOPERTIME="appOperTime";
	public static final String FIRST_START_APPLONGITUDE="appLongitude";
	public static final String FIRST_START_APPLATITUDE="appLatitude";
	public static final String FIRST_START_APPNETTYPE="appNetType";
	public static final String FIRST_START_DRADEID="dradeId";
	public static final String FIRST_START_NETSTATE="netState";
	public static final String FIRST_START_CHANNELID="channelid";
	public static final String FIRST_START_CHANNELALIAS="channelAlias";
	/**
	 * Reuses the firststart column strings, so the start table's columns have the same names as
	 * the firststart ones.
	 */
	public static final String START_APPLONGITUDE="appLongitude";
	public static final String START_APPLATITUDE="appLatitude";
	public static final String START_APPNETTYPE="appNetType";
	public static final String START_APPOPERTIME="appOperTime";
	public static final String START_APPDRADEID="dradeId";
	public static final String START_NETSTATE="netState";
	public static final String INCREATE_APPOPERTIME="appOperTime";
	public static final String INCREATE_NETSTATE="netState";
	public static final String QUIT_APPVERDEV="appVerDev";
	public static final String QUIT_APPLONGITUDE="appLongitude";
	public static final String QUIT_APPLATITUDE="appLatitude";
	public static final String QUIT_APPNETTYPE="appNetType";
	public static final String QUIT_APPOPERTIME="appOperTime";
	public static final String QUIT_APPDRADEID="dradeId";
	public static final String QUIT_NETSTATE="netState";
	public static final String START_PAGE_APPVERDEV="appVerDev";
	public static final String START_PAGE_PAGENAME="pagename";
	public static final String START_PAGE_APPACCESSURL="appAccessUrl";
	public static final String START_PAGE_APPACCESSTIME="appAccessTime";
	public static final String START_PAGE_STATE="state";
	public static final String CRASH_APPACCESSURL="appAccessUrl";
	public static final String CRASH_ERRORTIME="errorTime";
	public static final String CRASH_ERRORDEC="errorDec";
	public static final String CRASH_NETSTATE="netState";
	
	
	/**
	 * Created on the first getInstance call and then kept for the life of the process.
	 */
	private static StatisticOpenHelper mInstance;

	/**
	 * synchronized so two threads racing on the first call cannot create two helpers; the context
	 * from that first call is the one kept.
	 */
	public static synchronized StatisticOpenHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new StatisticOpenHelper(context);
		}
		return mInstance;
	}

	private StatisticOpenHelper(Context context) {
		// The version is fixed at 1, which is what decides whether onCreate or onUpgrade runs.
		this(context, DB_NAME, null, 1);
	}

	private StatisticOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Operation time and dradeId are integer columns here. SQLite does not enforce the
		// varchar(20) length, so longer strings are still stored.
		String startSql ="create table "+ START_TABLE+"(_id integer primary key autoincrement, "
				+START_APPLONGITUDE+" varchar(20), "
				+START_APPLATITUDE+" varchar(20), "
				+START_APPNETTYPE+" varchar(20), "
				+START_APPOPERTIME+" integer, "
				+START_APPDRADEID+" integer, "
				+START_NETSTATE+" varchar(20) );";
		db.execSQL(startSql);
		// Unlike the start table, appOperTime is declared varchar(20) here, so the same key has a
		// different column type in different tables.
		String firstStartSql="create table "+FIRST_START_TABLE+"(_id integer primary key autoincrement, "
				+FIRST_START_APPKEY+" varchar(20), "
				+FIRST_START_APPID+" varchar(20), "
				+FIRST_START_APPVERSION+" varchar(20), "
				+FIRST_START_APPNAME+" varchar(20), "
				+FIRST_START_DEVICESN+" varchar(20),"
				+FIRST_START_MACMODEL+" varchar(20), "
				+FIRST_START_OS+" varchar(20), "
				+FIRST_START_RESOLUTION+" varchar(20),"
				+FIRST_START_APPOPERTIME+" varchar(20), "
				+FIRST_START_APPLONGITUDE+" varchar(20), "
				+FIRST_START_APPLATITUDE+" varchar(20), "
				+FIRST_START_APPNETTYPE+" varchar(20), "
				+FIRST_START_DRADEID+" integer, "
				+FIRST_START_NETSTATE+" varchar(20), "
				+FIRST_START_CHANNELID+" varchar(20), "
				+FIRST_START_CHANNELALIAS+" varchar(20));";
		db.execSQL(firstStartSql);
		// Smallest table: a version string, an operation time stored as text, and the network
		// state.
		String increateSql="create table "+INCREATE_TABLE+"(_id integer primary key autoincrement, "
				+INCREATE_APPVERDEV+" varchar(20), "
				+INCREATE_APPOPERTIME+" varchar(20), "
				+INCREATE_NETSTATE+" varchar(20) );";
		db.execSQL(increateSql);
		// Same layout as the start table, plus an appVerDev column.
		String quitSql="create table "+QUIT_TABLE+"(_id integer primary key autoincrement, "
				+QUIT_APPVERDEV+" varchar(20), "
				+QUIT_APPLONGITUDE+" varchar(20), "
				+QUIT_APPLATITUDE+" varchar(20), "
				+QUIT_APPNETTYPE+" varchar(20), "
				+QUIT_APPOPERTIME+" integer, "
				+QUIT_APPDRADEID+" integer, "
				+QUIT_NETSTATE+" varchar(20) );";
		db.execSQL(quitSql);
		// Columns are version, access URL, access time and state, all declared as text.
		String startPageSql ="create table "+START_PAGE_TABLE+"(_id integer primary key autoincrement, "
				+START_PAGE_APPVERDEV+" varchar(20), "
				+START_PAGE_APPACCESSURL+" varchar(20), "
				+START_PAGE_APPACCESSTIME+" varchar(20), "
				+START_PAGE_STATE+" varchar(20));";
		db.execSQL(startPageSql);
		// errorDec is declared integer while the other crash columns are text.
		String crashSql="create table "+CRASH_TABLE+"(_id integer primary key autoincrement, "
				+CRASH_APPACCESSURL+" varchar(20), "
				+CRASH_ERRORTIME+" varchar(20), "
				+CRASH_ERRORDEC+" integer, "
				+CRASH_NETSTATE+" varchar(20) );";
		db.execSQL(crashSql);
	}

	/**
	 * Runs only when the version passed to the constructor is raised above the one stored in the
	 * file; as written, it leaves existing tables as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
