/*
 * Mutable holder for one download: source url, dest and file name, the notification id and
 * Notification, and an increment id string; each field stays null or 0 until its setter runs.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.module;

import android.app.Notification;

/**
 * DownloadServices中的一个下载任务
 */
public class DownloadTask {
	private String url;
	private int notifyID;
	private String dest;
	private String fileName;
	private Notification notification;
	private String incrementId;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getNotifyID() {
		return notifyID;
	}

	public void setNotifyID(int notifyID) {
		this.notifyID = notifyID;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Notification getNotification() {
		return notification;
	}

	public void setNotification(Notification notification) {
		this.notification = notification;
	}

	public void setIncrementId(String incrementId) {
		this.incrementId = incrementId;
	}
}
