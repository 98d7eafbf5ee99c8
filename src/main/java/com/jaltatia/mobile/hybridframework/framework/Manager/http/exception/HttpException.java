/*
 * Carries either a status text such as "404 Not Found" or the underlying IOException as its cause.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http.exception;

/**
 * http请求失败：连接、读取出错或服务器返回错误状态码
 */
public class HttpException extends Exception {
	private static final long serialVersionUID = 1L;

	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
