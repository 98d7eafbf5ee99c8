package com.jaltatia.mobile.hybridframework.util;

import android.content.Context;

/**
 * Looks resources up by name in the application's package, since the resources' package is not
 * known when this code is compiled.
 */
public class ResourceUtil {

	private static Context sContext;

	public static void init(Context context) {
		sContext = context.getApplicationContext();
	}

	/**
	 * The id of the resource of the given type ("string", "layout", ...) and name, or 0 when there
	 * is none.
	 */
	public static int getIdentifier(String name, String type) {
		return sContext.getResources().getIdentifier(name, type, sContext.getPackageName());
	}

	public static int getResStringID(String name) {
		return getIdentifier(name, "string");
	}

	/**
	 * The text of the named string resource; throws Resources.NotFoundException when absent.
	 */
	public static String getString(String name) {
		return sContext.getString(getResStringID(name));
	}
}
