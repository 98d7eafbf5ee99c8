/*
 * Gives the framework's texts by key from string resources through one lazily created instance. As
 * a plugin it is app-wide and adds no page methods.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

/**
 * Texts of the framework, by key, from the app's string resources.
 */
public class I18n extends InternalPluginBase {
	private static I18n sInstance;

	/**
	 * The synchronized lock means concurrent first calls create only one instance.
	 */
	public static synchronized I18n getInstance() {
		if (sInstance == null) {
			sInstance = new I18n();
		}
		return sInstance;
	}

	public String getString(String key) {
		return RDResourceManager.getInstance().getString(key);
	}

	@Override
	protected void addMethodProp(PluginData data) {
	}

	@Override
	public PluginData.Scope getScope() {
		// Always app-wide, whatever the class annotation says.
		return PluginData.Scope.app;
	}
}
