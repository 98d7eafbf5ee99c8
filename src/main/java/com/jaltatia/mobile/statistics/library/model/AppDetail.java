/*
 * Plain holder for an app's key, id, name, version, channel id and channel name, with one getter
 * and one setter per field and no checks. Every field is null until it is set.
 */
package com.jaltatia.mobile.statistics.library.model;

/**
 * 应用信息
 * 
 */
public class AppDetail {
	/**
	 * All six fields are Strings, so ids and versions are kept as text, not as numbers.
	 */
	private String appKey;
	private String appId;
	private String appName;
	private String appVersion;
	private String channelId;
	private String channelName;

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}
}
