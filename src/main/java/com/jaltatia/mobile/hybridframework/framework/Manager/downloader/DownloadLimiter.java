/*
 * Wraps an input stream and reports each byte read to a shared BandwidthLimiter, which may block
 * the reading thread; available and close pass straight through.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.downloader;

import java.io.IOException;
import java.io.InputStream;

/**
 * 按BandwidthLimiter限制读取速度的输入流
 */
public class DownloadLimiter extends InputStream {
	private InputStream is;
	private BandwidthLimiter bandwidthLimiter;

	public DownloadLimiter(InputStream is, BandwidthLimiter bandwidthLimiter) {
		this.is = is;
		this.bandwidthLimiter = bandwidthLimiter;
	}

	@Override
	public int read() throws IOException {
		int b = is.read();
		if (b != -1) {
			bandwidthLimiter.limitNextBytes(1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = is.read(b, off, len);
		// At end of stream n is -1, which the limiter ignores because it skips counts of zero or
		// less.
		bandwidthLimiter.limitNextBytes(n);
		return n;
	}

	@Override
	public int available() throws IOException {
		return is.available();
	}

	@Override
	public void close() throws IOException {
		is.close();
	}
}
