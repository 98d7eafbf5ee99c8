package com.jaltatia.mobile.hybridframework.util;

public class JSUtil {
	/**
	 * Escapes line break characters '\n' in a "javascript:" command before KitKat.
	 *
	 * @param js JS command.
	 *
	 */
	public static String handleEscape(String js) {
		if (!SystemUtil.isKitKat() && js.startsWith("javascript:")) {
			// The regex replacement "\\\\n" writes a literal backslash followed by n.
			return js.replaceAll("\n", "\\\\n");
		}
		return js;
	}

}
