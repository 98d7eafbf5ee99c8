/*
 * Stores crash records in the crash table of the shared statistics database and reads them back by
 * a netState flag. insert writes one row per ErrorInfo with the same flag, and query tells whether
 * any row carries a flag. queryAll rebuilds ErrorInfo objects for that flag, and update rewrites
 * the flag on every row. Writes lock on the singleton open helper, which serialises them with
 * writes from the other DAOs that lock on it; the reads take no lock.
 */
package com.jaltatia.mobile.statistics.library.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.mobile.statistics.library.db.StatisticOpenHelper;
import com.jaltatia.mobile.statistics.library.model.req.ErrorReq;

import java.util.ArrayList;
import java.util.List;

/**
 * 崩溃信息Dao对象
 * <p>
 * Filename: CrashDao.java
 * Package: com.jaltatia.mobile.statistics.library.dao
 */
public class CrashDao {
    /**
     * Process-wide helper from getInstance, also used as the lock object for writes in this and
     * the other DAOs.
     */
    private final StatisticOpenHelper openHelper;

    public CrashDao(Context context) {
        openHelper = StatisticOpenHelper.getInstance(context);
    }

    /**
     * 插入崩溃信息
     *
     * @param infos
     * @param netState
     */
    public void insert(List<ErrorReq.ErrorInfo> infos, String netState) {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // All rows go in one transaction, so a list of many errors is committed together; an
            // empty list commits nothing.
            db.beginTransaction();
            for (ErrorReq.ErrorInfo info : infos) {
                ContentValues values = new ContentValues();
                values.put("appAccessUrl", info.getAppAccessUrl());
                values.put("errorTime", info.getErrorTime());
                values.put("errorDec", info.getErrorDec());
                values.put("netState", netState);
                // appAccessUrl is the nullColumnHack, which SQLite uses only for empty values;
                // four keys are always put here, so it never applies.
                db.insert("crash", "appAccessUrl", values);
            }
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * 查询崩溃信息
     *
     * @param netState
     * @return
     */
    public boolean query(String netState) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor crashCursor = db.query("crash", null, "netState = ?", new String[]{netState},
                null, null, null);
        // Only the row count matters; no columns are read.
        boolean hasRows = crashCursor.getCount() > 0;
        crashCursor.close();
        return hasRows;
    }

    public List<ErrorReq.ErrorInfo> queryAll(String netState) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor crashCursor = db.query("crash", null, "netState = ?", new String[]{netState},
                null, null, null);
        List<ErrorReq.ErrorInfo> infos = new ArrayList<ErrorReq.ErrorInfo>();
        // Each row becomes a new ErrorInfo without its netState; an unmatched flag yields an empty
        // list rather than null.
        while (crashCursor.moveToNext()) {
            ErrorReq.ErrorInfo info = new ErrorReq.ErrorInfo();
            String appAccessUrl = crashCursor.getString(crashCursor.getColumnIndex("appAccessUrl"));
            info.setAppAccessUrl(appAccessUrl);
            String errorDec = crashCursor.getString(crashCursor.getColumnIndex("errorDec"));
            info.setErrorDec(errorDec);
            long errorTime = crashCursor.getLong(crashCursor.getColumnIndex("errorTime"));
            info.setErrorTime(errorTime);

            infos.add(info);
        }
        crashCursor.close();
        return infos;
    }

    public void update(String netState) {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues updateValues = new ContentValues();
            updateValues.put("netState", netState);
            // No where clause, so every crash row gets the new flag, whatever its previous one.
            db.update("crash", updateValues, null, null);
        }
    }
}
