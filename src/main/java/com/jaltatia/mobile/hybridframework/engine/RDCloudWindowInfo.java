/*
 * Plain data holder describing one cloud window: position, size, names, payload and type.
 */
package com.jaltatia.mobile.hybridframework.engine;

public class RDCloudWindowInfo {
	public int x;
	public int y;
	public int width;
	public int height;
	public String windowName;
	public String componentName;
	public String pageName;
	public String data;
	public int type;
}
