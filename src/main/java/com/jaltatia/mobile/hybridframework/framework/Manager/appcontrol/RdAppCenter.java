/*
 * Plugin shell with only a constructor and an empty addMethodProp, so it adds no method names.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol;

import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

public class RdAppCenter extends InternalPluginBase {

	public RdAppCenter() {
		super();
	}
	@Override
	public void addMethodProp(PluginData methodData) {

	}
}
