/*
 * Saves app-exit snapshots in the quit table and reads them back by a netState flag. insert stores
 * the location, network type, operation time and dradeId from one AppRunStatus. queryAll turns
 * each matching row back into a new AppRunStatus with those five fields, and query only tests
 * whether such rows exist. update overwrites the flag on all rows. It uses the same columns as the
 * start table in StartDao, but writes to its own table.
 */
package com.jaltatia.mobile.statistics.library.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.mobile.statistics.library.db.StatisticOpenHelper;
import com.jaltatia.mobile.statistics.library.model.AppRunStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * App退出Dao对象
 * <p>
 * Filename: QuitDao.java
 * Package: com.jaltatia.mobile.statistics.library.dao
 */
public class QuitDao {
    /**
     * Shared helper instance; also the monitor for each write here.
     */
    private final StatisticOpenHelper openHelper;

    public QuitDao(Context context) {
        openHelper = StatisticOpenHelper.getInstance(context);
    }

    /**
     * 插入退出数据
     *
     * @param appRunStatus
     * @param netState
     */
    public void insert(AppRunStatus appRunStatus, String netState) {
        // Serialises this insert with other writes made on the same helper.
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("appLongitude", appRunStatus.getAppLongitude());//经度
            values.put("appLatitude", appRunStatus.getAppLatitude());//纬度
            values.put("appNetType", appRunStatus.getAppNetType());//网络状态
            values.put("appOperTime", appRunStatus.getAppOperTime());//数据日期
            values.put("dradeId", appRunStatus.getDradeId());
            values.put("netState", netState);
            // appLongitude is the nullColumnHack; six values are always put, so it never takes
            // effect.
            db.insert("quit", "appLongitude", values);
        }
    }

    /**
     * 查询退出数据
     *
     * @param netState
     * @return
     */
    public boolean query(String netState) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor quitCursor = db.query("quit", null, "netState = ?", new String[]{netState},
                null, null, null);
        // Returns true for any positive count; the rows themselves are not read.
        boolean hasRows = quitCursor.getCount() > 0;
        quitCursor.close();
        return hasRows;
    }

    public List<AppRunStatus> queryAll(String reqFlag) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor quitCursor = db.query("quit", null, "netState = ?", new String[]{reqFlag},
                null, null, null);
        List<AppRunStatus> statusList = new ArrayList<AppRunStatus>();
        // One AppRunStatus per row, in cursor order; a flag with no rows gives an empty list,
        // never null.
        while (quitCursor.moveToNext()) {
            AppRunStatus status = new AppRunStatus();
            String lng = quitCursor.getString(quitCursor.getColumnIndex("appLongitude"));// 经度
            status.setAppLongitude(lng);
            String lat = quitCursor.getString(quitCursor.getColumnIndex("appLatitude"));// 纬度
            status.setAppLatitude(lat);
            String appNetType = quitCursor.getString(quitCursor.getColumnIndex("appNetType"));// 网络状态
            status.setAppNetType(appNetType);
            // Operation time and dradeId are read with getLong, the types their setters take here.
            long appOperTime = quitCursor.getLong(quitCursor.getColumnIndex("appOperTime"));// 数据日期
            status.setAppOperTime(appOperTime);
            long dradeId = quitCursor.getLong(quitCursor.getColumnIndex("dradeId"));
            status.setDradeId(dradeId);

            statusList.add(status);
        }
        quitCursor.close();
        return statusList;
    }

    public void update(String reqFlag) {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("netState", reqFlag);
            // No where clause, so the flag changes on every quit row at once.
            db.update("quit", values, null, null);
        }
    }
}
