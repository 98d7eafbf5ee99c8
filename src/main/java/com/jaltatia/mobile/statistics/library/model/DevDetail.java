/*
 * Plain holder for the device fields deviceSn, macModel, os and resolution, each a String with a
 * getter and a setter and no checks; all are null until set.
 */
package com.jaltatia.mobile.statistics.library.model;

/**
 * 设备信息
 * 
 */
public class DevDetail {
	private String deviceSn;
	private String macModel;
	private String os;
	/**
	 * Kept as free text; no format is enforced.
	 */
	private String resolution;

	public String getDeviceSn() {
		return deviceSn;
	}

	public void setDeviceSn(String deviceSn) {
		this.deviceSn = deviceSn;
	}

	public String getMacModel() {
		return macModel;
	}

	public void setMacModel(String macModel) {
		this.macModel = macModel;
	}

	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
}
