/*
 * Reads one file fully into memory, Base64-encodes it and reports to a single script callback with
 * a status code plus the encoded text, which is empty on anything but success. The view is held
 * weakly, so a view that is gone by the time the work runs gets no callback at all.
 */
package com.jaltatia.mobile.hybridframework.plugin.imageTools;

import android.util.Base64;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.PluginBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

class Base64Thread extends Thread {

	/**
	 * Status codes sent as the first callback argument; script tells outcomes apart only by these
	 * numbers.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILED = 1;
	private static final int OUT_OF_MEMORY = 2;
	private static final int TOO_LARGE = 3;

	private static final String EMPTY_BASE64 = "";

	private String mSucCB;
	private WeakReference<RDCloudView> mRefRDView;
	private String mPath;
    private PluginBase mPlugin;

	public Base64Thread(PluginBase plugin, RDCloudView rdView, String path, String sucCB) {
		mPlugin = plugin;
        mRefRDView = new WeakReference<RDCloudView>(rdView);
		mPath = path;
		mSucCB = sucCB;
	}

	@Override
	public void run() {
		long length = 0;
		File file = new File(mPath);
		// The buffer is sized from the file length before opening. For an empty file this gives a
		// zero-length buffer, read returns 0, and the callback gets SUCCESS with empty text.
		byte[] buffer = new byte[(int)file.length()];
		FileInputStream fis = null;
		try {
            RDCloudView rdView = mRefRDView.get();
            if (null == rdView) {
                return;
            }
			fis = new FileInputStream(file);
			length = fis.read(buffer);
			if (length > -1) {
				// Base64.DEFAULT adds a line break every 76 characters, and the 10 MiB limit
				// (10,485,760 bytes) applies to the encoded output. Inputs above roughly 7.7 MB
				// are therefore refused as TOO_LARGE.
				byte[] base64 = Base64.encode(buffer, Base64.DEFAULT);
				// 10M
				if (base64.length > 10 * 1024 * 1024) {
					mPlugin.jsCallback(rdView, true, mSucCB, TOO_LARGE, EMPTY_BASE64);
				} else {
					mPlugin.jsCallback(rdView, true, mSucCB, SUCCESS, new String(base64));
				}
			} else {
                mPlugin.jsCallback(rdView, true, mSucCB, FAILED, EMPTY_BASE64);
			}
		} catch (IOException e) {
            RDCloudView rdView = mRefRDView.get();
            if (null != rdView) {
                mPlugin.jsCallback(rdView, true, mSucCB, FAILED, EMPTY_BASE64);
            }
            return;
		} catch (OutOfMemoryError e) {
            RDCloudView rdView = mRefRDView.get();
            if (null != rdView) {
                mPlugin.jsCallback(rdView, true, mSucCB, OUT_OF_MEMORY, EMPTY_BASE64);
            }
            return;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					// A failure to close is also reported to the same callback, as FAILED.
					RDCloudView rdView = mRefRDView.get();
					if (null != rdView) {
						mPlugin.jsCallback(rdView, true, mSucCB, FAILED, EMPTY_BASE64);
					}
				} catch (OutOfMemoryError e) {
                    RDCloudView rdView = mRefRDView.get();
                    if (null != rdView) {
                        mPlugin.jsCallback(rdView, true, mSucCB, OUT_OF_MEMORY, EMPTY_BASE64);
                    }
				}
			}
		}
	}
}
