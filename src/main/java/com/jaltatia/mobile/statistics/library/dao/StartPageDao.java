/*
 * Logs page visits in the start_page table, one row per visit holding appVerDev, page URL, access
 * time and a state flag. insert adds a visit, and query lists the URLs of all rows with a given
 * state. queryAll returns the visits recorded for one URL, and update changes the state only for
 * rows with that URL. Unlike the other DAOs here, the flag lives in a column named state, and
 * update is narrowed by URL instead of covering the whole table.
 */
package com.jaltatia.mobile.statistics.library.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatia.mobile.statistics.library.db.StatisticOpenHelper;
import com.jaltatia.mobile.statistics.library.model.req.PageReq;

import java.util.ArrayList;
import java.util.List;

/**
 * 启动页面信息Dao对象
 * <p>
 * Filename: StartPageDao.java
 * Package: com.jaltatia.mobile.statistics.library.dao
 */
public class StartPageDao {
    /**
     * Singleton helper shared with the other DAOs; it also serves as the write lock.
     */
    private final StatisticOpenHelper openHelper;
    private Context mContext;

    public StartPageDao(Context context) {
        openHelper = StatisticOpenHelper.getInstance(context);
        mContext = context;
    }

    /**
     * 插入启动页面数据
     *
     * @param info
     * @param appVerDev
     * @param reqFlag
     */
    public void insert(PageReq.AccessInfo info, String appVerDev, String reqFlag) {
        // Locks the shared helper so this insert does not overlap other DAOs' writes.
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("appVerDev", appVerDev);
            values.put("appAccessUrl", info.getAppAccessUrl());
            values.put("appAccessTime", info.getAppAccessTime());
            values.put("state", reqFlag);
            // appVerDev is the nullColumnHack; the four values put above mean it never applies.
            db.insert("start_page", "appVerDev", values);
        }
    }

    public List<String> query(String pageName, String reqFlag) {
        // 查询
        SQLiteDatabase db = openHelper.getReadableDatabase();
        String[] selectionArgs = new String[]{reqFlag};
        // Only the appAccessUrl column is fetched, one entry per row, so a URL visited twice
        // appears twice in the list.
        Cursor startPageCursor = db.query("start_page", new String[]{"appAccessUrl"}, "state = ?",
                selectionArgs, null, null, null);
        List<String> starts = new ArrayList<String>();
        while (startPageCursor.moveToNext()) {
            String appAccessUrl = startPageCursor.getString(startPageCursor.getColumnIndex("appAccessUrl"));
            starts.add(appAccessUrl);
        }
        startPageCursor.close();
        return starts;
    }

    public List<PageReq.AccessInfo> queryAll(String pageName) {
        // 查询
        SQLiteDatabase db = openHelper.getReadableDatabase();
        // Filters by page URL, not by state, so rows of every state for that page are returned.
        Cursor startPageCursor = db.query("start_page", null, "appAccessUrl= ?",
                new String[]{pageName}, null, null, null);
        List<PageReq.AccessInfo> infos = new ArrayList<PageReq.AccessInfo>();
        while (startPageCursor.moveToNext()) {
            String appVerDev = startPageCursor.getString(startPageCursor.getColumnIndex("appVerDev"));
            String appAccessUrl = startPageCursor.getString(startPageCursor.getColumnIndex("appAccessUrl"));
            // The access time is read as a string, matching setAppAccessTime.
            String appAccessTime = startPageCursor.getString(startPageCursor.getColumnIndex("appAccessTime"));

            // Each AccessInfo carries only URL and time; an unknown page gives an empty list.
            PageReq.AccessInfo info = new PageReq.AccessInfo();
            info.setAppAccessUrl(appAccessUrl);
            info.setAppAccessTime(appAccessTime);

            infos.add(info);
        }
        startPageCursor.close();
        return infos;
    }

    /**
     * 更新数据
     *
     * @param pageName
     * @param reqFlag
     */
    public void update(String pageName, String reqFlag) {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            ContentValues updateValues = new ContentValues();
            updateValues.put("state", reqFlag);
            // Only rows whose appAccessUrl equals pageName change state; e.g. update("home", "1")
            // leaves the flags of other pages untouched.
            db.update("start_page", updateValues, "appAccessUrl= ?", new String[]{pageName});
        }
    }

}
