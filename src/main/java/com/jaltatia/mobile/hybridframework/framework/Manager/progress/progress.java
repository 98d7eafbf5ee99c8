package com.jaltatia.mobile.hybridframework.framework.Manager.progress;

import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

/**
 * Registered by RDCloudApplication; addMethodProp adds no methods, so this plugin declares none.
 */
public class progress extends InternalPluginBase {

	@Override
	public void addMethodProp(PluginData methodData) {

	}
}
