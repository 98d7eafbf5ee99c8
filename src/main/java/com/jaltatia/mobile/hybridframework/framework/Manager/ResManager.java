/*
 * Turns the resource URIs that pages use into file-system paths under the app's files folder,
 * through one lazily created shared instance. getPath checks the prefixes in a fixed order (app,
 * components, plugin, file), and the first match decides; any other string comes back unchanged.
 * The overload that takes a view ignores it and gives the same result.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import java.io.File;

/**
 * Maps the resource URIs to folders: app:// is the installed HTML app (<files>/hybrid/app, which
 * also holds the component folders), plugin:// the installed plugins (<files>/hybrid/plugin),
 * file:// and absolute paths stay as they are.
 */
public class ResManager extends InternalPluginBase {
	public static final String APP_URI = "app://";
	public static final String PLUGIN_URI = "plugin://";
	public static final String COMPONENTS_URI = "components://";
	private static final String FILE_URI = "file://";
	private static ResManager sInstance;

	/**
	 * Synchronized so that concurrent first calls still create just one instance.
	 */
	public static synchronized ResManager getInstanceInternal() {
		if (sInstance == null) {
			sInstance = new ResManager();
		}
		return sInstance;
	}

	public String getPath(String uri) {
		if (uri == null) {
			return null;
		}
		File root = new File(RDCloudApplication.getApp().getFilesDir(), "hybrid");
		if (uri.startsWith(APP_URI)) {
			return join(new File(root, "app"), uri.substring(APP_URI.length()));
		} else if (uri.startsWith(COMPONENTS_URI)) {
			return join(new File(root, "app"), uri.substring(COMPONENTS_URI.length()));
		} else if (uri.startsWith(PLUGIN_URI)) {
			return join(new File(root, "plugin"), uri.substring(PLUGIN_URI.length()));
		} else if (uri.startsWith(FILE_URI)) {
			return uri.substring(FILE_URI.length());
		}
		return uri;
	}

	public String getPath(RDCloudView view, String uri) {
		return getPath(uri);
	}

	private static String join(File folder, String rest) {
		return rest.length() == 0 ? folder.getAbsolutePath() : new File(folder, rest).getAbsolutePath();
	}

	@Override
	protected void addMethodProp(PluginData data) {
	}

	@Override
	public PluginData.Scope getScope() {
		return PluginData.Scope.app;
	}
}
