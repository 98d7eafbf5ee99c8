package com.jaltatia.mobile.hybridframework.util.log;

import android.util.Log;

/**
 * RDLog written to logcat, tagged with the simple name of the class it was made for.
 */
public class LogUtils implements RDLog {

	private static final String DEFAULT_TAG = "RDCloud";

	private final String mTag;

	public LogUtils(Class<?> cls) {
		mTag = cls.getSimpleName();
	}

	/**
	 * A warning under the default tag, for code that holds no logger.
	 */
	public static void w4defualtTag(String msg) {
		Log.w(DEFAULT_TAG, msg);
	}

	@Override
	public void d(String msg) {
		Log.d(mTag, msg);
	}

	@Override
	public void e(String msg) {
		Log.e(mTag, msg);
	}

	@Override
	public void i(String msg) {
		Log.i(mTag, msg);
	}

	@Override
	public void w(String msg) {
		Log.w(mTag, msg);
	}
}
