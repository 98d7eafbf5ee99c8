/*
 * Lazily builds one shared AppDetail holding the app's version name, read once from the
 * PackageManager when the instance is created.
 */
package com.jaltatia.mobile.statistics.library.service;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.jaltatia.mobile.statistics.library.model.AppDetail;

/**
 *
 * 应用相关信息收集类
 *
 */

public class AppDetailService{

    public static AppDetailService mInstance = null;

    AppDetail mApp = new AppDetail();

    PackageManager mPackageManager;

    /**
     * Creates the instance on the first call only, so later contexts are ignored and the version
     * is never read again.
     */
    public static AppDetailService getInstance(Context context){
        if(mInstance == null){
            mInstance = new AppDetailService(context);
        }
        return mInstance;
    }

    private AppDetailService(Context context){
        mPackageManager = context.getPackageManager();
        try {
            PackageInfo pkgInfo=mPackageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS);
            mApp.setAppVersion(pkgInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public AppDetail getApp(){
        return mApp;
    }

}
