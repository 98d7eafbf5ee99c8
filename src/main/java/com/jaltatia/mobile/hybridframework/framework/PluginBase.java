package com.jaltatia.mobile.hybridframework.framework;

import android.view.View;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;

/**
 * Base of the plugins listed in plugins.xml; genUI builds the view a plugin shows, if any.
 */
public abstract class PluginBase extends InternalPluginBase {

	protected abstract View genUI(RDCloudView view);

	@Override
	protected void addMethodProp(PluginData data) {
	}
}
