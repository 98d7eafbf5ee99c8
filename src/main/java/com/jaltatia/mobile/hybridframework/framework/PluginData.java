package com.jaltatia.mobile.hybridframework.framework;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What one plugin class shows to JavaScript: its domain, its scope and the functions and
 * properties of the object that rd.require(domain) returns.
 */
public class PluginData {

	/**
	 * app: one instance for the whole app. createNew: one instance for each web view. window: one
	 * instance for each RDCloudWindow.
	 */
	public enum Scope {
		createNew, window, app
	}

	/**
	 * One JavaScript function of the plugin object.
	 */
	public static class Method {
		public String name;
		public String[] params;
		public boolean hasReturn;
		public boolean convertJS;
		public String[] permissions;
		public String[] rationales;
	}

	public Scope mScope = Scope.createNew;
	public String mDomain;
	public Class<?> mClass;
	public final Map<String, Method> mMethods = new LinkedHashMap<String, Method>();
	/**
	 * Property values are JavaScript source, e.g. "-1" or "{}".
	 */
	public final Map<String, String> mProperties = new LinkedHashMap<String, String>();

	public void addMethod(String name) {
		addMethod(name, null, false, false, null, null);
	}

	public void addMethod(String name, boolean hasReturn) {
		addMethod(name, null, hasReturn, false, null, null);
	}

	public void addMethod(String name, String[] permissions, String[] rationales) {
		addMethod(name, null, false, false, permissions, rationales);
	}

	public void addMethod(String name, String[] params, boolean hasReturn, boolean convertJS) {
		addMethod(name, params, hasReturn, convertJS, null, null);
	}

	public void addMethod(String name, String[] params, boolean hasReturn, boolean convertJS,
			String[] permissions, String[] rationales) {
		Method m = new Method();
		m.name = name;
		m.params = params;
		m.hasReturn = hasReturn;
		m.convertJS = convertJS;
		m.permissions = permissions;
		m.rationales = rationales;
		mMethods.put(name, m);
	}

	public void addMethodWithReturn(String name) {
		addMethod(name, null, true, false, null, null);
	}

	public void addMethodWithConvertReturn(String name) {
		addMethod(name, null, true, true, null, null);
	}

	public void addProperty(String name, String value) {
		mProperties.put(name, value);
	}
}
