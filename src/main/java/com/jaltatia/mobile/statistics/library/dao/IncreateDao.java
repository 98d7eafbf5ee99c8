/*
 * Records new-user entries in the increate table as an operation time plus an appVerDev value,
 * each tagged with a netState flag. insert adds one row, and query reports whether any row has a
 * given flag. queryAll returns the operation times of those rows as AppOperTime objects, and
 * update sets a new flag on every row. Writes synchronise on the shared open helper singleton.
 */
package com.jaltatia.mobile.statistics.library.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.mobile.statistics.library.db.StatisticOpenHelper;
import com.jaltatia.mobile.statistics.library.model.AppOperTime;

import java.util.ArrayList;
import java.util.List;

/**
 * 新增用户信息Dao对象
 * <p>
 * Filename: IncreateDao.java
 * Package: com.jaltatia.mobile.statistics.library.dao
 */
public class IncreateDao {
    /**
     * Singleton helper shared with the other DAOs; its monitor guards insert and update.
     */
    private final StatisticOpenHelper openHelper;

    public IncreateDao(Context context) {
        openHelper = StatisticOpenHelper.getInstance(context);
    }

    public void insert(AppOperTime oper, String appVerDev, String reqFlag) {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("appVerDev", appVerDev);
            values.put("appOperTime", oper.getAppOperTime());
            values.put("netState", reqFlag);
            // appVerDev is also the nullColumnHack; three values are always put, so it never
            // applies.
            db.insert("increate", "appVerDev", values);
        }
    }

    public boolean query(String reqFlag) {
        // 查询
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor increateCursor = db.query("increate", null, "netState = ?", new String[]{reqFlag},
                null, null, null);

        // Count only; nothing is read from the rows.
        boolean hasRows = increateCursor.getCount() > 0;
        increateCursor.close();
        return hasRows;
    }

    public List<AppOperTime> queryAll(String reqFlag) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor increateCursor = db.query("increate", null, "netState = ?", new String[]{reqFlag},
                null, null, null);
        List<AppOperTime> appOperTime = new ArrayList<AppOperTime>();
        // Only appOperTime is read back; appVerDev and the flag stay in the table. With no match,
        // the list is empty.
        while (increateCursor != null && increateCursor.moveToNext()) {
            AppOperTime oper = new AppOperTime();
            // The time is read as a string, the type passed to setAppOperTime here.
            String operTime = increateCursor.getString(increateCursor.getColumnIndex("appOperTime"));
            oper.setAppOperTime(operTime);
            appOperTime.add(oper);
        }
        increateCursor.close();
        return appOperTime;
    }

    public void update(String reqFlag) {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("netState", reqFlag);
            // No selection, so all rows get reqFlag, not just those with a particular old flag.
            db.update("increate", values, null, null);
        }
    }

}
