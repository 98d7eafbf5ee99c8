/*
 * Plain holder for one component's name, class name, description, version, background colour and
 * url, set once by the constructor; the fields stay public and writable.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.info;

/**
 * 提供给js的组件信息
 */
public class ComponentInfo {
	public String name;
	public String className;
	public String description;
	public String version;
	public String bgcolor;
	public String url;

	public ComponentInfo(String name, String className, String description,
			String version, String bgcolor, String url) {
		this.name = name;
		this.className = className;
		this.description = description;
		this.version = version;
		this.bgcolor = bgcolor;
		this.url = url;
	}
}
