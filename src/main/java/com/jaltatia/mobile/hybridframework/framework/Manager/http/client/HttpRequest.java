/*
 * Holds the HttpMethod enum, whose constant names HttpUtils sends as request methods.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.client;

/**
 * http请求
 */
public class HttpRequest {

	/**
	 * 请求方法
	 */
	public enum HttpMethod {
		GET, POST, PUT, DELETE, HEAD
	}
}
