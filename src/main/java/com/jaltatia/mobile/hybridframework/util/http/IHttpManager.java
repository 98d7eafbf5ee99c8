package com.jaltatia.mobile.hybridframework.util.http;

import java.io.IOException;
import java.util.Map;

/**
 * 网络任务管理器
 */
public interface IHttpManager {

	/**
	 * Time allowed, in milliseconds, to connect and then for each read; 0 waits without limit.
	 */
	void setConnectionTimeout(int timeout);

	/**
	 * Sends one request and returns once the response status has arrived.
	 *
	 * @param body bytes sent as the request body, or null for none
	 * @param headers request headers such as Range, or null
	 * @param contentType Content-Type of the body, or null
	 * @param method GET, POST, ...
	 */
	HttpResult sendRequest(String url, byte[] body, Map<String, String> headers, String contentType,
			String method) throws IOException;
}
