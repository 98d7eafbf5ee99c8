package com.jaltatia.mobile.hybridframework.framework.Manager.actionsheet;

import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

/**
 * Registered by RDCloudApplication; addMethodProp adds no methods, so this plugin declares none.
 */
public class actionSheet extends InternalPluginBase {

	@Override
	public void addMethodProp(PluginData methodData) {

	}
}
