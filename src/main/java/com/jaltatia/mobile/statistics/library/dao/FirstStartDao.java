/*
 * Keeps first-launch details in the firststart table and turns a stored row into the JSON request
 * parameters for sending it. insert flattens AppDetail, DevDetail and AppRunStatus into one row
 * tagged with a netState flag. queryAll reads the first row with a given flag and rebuilds those
 * three objects. It adds a request header and run status from the service classes, then serialises
 * the resulting FirstStartReq under the key "json". query checks whether any row has the flag, and
 * update overwrites the flag on every row.
 */
package com.jaltatia.mobile.statistics.library.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.alibaba.fastjson.JSON;
import com.jaltatia.mobile.statistics.library.db.StatisticOpenHelper;
import com.jaltatia.mobile.statistics.library.model.AppDetail;
import com.jaltatia.mobile.statistics.library.model.AppRunStatus;
import com.jaltatia.mobile.statistics.library.model.Data;
import com.jaltatia.mobile.statistics.library.model.DevDetail;
import com.jaltatia.mobile.statistics.library.model.ReqHeader;
import com.jaltatia.mobile.statistics.library.model.req.FirstStartReq;
import com.jaltatia.mobile.statistics.library.service.AppStatusService;
import com.jaltatia.mobile.statistics.library.service.ReqHeaderService;

import java.util.HashMap;
import java.util.Map;

/**
 * 首次启动信息Dao对象
 * <p>
 * Filename: FirstStartDao.java
 * Package: com.jaltatia.mobile.statistics.library.dao
 */
public class FirstStartDao {
    private final StatisticOpenHelper openHelper;
    /**
     * Needed by queryAll to create ReqHeaderService and AppStatusService.
     */
    private Context mContext;

    public FirstStartDao(Context context) {
        openHelper = StatisticOpenHelper.getInstance(context);
        mContext = context;
    }

    /**
     * 插入数据库
     *
     * @param appDetail
     * @param devDetail
     * @param appRunStatus
     * @param reqFlag
     */
    public void insert(AppDetail appDetail, DevDetail devDetail, AppRunStatus appRunStatus, String reqFlag) {
        // Locks the shared helper so this write does not interleave with writes from other DAOs
        // holding the same instance.
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("appKey", appDetail.getAppKey());
            values.put("appId", appDetail.getAppId());
            values.put("appVersion", appDetail.getAppVersion());
            values.put("appName", appDetail.getAppName());
            values.put("deviceSn", devDetail.getDeviceSn());
            values.put("macModel", devDetail.getMacModel());
            values.put("os", devDetail.getOs());
            values.put("resolution", devDetail.getResolution());
            values.put("appOperTime", appRunStatus.getAppOperTime());
            values.put("appLongitude", appRunStatus.getAppLongitude());
            values.put("appLatitude", appRunStatus.getAppLatitude());
            values.put("appNetType", appRunStatus.getAppNetType());
            // dradeId is stored so queryAll can pass it back to AppStatusService when rebuilding
            // the run status.
            values.put("dradeId", appRunStatus.getDradeId());
            values.put("netState", reqFlag);
            // The channel name goes into the column channelAlias, and queryAll reads it back from
            // that same column.
            values.put("channelid", appDetail.getChannelId());
            values.put("channelAlias", appDetail.getChannelName());
            // A single insert with no transaction; appkey is the nullColumnHack and never applies,
            // since sixteen values are always put.
            db.insert("firststart", "appkey", values);
        }
    }

    /**
     * 查询数据
     *
     * @param netState
     * @return
     */
    public boolean query(String netState) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = db.query("firststart", null, "netState = ?", new String[]{netState},
                null, null, null);
        // True as soon as at least one row carries the flag.
        boolean hasRows = cursor.getCount() > 0;
        cursor.close();
        return hasRows;
    }

    public Map<String, String> queryAll(String netState) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        Cursor cursor = db.query("firststart", null, "netState= ?", new String[]{netState},
                null, null, null);
        Map<String, String> reqParams = null;
        // Only the first matching row is used, even if several share the flag; with no match, the
        // method returns null rather than an empty map.
        if (cursor != null && cursor.moveToFirst()) {
            String appKey = cursor.getString(cursor.getColumnIndex("appKey"));
            String appVersion = cursor.getString(cursor.getColumnIndex("appVersion"));
            String appName = cursor.getString(cursor.getColumnIndex("appName"));
            String deviceSn = cursor.getString(cursor.getColumnIndex("deviceSn"));
            String macModel = cursor.getString(cursor.getColumnIndex("macModel"));
            String os = cursor.getString(cursor.getColumnIndex("os"));
            String resolution = cursor.getString(cursor.getColumnIndex("resolution"));
            long appOperTime = cursor.getLong(cursor.getColumnIndex("appOperTime"));
            String lng = cursor.getString(cursor.getColumnIndex("appLongitude"));
            String lat = cursor.getString(cursor.getColumnIndex("appLatitude"));
            String appNetType = cursor.getString(cursor.getColumnIndex("appNetType"));
            long appDradeId = cursor.getLong(cursor.getColumnIndex("dradeId"));
            // The header is built at read time with the fixed code "INTER240000", not stored with
            // the row.
            ReqHeaderService reqHeaderService = new ReqHeaderService(mContext, "INTER240000");
            ReqHeader reqHeader = reqHeaderService.getReqHeader();
            AppStatusService appStatusService = new AppStatusService(mContext);
            // The stored dradeId is handed to the service before getAppStatus is called; the four
            // setters below then replace location, time and network type with the values saved at
            // insert.
            appStatusService.setDradeId(appDradeId);
            AppRunStatus appRunStatus = appStatusService.getAppStatus();// 获取app运行状态
            appRunStatus.setAppLatitude(lat);
            appRunStatus.setAppLongitude(lng);
            appRunStatus.setAppOperTime(appOperTime);
            appRunStatus.setAppNetType(appNetType);
            Data data = new Data();
            data.setAppRunStatus(appRunStatus);
            AppDetail appDetail = new AppDetail();
            appDetail.setAppKey(appKey);
            appDetail.setAppName(appName);
            appDetail.setAppVersion(appVersion);
            // appId, channel id and channel name are read straight from the cursor into AppDetail,
            // alongside the values fetched above.
            appDetail.setAppId(cursor.getString(cursor.getColumnIndex("appId")));
            appDetail.setChannelId(cursor.getString(cursor.getColumnIndex("channelid")));
            appDetail.setChannelName(cursor.getString(cursor.getColumnIndex("channelAlias")));
            data.setAppDetail(appDetail);
            DevDetail devDetail = new DevDetail();
            devDetail.setDeviceSn(deviceSn);
            devDetail.setMacModel(macModel);
            devDetail.setOs(os);
            devDetail.setResolution(resolution);
            data.setDevDetail(devDetail);
            FirstStartReq req = new FirstStartReq();
            req.setReqHeader(reqHeader);
            req.setData(data);
            // The whole request becomes a one-entry map whose key is "json" and whose value is the
            // fastjson text of req.
            reqParams = createReqParams("json", req);
        }
        cursor.close();
        return reqParams;
    }

    private Map<String, String> createReqParams(String key, Object obj) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, JSON.toJSONString(obj));
        return params;
    }

    public void update(String netState) {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            ContentValues updateValues = new ContentValues();
            updateValues.put("netState", netState);
            // A null where clause updates every row in firststart, regardless of its current flag.
            db.update("firststart", updateValues, null, null);
        }
    }

}
