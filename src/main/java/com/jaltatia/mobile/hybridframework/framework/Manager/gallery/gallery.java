package com.jaltatia.mobile.hybridframework.framework.Manager.gallery;

import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

/**
 * Registered by RDCloudApplication; addMethodProp adds no methods, so this plugin declares none.
 */
public class gallery extends InternalPluginBase {

	@Override
	public void addMethodProp(PluginData methodData) {

	}
}
