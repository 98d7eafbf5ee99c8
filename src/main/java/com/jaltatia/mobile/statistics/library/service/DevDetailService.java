/*
 * Gathers device facts into one DevDetail: model, OS string, screen resolution and, when allowed,
 * the TelephonyManager device ID as the serial. When SystemUtil.isMarshmallow() is true, the ID is
 * read only if READ_PHONE_STATE is already held. Otherwise a permission request goes out through
 * the Api, and onRequestPermissionsResult fills in the serial later if every permission is
 * granted. Until then getDevice returns the object without a serial.
 */
package com.jaltatia.mobile.statistics.library.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.jaltatia.mobile.hybridframework.util.SystemUtil;
import com.jaltatia.mobile.statistics.library.api.Api;
import com.jaltatia.mobile.statistics.library.model.DevDetail;

/**
 *
 * 设备相关信息收集类
 *
 */

public class DevDetailService implements Api.RequestPermissionCallback {

    /**
     * Request code passed to Api.requestPermission and matched again in
     * onRequestPermissionsResult.
     */
    public static final int REQUEST_READ_PHONE = 2;

    private static DevDetailService mInstance = null;
    private static Api mApi;

    private Context mContext;
    private DisplayMetrics mDisplayMetrics;

    TelephonyManager mTelephonyManager;

    private DevDetail mDevice;

    /**
     * The Api is stored only on the first call, before the constructor runs, because the
     * constructor uses it; later calls ignore both arguments.
     */
    public static DevDetailService getInstance(Context context, Api api) {
        if (mInstance == null) {
            mApi = api;
            mInstance = new DevDetailService(context);
        }
        return mInstance;
    }

    private DevDetailService(Context context) {
        mContext = context;
        mDisplayMetrics = mContext.getResources()
                .getDisplayMetrics();
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        mDevice = new DevDetail();

        if(SystemUtil.isMarshmallow()) {
            String[] permissions = {
                    Manifest.permission.READ_PHONE_STATE
            };

            if(!mApi.existsPermissions(permissions)) {
                mApi.requestPermission(this, permissions, REQUEST_READ_PHONE);
            } else {
                mDevice.setDeviceSn(getDeviceSerial());
            }
        } else {
            mDevice.setDeviceSn(getDeviceSerial());
        }

        mDevice.setMacModel(getMachineModel());
        mDevice.setOs(getOS());
        mDevice.setResolution(getResolution());
    }

    /**
     * Joins the pixel width and height with an asterisk, for example 1080 and 1920 give
     * "1080*1920".
     */
    private String getResolution() {
        return mDisplayMetrics.widthPixels + "*" + mDisplayMetrics.heightPixels;
    }

    private String getDeviceSerial() {
        return mTelephonyManager.getDeviceId();
    }

    private String getMachineModel() {
        return Build.MODEL;
    }

    /**
     * Prefixes the release string, so release 6.0 yields "android 6.0".
     */
    private String getOS() {
        return "android " + Build.VERSION.RELEASE;
    }

    public DevDetail getDevice() {
        return mDevice;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        // Null results change nothing. An empty array (a cancelled request) counts as not allowed,
        // so the serial is not read.
        if(null != grantResults) {
            int permissionLength = grantResults.length;
            boolean isAllow = permissionLength > 0;

            // With grants [GRANTED, DENIED], the loop sets isAllow false at index 1 and stops.
            for(int i = 0;i < permissionLength;i++) {
                if(PackageManager.PERMISSION_GRANTED !=
                        grantResults[i]) {
                    isAllow = false;
                    break;
                }
            }

            if(isAllow) {
                // Only REQUEST_READ_PHONE triggers a read; other codes are ignored.
                switch(requestCode) {
                    case REQUEST_READ_PHONE:
                        mDevice.setDeviceSn(getDeviceSerial());
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
