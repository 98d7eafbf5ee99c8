package com.jaltatia.mobile.hybridframework.util.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Status, headers and body of one response.
 */
public interface HttpResult {

	int getResponseCode();

	/**
	 * The value of the named response header, or null when absent.
	 */
	String getHeaderValue(String name);

	/**
	 * The Content-Length header, or -1 when unknown.
	 */
	long getContentLength();

	/**
	 * The response body; closing it releases the connection.
	 */
	InputStream getInputStream() throws IOException;
}
