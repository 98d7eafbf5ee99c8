/*
 * Downloads a URL into a file on the calling thread and reports progress to one listener. The byte
 * count, the expected size and the target file live in fields guarded by the instance lock. The
 * listener receives a report when it is set and once more when downloadFile returns. After a
 * finished or failed state has been reported, later calls to report do nothing. installApk hands a
 * file to the system installer through an ACTION_VIEW intent.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载文件并把进度报告给监听器。
 * 监听器在设置时立即收到当前进度；下载结束（完成或出错）时再收到一次最终状态。
 * totalSize为-1表示下载出错，totalSize等于文件长度表示下载完成。
 */
public class DownloadUtil {
	/**
	 * Milliseconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15000;
	private IOnDownloadListener mListener;
	private int mProgress;
	private int mTotalSize;
	private File mFile;
	// 完成或出错已经报告过，之后不再报告
	private boolean mEndReported;

	public interface IOnDownloadListener {
		void updateNotification(int progress, int totalSize, File file);
	}

	public void setOnDownloadListener(IOnDownloadListener listener) {
		synchronized (this) {
			mListener = listener;
		}
		// A listener set after the download has ended still receives the final state, once.
		report();
	}

	/**
	 * 下载文件到destDir/fileName，阻塞直到下载结束
	 */
	public void downloadFile(String url, String destDir, String fileName) {
		HttpURLConnection conn = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			File dir = new File(destDir);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, fileName);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			int length = conn.getContentLength();
			synchronized (this) {
				mFile = file;
				mProgress = 0;
				// getContentLength returns -1 when the length is unknown, so 0 is stored to mean
				// unknown; the check after the loop settles it.
				mTotalSize = length > 0 ? length : 0;
			}
			in = conn.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				synchronized (this) {
					mProgress += len;
				}
			}
			// The stream is closed before the end state is worked out, so that the file length
			// that report compares is complete. Setting it to null keeps the finally block from
			// closing it a second time.
			out.close();
			out = null;
			synchronized (this) {
				if (mTotalSize == 0) {
					// 长度未知时以实际下载的字节数为总大小
					mTotalSize = mProgress;
				} else if (mProgress != mTotalSize) {
					// A known length that the received bytes don't reach, for example 800 of 1000,
					// is reported as an error.
					mTotalSize = -1;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			synchronized (this) {
				mTotalSize = -1;
			}
		} finally {
			closeQuietly(in);
			closeQuietly(out);
			if (conn != null) {
				conn.disconnect();
			}
		}
		// This runs after the finally block, so the listener sees the file with its streams
		// already closed.
		report();
	}

	private synchronized void report() {
		if (mListener == null || mEndReported) {
			return;
		}
		// The end is marked only for an error or when the file on disk is exactly the total size.
		// An empty download has a total of 0, so it is not marked as ended.
		if (mTotalSize < 0 || (mTotalSize > 0 && mFile != null && mFile.length() == mTotalSize)) {
			mEndReported = true;
		}
		mListener.updateNotification(mProgress, mTotalSize, mFile);
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * 打开系统安装界面安装apk
	 */
	public void installApk(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
