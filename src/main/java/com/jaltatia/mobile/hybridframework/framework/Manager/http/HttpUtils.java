/*
 * Runs one HTTP request per send call on a shared cached thread pool and delivers callbacks
 * through a main-looper Handler. send posts onStart; the worker then opens the connection, writes
 * a form body for POST and PUT, reads the whole response into memory while posting progress, and
 * posts onSuccess or onFailure.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.http;

import android.os.Handler;
import android.os.Looper;

import com.jaltatia.mobile.hybridframework.framework.Manager.http.callback.RequestCallBack;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.client.HttpRequest;
import com.jaltatia.mobile.hybridframework.framework.Manager.http.exception.HttpException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 异步http请求：在后台线程用HttpURLConnection发送请求，在主线程回调RequestCallBack。
 * 响应体按响应头中的字符集（默认UTF-8）转为字符串作为ResponseInfo.result。
 */
public class HttpUtils {
	private static final int TIMEOUT = 15000;
	private static final Executor EXECUTOR = Executors.newCachedThreadPool();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public <T> void send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		// Posted before the work is queued, so onStart reaches the main queue ahead of any
		// progress or result the worker posts.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onStart();
			}
		});
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				request(method, url, params, callBack);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private <T> void request(HttpRequest.HttpMethod method, String url,
			RequestParams params, final RequestCallBack<T> callBack) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod(method.name());
			byte[] body = null;
			// A body is sent only for POST or PUT with at least one parameter; getFormBody returns
			// null for an empty list.
			if (params != null && (method == HttpRequest.HttpMethod.POST
					|| method == HttpRequest.HttpMethod.PUT)) {
				body = params.getFormBody();
			}
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
				// Upload progress is reported once, after the whole body is written, with current
				// equal to total.
				postLoading(callBack, body.length, body.length, true);
			}
			final int code = conn.getResponseCode();
			// Any status of 300 or more fails; e.g. 404 with message Not Found gives an
			// HttpException reading "404 Not Found".
			if (code >= 300) {
				final String msg = conn.getResponseMessage();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						callBack.onFailure(new HttpException(code + " " + msg), msg);
					}
				});
				return;
			}
			// getContentLength gives -1 when the length is unknown, and that -1 reaches onLoading
			// as the total.
			long total = conn.getContentLength();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, len);
					postLoading(callBack, total, bytes.size(), false);
				}
			} finally {
				in.close();
			}
			// The body is always decoded to a String and cast to T; an unknown charset throws
			// UnsupportedEncodingException, an IOException, which ends in onFailure.
			final ResponseInfo<T> info = new ResponseInfo<T>(
					(T) bytes.toString(getCharset(conn.getContentType())));
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callBack.onSuccess(info);
				}
			});
		} catch (final IOException e) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					callBack.onFailure(new HttpException(e), e.getMessage());
				}
			});
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void postLoading(final RequestCallBack<?> callBack, final long total,
			final long current, final boolean isUploading) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current, isUploading);
			}
		});
	}

	/**
	 * Example: "text/html; charset=\"GBK\"" gives GBK; the parameter name is matched regardless of
	 * case, and a missing header or charset gives UTF-8.
	 */
	private static String getCharset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				if (part.toLowerCase().startsWith("charset=")) {
					return part.substring("charset=".length()).replace("\"", "");
				}
			}
		}
		return "UTF-8";
	}
}
