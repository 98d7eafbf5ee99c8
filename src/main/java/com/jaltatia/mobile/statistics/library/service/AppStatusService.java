/*
 * Captures a snapshot of the app's run state when constructed: the current time in milliseconds
 * and the active network's type name. Both are stored in an AppRunStatus that callers read through
 * getAppStatus. The values are taken once, so each new instance records a fresh moment. setDradeId
 * adds a dradeId to that same object.
 */
package com.jaltatia.mobile.statistics.library.service;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.jaltatia.mobile.statistics.library.model.AppRunStatus;

/**
 *
 * 应用状态服务类
 *
 */

public class AppStatusService{

    private static AppStatusService mInstance = null;

    private Context mContext;
    ConnectivityManager mConnectivityManager;
    LocationManager mLocationManager;

    private AppRunStatus mAppStatus;

    /**
     * Caches one instance for the first context; the public constructor can still build separate
     * instances, each with its own snapshot.
     */
    private static AppStatusService getInstance(Context context){
        if(mInstance == null){
            mInstance = new AppStatusService(context);
        }
        return mInstance;
    }

    public  AppStatusService(Context context){
        mContext = context;
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        //应用的操作时间，即应用启动时间或者应用退出时间
        long appOperTime = System.currentTimeMillis();

        //获取应用的网络状态
        String appNetStatus = null;
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        //如果网络不可用，则网络类型为空
        if(networkInfo != null){
            appNetStatus = networkInfo.getTypeName();

        }
        //设置应用运行状态
        mAppStatus = new AppRunStatus();
        mAppStatus.setAppNetType(appNetStatus);
        mAppStatus.setAppOperTime(appOperTime);
    }

    /**
     * Writes into the AppRunStatus already handed out by getAppStatus, so earlier callers see the
     * change.
     */
    public void setDradeId(long dradeId){
        mAppStatus.setDradeId(dradeId);
    }

    public AppRunStatus getAppStatus(){
        return mAppStatus;
    }


}
