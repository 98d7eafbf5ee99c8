/*
 * Decides device-specific workarounds by matching the lowercased Build.BRAND and Build.DEVICE
 * against small tables of brand/device pairs, gated on SystemUtil.isKitKat().
 */
package com.jaltatia.mobile.hybridframework.util;

import android.os.Build;

import com.jaltatia.mobile.hybridframework.engine.PullToRefreshWebView;

public class HackUtil {
	// {brand, device}
	private static String[][] sFlashWhiteListArray = {
			{"oppo", "r6007"},
			
	};
	// {device, brand}
	private static String[][] sPopoverSplashWhiteListArray = {
			{"hm2014812", "xiaomi"}
	};
	/**
	 * True only when SystemUtil.isKitKat() holds, the target isn't fully opaque, and the device
	 * matches every pair in sPopoverSplashWhiteListArray; the loop stops at the first mismatch.
	 */
	public static boolean needShowSplashWhileOpenPopover(PullToRefreshWebView target) {
		boolean result = SystemUtil.isKitKat();
		result &= target.getAlpha() != 1f;
		if (result) {
			for (String[] openPop : sPopoverSplashWhiteListArray) {
				result &= openPop[0].equals(Build.DEVICE.toLowerCase())
						&& openPop[1].equals(Build.BRAND.toLowerCase());
				if (!result) {
					break;
				}
			}
		}
		return result;
	}
	/**
	 * Same test as needShowSplashWhileOpenPopover but without the alpha check.
	 */
	public static boolean needShowSplashWhileOpenWindow() {
		boolean result = SystemUtil.isKitKat();
		if (result) {
			for (String[] openPop : sPopoverSplashWhiteListArray) {
				result &= openPop[0].equals(Build.DEVICE.toLowerCase())
						&& openPop[1].equals(Build.BRAND.toLowerCase());
				if (!result) {
					break;
				}
			}
		}
		return result;
	}
	/**
	 * True when SystemUtil.isKitKat() is false and any single pair in sFlashWhiteListArray
	 * matches; the first match ends the search.
	 */
	public static boolean hasFlashWhite() {
		boolean result = false;
		if (!SystemUtil.isKitKat()) {
			for (String[] flashWhite : sFlashWhiteListArray) {
				if (flashWhite[0].equals(Build.BRAND.toLowerCase())
						&& flashWhite[1].equals(Build.DEVICE.toLowerCase())) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
}
