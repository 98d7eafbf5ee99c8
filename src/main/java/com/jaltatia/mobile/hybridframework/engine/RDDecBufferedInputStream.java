package com.jaltatia.mobile.hybridframework.engine;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of page bytes, read ahead when a window is opened. The bundled pages are stored plain,
 * so the bytes are kept as they are on disk.
 */
public class RDDecBufferedInputStream {

	private static final String TAG = "RDDecBufferedInputStream";

	private static final Map<String, byte[]> sCache = new HashMap<String, byte[]>();

	public static synchronized boolean isInCache(String path) {
		return sCache.containsKey(toFilePath(path));
	}

	/**
	 * The page's bytes when they were read ahead, else null.
	 */
	public static synchronized byte[] getBuffer(String path) {
		return sCache.get(toFilePath(path));
	}

	/**
	 * Reads the page file into the cache. A query or fragment in the path is ignored. A missing
	 * or unreadable file is only logged.
	 */
	public static void fillBuffer(String path) {
		String file = toFilePath(path);
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] bytes = new byte[(int) new File(file).length()];
			int off = 0;
			int len;
			while (off < bytes.length && (len = in.read(bytes, off, bytes.length - off)) != -1) {
				off += len;
			}
			synchronized (RDDecBufferedInputStream.class) {
				sCache.put(file, bytes);
			}
		} catch (IOException e) {
			Log.w(TAG, "page not read: " + file, e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.w(TAG, "close failed: " + file, e);
				}
			}
		}
	}

	/**
	 * For example, "file:///a/index.html?x=1#top" gives "/a/index.html".
	 */
	private static String toFilePath(String path) {
		if (path.startsWith("file://")) {
			path = path.substring("file://".length());
		}
		int cut = path.length();
		int q = path.indexOf('?');
		int h = path.indexOf('#');
		if (q >= 0) {
			cut = q;
		}
		if (h >= 0 && h < cut) {
			cut = h;
		}
		return path.substring(0, cut);
	}
}
