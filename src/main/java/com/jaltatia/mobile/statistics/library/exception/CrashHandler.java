package com.jaltatia.mobile.statistics.library.exception;

import android.content.Context;
import android.util.Log;

import com.jaltatia.mobile.statistics.library.api.Api;
import com.jaltatia.mobile.statistics.library.model.Crash;
import com.jaltatia.mobile.statistics.library.service.StoreService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 崩溃捕获: saves each uncaught exception, with the page open at the time, to a file in the
 * app's crash directory and then hands it on to the previous handler. getCrashs reads the saved
 * crashes back and deletes their files, so each is reported once.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = CrashHandler.class.getSimpleName();
	private static final String CRASH_DIR = "crash";
	private static CrashHandler mInstance;
	private Context mContext;
	private Api mApi;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	public static synchronized CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	private CrashHandler() {
	}

	/**
	 * Installs this handler as the default one; a repeated call keeps the first previous handler.
	 */
	public void init(Context context) {
		mContext = context.getApplicationContext();
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void setApi(Api api) {
		mApi = api;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveCrashInfoToFile(ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Writes the page name on the first line and the stack trace after it.
	 */
	public void saveCrashInfoToFile(Throwable ex) {
		if (mContext == null || ex == null) {
			return;
		}
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		String pageName = StoreService.getInstance(mContext).getString(Api.KEY_START_PAGE_NAME);
		FileOutputStream out = null;
		try {
			File dir = getCrashDir();
			dir.mkdirs();
			out = new FileOutputStream(new File(dir, "crash-" + System.nanoTime() + ".log"));
			out.write(((pageName == null ? "" : pageName) + "\n" + trace).getBytes("UTF-8"));
		} catch (IOException e) {
			Log.e(TAG, "save crash info failed", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e(TAG, "save crash info failed", e);
				}
			}
		}
	}

	/**
	 * Returns the saved crashes, oldest first, and deletes their files.
	 */
	public List<Crash> getCrashs() throws IOException {
		List<Crash> crashs = new ArrayList<>();
		if (mContext == null) {
			return crashs;
		}
		File[] files = getCrashDir().listFiles();
		if (files == null) {
			return crashs;
		}
		Arrays.sort(files);
		for (File file : files) {
			FileInputStream in = new FileInputStream(file);
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			try {
				byte[] buf = new byte[4096];
				int len;
				while ((len = in.read(buf)) != -1) {
					text.write(buf, 0, len);
				}
			} finally {
				in.close();
			}
			String content = text.toString("UTF-8");
			int lineEnd = content.indexOf('\n');
			crashs.add(new Crash(content.substring(0, lineEnd), content.substring(lineEnd + 1)));
			file.delete();
		}
		return crashs;
	}

	private File getCrashDir() {
		return new File(mContext.getFilesDir(), CRASH_DIR);
	}
}
