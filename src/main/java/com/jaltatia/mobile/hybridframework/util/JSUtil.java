package com.jaltatia.mobile.hybridframework.util;

public class JSUtil {
	/**
	 * Escapes line break characters '\n' in a "javascript:" command before KitKat.
	 *
	 * @param originIOSJS JS command.
	 *
	 */
	public static String handleEscape(String originIOSJS) {
		if (!SystemUtil.isKitKat() && originIOSJS.startsWith("javascript:")) {
			// The regex replacement "\\\\n" writes a literal backslash followed by n.
			return originIOSJS.replaceAll("\n", "\\\\n");
		}
		return originIOSJS;
	}

}
