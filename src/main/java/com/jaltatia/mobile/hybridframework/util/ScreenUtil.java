package com.jaltatia.mobile.hybridframework.util;

import android.content.Context;

public class ScreenUtil {

	/**
	 * Width of the display in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Converts dp to px, rounded. For example, 200 at density 2 gives 400.
	 */
	public static int dip2px(Context context, float dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
