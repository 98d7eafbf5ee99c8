/*
 * Keeps the display metrics in one shared instance; init must be called with a Context before the
 * metrics are set.
 */
package com.jaltatia.mobile.hybridframework.engine;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Device information gathered once when the application starts.
 */
public class RDCloudSystemInfo {

	private static final RDCloudSystemInfo sInstance = new RDCloudSystemInfo();

	private DisplayMetrics mDisplayMetrics;

	public static RDCloudSystemInfo getInstance() {
		return sInstance;
	}

	public void init(Context context) {
		mDisplayMetrics = context.getResources().getDisplayMetrics();
	}
}
