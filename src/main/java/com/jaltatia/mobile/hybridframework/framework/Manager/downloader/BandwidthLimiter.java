/*
 * Throttles reads by counting bytes since a start time and sleeping whenever the count runs ahead
 * of the clock at the set rate.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.downloader;

/**
 * 下载限速器：按KB/s限制读取速度，0表示不限速
 */
public class BandwidthLimiter {
	private static final int KB = 1024;
	private int maxRate;
	private long startTime;
	private long bytes;

	public BandwidthLimiter(int maxRate) {
		setMaxRate(maxRate);
	}

	/**
	 * @param maxRate 最大速度（KB/s），0表示不限速
	 */
	public synchronized void setMaxRate(int maxRate) {
		if (maxRate != this.maxRate) {
			this.maxRate = maxRate < 0 ? 0 : maxRate;
			// 速度改变后重新计时
			startTime = System.currentTimeMillis();
			bytes = 0;
		}
	}

	/**
	 * 记录已读取的字节数，超出速度时休眠到允许的时间
	 */
	synchronized void limitNextBytes(int len) {
		if (maxRate == 0 || len <= 0) {
			return;
		}
		bytes += len;
		// Example: at 100 KB/s, 204800 bytes should take 2000 ms; if 1500 ms have passed, the
		// caller waits 500 ms, and wait releases the lock meanwhile.
		long expected = bytes * 1000 / ((long) maxRate * KB);
		long elapsed = System.currentTimeMillis() - startTime;
		if (expected > elapsed) {
			try {
				wait(expected - elapsed);
			} catch (InterruptedException e) {
				// 任务被取消，保留中断标记，由读取循环检查
				Thread.currentThread().interrupt();
			}
		}
	}
}
