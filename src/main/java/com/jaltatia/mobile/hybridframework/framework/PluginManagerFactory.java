package com.jaltatia.mobile.hybridframework.framework;

import android.content.Context;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.LinkedList;

/**
 * Creates the framework's plugin manager and the manager of the plugins listed in plugins.xml.
 */
public class PluginManagerFactory {
	private static PluginManagerBase sFrameworkManager;

	public static synchronized PluginManagerBase getFrameworkManager() {
		if (sFrameworkManager == null) {
			sFrameworkManager = new PluginManagerBase(true);
		}
		return sFrameworkManager;
	}

	/**
	 * Reads each <plugin name="domain" class="fully.qualified.Class"/> of plugins.xml (parser may
	 * be null: no plugins), registers its class and adds the class to loaded.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static PluginManagerBase getPluginManager(XmlPullParser parser, LinkedList loaded, Context context) {
		PluginManagerBase manager = new PluginManagerBase(false);
		if (parser == null) {
			return manager;
		}
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "plugin".equals(parser.getName())) {
					String className = parser.getAttributeValue(null, "class");
					try {
						Class<?> cls = Class.forName(className, true, context.getClassLoader());
						manager.addPlugin(cls, parser.getAttributeValue(null, "name"));
						loaded.add(cls);
					} catch (ClassNotFoundException e) {
						Log.e(PluginManagerFactory.class.getSimpleName(), "plugin class not found: " + className);
					}
				}
			}
		} catch (Exception e) {
			Log.e(PluginManagerFactory.class.getSimpleName(), "read plugins.xml failed", e);
		}
		return manager;
	}
}
