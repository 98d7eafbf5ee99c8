/*
 * Groups app, device and runtime details into one report. Passed to JsonService.toJsonStr, each
 * non-null part becomes a nested object under its field name, and null parts are left out.
 */
package com.jaltatia.mobile.statistics.library.model;

public class Data {
	private AppDetail appDetail;
	private DevDetail devDetail;
	private AppRunStatus appRunStatus;

	public AppDetail getAppDetail() {
		return appDetail;
	}

	public void setAppDetail(AppDetail appDetail) {
		this.appDetail = appDetail;
	}

	public DevDetail getDevDetail() {
		return devDetail;
	}

	public void setDevDetail(DevDetail devDetail) {
		this.devDetail = devDetail;
	}

	public AppRunStatus getAppRunStatus() {
		return appRunStatus;
	}

	public void setAppRunStatus(AppRunStatus appRunStatus) {
		this.appRunStatus = appRunStatus;
	}
}
