/*
 * Persists app-start snapshots in the start table. Each row holds location, network type,
 * operation time, dradeId and a netState flag taken from one AppRunStatus. insert adds a row under
 * the shared helper's lock, and query reports whether rows with a flag exist. queryAll rebuilds an
 * AppRunStatus per matching row, and update writes a new flag into every row. Each call reaches
 * the database through the singleton helper, so all DAOs share one database.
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
 * App启动信息Dao对象
 * <p>
 * Filename: StartDao.java
 * Package: com.jaltatia.mobile.statistics.library.dao
 */
public class StartDao {
    /**
     * Singleton helper from getInstance; its monitor is the same lock the other DAOs use for
     * writes.
     */
    private final StatisticOpenHelper openHelper;

    public StartDao(Context context) {
        openHelper = StatisticOpenHelper.getInstance(context);
    }

    /**
     * 插入启动信息
     *
     * @param appRunStatus
     * @param netState
     */
    public void insert(AppRunStatus appRunStatus, String netState) {
        // Same lock as the other DAOs' writes, so inserts and updates made through the helper run
        // one at a time.
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("appLongitude", appRunStatus.getAppLongitude());
            values.put("appLatitude", appRunStatus.getAppLatitude());
            values.put("appNetType", appRunStatus.getAppNetType());
            values.put("appOperTime", appRunStatus.getAppOperTime());
            values.put("dradeId", appRunStatus.getDradeId());
            values.put("netState", netState);
            // Column appLongitude is the nullColumnHack; it never applies, since values always
            // contain six keys.
            db.insert("start", "appLongitude", values);
        }
    }

    /**
     * 查询启动数据
     *
     * @param pageName 页面名称
     * @param netState 网络状态
     * @return
     */
    public boolean query(String pageName, String netState) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor startCursor = db.query("start", null, "netState = ?", new String[]{netState},
                null, null, null);
        // Existence check by row count; e.g. two stored starts with flag "0" make query(..., "0")
        // return true.
        boolean hasRows = startCursor.getCount() > 0;
        startCursor.close();
        return hasRows;
    }

    public List<AppRunStatus> queryAll(String pageName, String reqFlag) {
        // 查询
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor startCursor = db.query("start", null, "netState = ?", new String[]{reqFlag},
                null, null, null);
        List<AppRunStatus> statusList = new ArrayList<AppRunStatus>();
        // Builds one AppRunStatus per row; if no row matches, the result is an empty list, never
        // null.
        while (startCursor.moveToNext()) {
            AppRunStatus status = new AppRunStatus();
            String lng = startCursor.getString(startCursor.getColumnIndex("appLongitude"));
            String lat = startCursor.getString(startCursor.getColumnIndex("appLatitude"));
            String appNetType = startCursor.getString(startCursor.getColumnIndex("appNetType"));
            // Time and dradeId come back as long values through getLong.
            long appOperTime = startCursor.getLong(startCursor.getColumnIndex("appOperTime"));
            long dradeId = startCursor.getLong(startCursor.getColumnIndex("dradeId"));

            status.setAppLongitude(lng);
            status.setAppLatitude(lat);
            status.setAppNetType(appNetType);
            status.setAppOperTime(appOperTime);
            status.setDradeId(dradeId);
            statusList.add(status);
        }
        startCursor.close();
        return statusList;
    }

    public void update(String reqFlag) {
        // Holds the shared lock during the update so it cannot overlap an insert that is in
        // progress.
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            ContentValues values = new ContentValues();
            values.put("netState", reqFlag);
            // With no selection, every start row takes reqFlag.
            db.update("start", values, null, null);
        }
    }

}
