/*
 * Sends one request per call over HttpURLConnection and wraps the open connection in an
 * HttpResult. Headers and body are read from that same connection after sendRequest returns.
 */
package com.jaltatia.mobile.hybridframework.util.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * IHttpManager on HttpURLConnection. Each instance keeps its own timeout, so getInstance gives a
 * new one to every caller.
 */
public class HttpUCManager implements IHttpManager {

	/**
	 * Milliseconds for the connect and for each read; 0, the initial value, sets no limit.
	 */
	private int mTimeout;

	public static HttpUCManager getInstance() {
		return new HttpUCManager();
	}

	@Override
	public void setConnectionTimeout(int timeout) {
		mTimeout = timeout;
	}

	@Override
	public HttpResult sendRequest(String url, byte[] body, Map<String, String> headers, String contentType,
			String method) throws IOException {
		final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(mTimeout);
		conn.setReadTimeout(mTimeout);
		// A null method means GET; any other method is upper-cased, so "post" becomes POST.
		conn.setRequestMethod(method == null ? "GET" : method.toUpperCase());
		if (headers != null) {
			for (Map.Entry<String, String> e : headers.entrySet()) {
				conn.setRequestProperty(e.getKey(), e.getValue());
			}
		}
		// Set after the headers map, so contentType replaces any Content-Type given there.
		if (contentType != null) {
			conn.setRequestProperty("Content-Type", contentType);
		}
		if (body != null) {
			conn.setDoOutput(true);
			// Sends a Content-Length of body.length and streams the bytes without buffering them.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(body);
			} finally {
				out.close();
			}
		}
		// Blocks until the status line arrives; the code is captured once, so getResponseCode
		// never touches the network again.
		final int code = conn.getResponseCode();
		return new HttpResult() {
			@Override
			public int getResponseCode() {
				return code;
			}

			@Override
			public String getHeaderValue(String name) {
				return conn.getHeaderField(name);
			}

			@Override
			public long getContentLength() {
				String len = conn.getHeaderField("Content-Length");
				try {
					return len == null ? -1 : Long.parseLong(len.trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}

			@Override
			public InputStream getInputStream() throws IOException {
				return conn.getInputStream();
			}
		};
	}
}
