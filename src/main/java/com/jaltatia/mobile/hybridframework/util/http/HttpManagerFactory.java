/*
 * Returns the network task manager by delegating to HttpUCManager.getInstance on each call.
 */
package com.jaltatia.mobile.hybridframework.util.http;

/**
 * 网络任务管理的工厂类
 */
public class HttpManagerFactory {
	
	/**
	 * 获得一个网络任务管理器
	 * @return 返回一个网络任务管理器
	 */
	public static IHttpManager getHttpManager() {
		return HttpUCManager.getInstance();
	}
}
