/*
 * Process-wide singleton that caches each component's parsed component.xml by name. It also caches
 * the main component's name, read from the installed application.xml. Both are parsed lazily
 * through XmlUtil.readXml, under paths given by the ResManager. reload empties the caches so that
 * the next lookups read from disk again. init does this and then resolves the main component at
 * once, so a missing one fails early. Every public method locks the instance.
 */
package com.jaltatia.mobile.hybridframework.framework;

import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the installed components: <components>/<name>/component.xml, and the main component's
 * name from the installed application.xml.
 */
public class RDComponentInfoManager {
	private static RDComponentInfoManager sInstance;
	private final Map<String, RDComponentInfo> mComponents = new HashMap<String, RDComponentInfo>();
	private String mMainComponentName;

	public static synchronized RDComponentInfoManager getInstance() {
		if (sInstance == null) {
			sInstance = new RDComponentInfoManager();
		}
		return sInstance;
	}

	/**
	 * Reads the installed app again; throws when its main component is missing.
	 */
	public synchronized void init() throws FileNotFoundException {
		reload();
		getMainComponent();
	}

	public synchronized void reload() {
		mComponents.clear();
		mMainComponentName = null;
	}

	public synchronized RDComponentInfo getMainComponent() throws FileNotFoundException {
		if (mMainComponentName == null) {
			String appPath = ResManagerFactory.getResManager().getPath(ResManager.APP_URI);
			// If application.xml has no mainComponent, the name stays null and getComponentInfo
			// throws a FileNotFoundException with the message "null".
			mMainComponentName = read(new File(appPath, "application.xml"), RDApplicationInfo.class).mainComponent;
		}
		return getComponentInfo(mMainComponentName);
	}

	public synchronized RDComponentInfo getComponentInfo(String name) throws FileNotFoundException {
		if (name == null) {
			throw new FileNotFoundException("null");
		}
		RDComponentInfo info = mComponents.get(name);
		if (info == null) {
			File folder = new File(ResManagerFactory.getResManager().getPath(ResManager.COMPONENTS_URI), name);
			info = read(new File(folder, "component.xml"), RDComponentInfo.class);
			// The name and path come from the folder, not the XML, and overwrite any values that
			// readXml set for them.
			info.name = name;
			info.path = folder.getAbsolutePath();
			// An entry is cached only after a successful read, so a failed lookup is retried on
			// the next call.
			mComponents.put(name, info);
		}
		return info;
	}

	private static <T> T read(File file, Class<T> type) throws FileNotFoundException {
		if (!file.isFile()) {
			// The message is the name of the containing folder. A missing
			// components/home/component.xml, for example, yields "home".
			throw new FileNotFoundException(file.getParentFile().getName());
		}
		InputStream in = new FileInputStream(file);
		try {
			return XmlUtil.readXml(in, type);
		} catch (IOException e) {
			// An IOException while parsing is turned into the same exception type, so callers
			// handle one kind of failure.
			throw new FileNotFoundException(file.getParentFile().getName());
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
