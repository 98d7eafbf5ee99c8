package com.jaltatia.mobile.hybridframework.framework.Manager.audio;

import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

/**
 * Registered by RDCloudApplication; addMethodProp adds no methods, so this plugin declares none.
 */
public class audio extends InternalPluginBase {

	@Override
	public void addMethodProp(PluginData methodData) {

	}
}
