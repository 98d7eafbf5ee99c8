/*
 * Scans HTML files, as they are read through a wrapping input stream, for the marker
 * rd.window.openPopover and tells registered listeners when a file contains it. A process-wide
 * singleton owns the listener tables and a DAO of Index rows keyed by absolute file path, which
 * cache each file's last-modified time and result. The stream checks that cache when it is built,
 * scans chunks only when no row exists, fires the singleton's callback on the first match and
 * inserts a row once the buffer is exhausted.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.content.Context;
import android.text.TextUtils;

import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;
import com.jaltatia.mobile.hybridframework.util.database.BaseDAOHelper;
import com.jaltatia.mobile.hybridframework.util.database.DBFactory;
import com.jaltatia.mobile.hybridframework.util.database.IDAO;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseColumn;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseIndex;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabasePrimaryKey;
import com.jaltatia.mobile.hybridframework.util.database.annotation.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PopoverDetector {

	public interface PopoverListener {
		public void popoverDetected(String url);
	}

	/**
	 * Per-URL listeners, keyed by the exact string given to addListener; detection looks them up
	 * by the file's absolute path, so only keys in that form are notified.
	 */
	private Map<String, List<PopoverListener>> mListeners = new HashMap<String, List<PopoverListener>>();
	/**
	 * Listeners registered with a null or empty URL; these hear every detection.
	 */
	private List<PopoverListener> mGListeners = new ArrayList<PopoverDetector.PopoverListener>();
	private static PopoverDetector mInstance;
	private static final int INDEX_DB_VERSION = 1;
	private IDAO<Index> mDAO;

	public synchronized static PopoverDetector getInstance() {
		if (mInstance == null) {
			mInstance = new PopoverDetector();
		}
		return mInstance;
	}

	/**
	 * Builds the DAO over a helper for the popover_db database at version INDEX_DB_VERSION, using
	 * the application-wide context.
	 */
	private PopoverDetector() {
		PopoverIndexDBHelper helper = new PopoverIndexDBHelper(RDCloudApplication.getApp(), "popover_db",
				INDEX_DB_VERSION);
		mDAO = DBFactory.newDAO(helper);
	}

	public void addListener(String url, PopoverListener listener) {
		if (listener != null) {
			List<PopoverListener> list;
			if (TextUtils.isEmpty(url)) {
				list = mGListeners;
			} else {
				list = mListeners.get(url);
				if (list == null) {
					list = new ArrayList<PopoverDetector.PopoverListener>();
					mListeners.put(url, list);
				}
			}
			list.add(listener);
		}
	}

	/**
	 * Removes the listener from the global list and from at most one per-URL list, the first in
	 * map iteration order that held it.
	 */
	public void removeListener(PopoverListener listener) {
		mGListeners.remove(listener);
		for (List<PopoverListener> listeners : mListeners.values()) {
			if (listeners.remove(listener)) {
				break;
			}
		}
	}

	/**
	 * Notifies global listeners first, then those registered for this exact url; a listener added
	 * twice is called twice.
	 */
	void callback(String url) {
		{// global callback
			Iterator<PopoverListener> iterator = mGListeners.iterator();
			while (iterator.hasNext()) {
				PopoverListener listener = iterator.next();
				listener.popoverDetected(url);
			}
		}
		// url callback
		List<PopoverListener> listeners = mListeners.get(url);
		if (listeners != null) {
			Iterator<PopoverListener> iterator = listeners.iterator();
			while (iterator.hasNext()) {
				PopoverListener listener = iterator.next();
				listener.popoverDetected(url);
			}
		}
	}

	IDAO<Index> getDAO() {
		return mDAO;
	}

	public static class PopoverDetectArrayInputStream extends ByteArrayInputStream {
		private boolean hasPopover;
		private File mUrl;
		private boolean mDetectable = true;
		private IDAO<Index> mDAO;

		public PopoverDetectArrayInputStream(byte[] buf, String url) {
			super(buf);
			// Removes every file: substring so a file URL becomes a filesystem path; the absolute
			// form of that path is the cache key.
			mUrl = new File(url.replace("file:", ""));
			mDAO = PopoverDetector.getInstance().getDAO();
			// Any cached row turns scanning off for this stream. If its time matches the file's
			// last-modified time, the stored result is reused; otherwise the stale row is deleted
			// and this stream neither scans nor saves, so the next stream for that file finds no
			// row and rescans.
			Index index = mDAO.query("url = ?", new String[] { mUrl.getAbsolutePath() }, null);
			if (index != null) {
				mDetectable = false;
				if (index.time == mUrl.lastModified()) {
					hasPopover = index.hasPopover;
				} else {
					mDAO.delete("url = ?", new String[] { mUrl.getAbsolutePath() });
				}
			}
		}

		@Override
		public synchronized int read(byte[] buffer, int byteOffset, int byteCount) {
			int count = super.read(buffer, byteOffset, byteCount);
			// End of buffer: a stream that scanned records its result, so later opens of an
			// unchanged file skip the scan.
			if (count == -1) {
				if (mDetectable) {
					saveIndex();
				}
			} else if (mDetectable && !hasPopover
					&& (mUrl.getAbsolutePath().toLowerCase().endsWith("html") || mUrl.getAbsolutePath().toLowerCase().endsWith("htm"))) {
				// Each chunk is decoded on its own with the platform charset; once the marker is
				// found hasPopover stays true, so later chunks are skipped and listeners fire once
				// per stream.
				hasPopover = new String(buffer, byteOffset, count).contains("rd.window.openPopover");
				if (hasPopover) {
					callback();
				}
			}
			return count;
		}

		private void saveIndex() {
			Index index = new Index();
			index.url = mUrl.getAbsolutePath();
			index.time = mUrl.lastModified();
			index.hasPopover = hasPopover;
			PopoverDetector.getInstance().mDAO.insert(index);
		};

		@Override
		public synchronized void reset() {
			super.reset();
		}

		private void callback() {
			if (hasPopover) {
				PopoverDetector.getInstance().callback(mUrl.getAbsolutePath());
			}
		};
	}

	@DatabaseTable(name = "popover_index")
	public static class Index {
		@DatabaseColumn(name = "url")
		@DatabasePrimaryKey
		String url;
		@DatabaseColumn(name = "time")
		@DatabaseIndex
		long time;
		@DatabaseColumn(name = "has_popover")
		@DatabaseIndex
		boolean hasPopover;
	}

	private static class PopoverIndexDBHelper extends BaseDAOHelper<Index> {

		public PopoverIndexDBHelper(Context context, String name, int version) {
			super(context, name, version, Index.class);
		}

	}

}
