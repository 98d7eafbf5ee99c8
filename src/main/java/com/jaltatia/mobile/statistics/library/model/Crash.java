package com.jaltatia.mobile.statistics.library.model;

/**
 * 崩溃信息: the page open at the time of the crash and the stack trace text.
 * 
 */
public class Crash {
	private String pageName;
	private String crashMessage;

	public Crash(String pageName, String crashMessage) {
		this.pageName = pageName;
		this.crashMessage = crashMessage;
	}

	public String getPageName() {
		return pageName;
	}

	public String getCrashMessage() {
		return crashMessage;
	}
}
