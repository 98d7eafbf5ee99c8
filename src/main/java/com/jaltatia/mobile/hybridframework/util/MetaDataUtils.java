/*
 * Reads a named value from the application's manifest meta-data, as either a String or a Boolean.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataUtils {
	/**
	 * Returns "" only when the package lookup fails; an absent key gives null, as Bundle.getString
	 * does.
	 */
	public static final String getApplicationMetaData4String(Context context, String metaDataName) {
		String info = "";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			info = appInfo.metaData.getString(metaDataName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * An absent key and a failed package lookup both give false.
	 */
	public static final Boolean getApplicationMetaData4Boolean(Context context, String metaDataName) {
		Boolean info = false;
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			info = appInfo.metaData.getBoolean(metaDataName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}
}
