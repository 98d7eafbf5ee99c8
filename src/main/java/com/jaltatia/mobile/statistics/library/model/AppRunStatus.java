/*
 * Bean for the runtime state sent with statistics. Its field names match the start table's column
 * names, so JsonService produces JSON keys that line up with those columns.
 */
package com.jaltatia.mobile.statistics.library.model;

/**
 * 应用运行状态
 * 
 */
public class AppRunStatus {
	/**
	 * Stored as a long, matching the integer appOperTime columns in the start and quit tables.
	 */
	private long appOperTime;
	/**
	 * Coordinates are strings here, while LocationService returns doubles, so whoever fills them
	 * must convert.
	 */
	private String appLongitude;
	private String appLatitude;
	private String appNetType;
	private long dradeId;

	public long getAppOperTime() {
		return appOperTime;
	}

	public void setAppOperTime(long appOperTime) {
		this.appOperTime = appOperTime;
	}

	public String getAppLongitude() {
		return appLongitude;
	}

	public void setAppLongitude(String appLongitude) {
		this.appLongitude = appLongitude;
	}

	public String getAppLatitude() {
		return appLatitude;
	}

	public void setAppLatitude(String appLatitude) {
		this.appLatitude = appLatitude;
	}

	public String getAppNetType() {
		return appNetType;
	}

	public void setAppNetType(String appNetType) {
		this.appNetType = appNetType;
	}

	public long getDradeId() {
		return dradeId;
	}

	public void setDradeId(long dradeId) {
		this.dradeId = dradeId;
	}

}
