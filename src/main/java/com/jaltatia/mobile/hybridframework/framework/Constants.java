package com.jaltatia.mobile.hybridframework.framework;

import android.os.Environment;

/**
 * 框架常量
 */
public class Constants {
	/**
	 * 外部存储根目录
	 */
	public static final String SDPATH = Environment.getExternalStorageDirectory().getAbsolutePath();
}
