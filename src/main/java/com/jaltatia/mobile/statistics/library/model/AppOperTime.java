/*
 * Simple bean that holds one operation time as a string.
 */
package com.jaltatia.mobile.statistics.library.model;

/**
 * 应用操作时间
 * 
 */
public class AppOperTime {
	private String appOperTime;

	public String getAppOperTime() {
		return appOperTime;
	}

	public void setAppOperTime(String appOperTime) {
		this.appOperTime = appOperTime;
	}
}
