package com.jaltatia.mobile.hybridframework.framework;

/**
 * The fields of hybrid/app/application.xml, filled by XmlUtil.readXml from the elements of the
 * same names.
 */
public class RDApplicationInfo {
	public String id;
	public String version;
	public String bgcolor;
	public boolean autoUpdate;
	public String logServer;
	public int logPort;
	/**
	 * Name of the component that App opens first.
	 */
	public String mainComponent;
}
