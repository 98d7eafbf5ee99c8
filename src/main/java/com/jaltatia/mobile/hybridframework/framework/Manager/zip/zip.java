/*
 * Exposes zip compression and extraction to page script. Each call resolves its path arguments
 * through the resource manager, or falls back to a location under the app cache directory, and
 * checks the inputs with ZipUtils. It then does the work on a new thread and reports through the
 * named success or failure callback. Both calls accept either four parameters (source,
 * destination, success, failure) or three (source, success, failure). In addMethodProp, compress
 * is registered with storage permissions and decompress with none.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.zip;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.Manager.I18n;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipException;

/**
 * 内部插件：压缩和解压zip文件
 *
 */
public class zip extends InternalPluginBase {
	/**
	 * Application context, used only to locate the cache directory for the three-parameter
	 * defaults.
	 */
	private Context mContext = RDCloudApplication.getApp();

	@JavascriptFunction
	public void compress(RDCloudView rdView, String[] params)
			throws IOException {
		String fileName = "";
		String destPath = "";
		String successFunc = "";
		String failFunc = "";
		// Any parameter count other than three or four leaves all four strings empty, including
		// both callback names.
		if (params.length == 4) {
			fileName = ResManagerFactory.getResManager().getPath(rdView,
					params[0]);
			destPath = ResManagerFactory.getResManager().getPath(rdView,
					params[1]);
			successFunc = params[2];
			failFunc = params[3];
		} else if (params.length == 3) {
			fileName = ResManagerFactory.getResManager().getPath(rdView,
					params[0]);
			// The default archive name embeds the current time down to the second, so two calls
			// within the same second resolve to the same path.
			destPath = mContext.getCacheDir()
					.getAbsolutePath()
					+ File.separator
					+ "xhrdZip"
					+ new SimpleDateFormat("yyyyMMdd HHmmss").format(new Date())
					+ ".zip";
			successFunc = params[1];
			failFunc = params[2];
		}
		boolean isExit = ZipUtils.isExits(fileName);
		if (!isExit) {
			jsCallback(failFunc, "file is not exits");
		} else {
			// The destination, not the source, is what goes through ZipUtils.isZip; a rejected
			// destination fails before any thread starts.
			boolean isZipFile = ZipUtils.isZip(destPath);
			if (!isZipFile) {
				jsCallback(failFunc, "file is not zip file");
			} else {
				// Final copies are needed because the anonymous thread captures them, and the
				// originals are reassigned above.
				final String finalFileName = fileName;
				final String finalDestPath = destPath;
				final String finalSuccessFunc = successFunc;
				final String finalFailFunc = failFunc;
				// The archive is written off the calling thread, so compress returns before the
				// work ends and the outcome arrives only through a callback.
				new Thread("zipFile--Thread") {
					public void run() {
						try {
							ZipUtils.zipFiles(finalFileName, finalDestPath);
							jsCallback(finalSuccessFunc,
									I18n.getInstance().getString(
											"zip_success"));
						} catch (IOException e) {
							e.printStackTrace();
							jsCallback(finalFailFunc, "zip failed");
						}
					};
				}.start();
			}
		}

	}

	@JavascriptFunction
	public void decompress(RDCloudView rdView, String[] params)
			throws ZipException, IOException {
		String zipFile = "";
		String targetPath = "";
		String successFunc = "";
		String failFunc = "";
		if (params.length == 4) {
			zipFile = ResManagerFactory.getResManager().getPath(rdView,
					params[0]);
			targetPath = ResManagerFactory.getResManager().getPath(rdView,
					params[1]);
			successFunc = params[2];
			failFunc = params[3];
		} else if (params.length == 3) {
			zipFile = ResManagerFactory.getResManager().getPath(rdView,
					params[0]);
			// Without an explicit target, every archive is extracted into the same fixed folder in
			// the cache directory.
			targetPath = mContext.getCacheDir().getAbsolutePath()
					+ File.separator + "xhrdZip";
			successFunc = params[1];
			failFunc = params[2];
		}
		boolean isExist = ZipUtils.isExits(zipFile);
		if (!isExist) {
			jsCallback(failFunc, "zip file is not exist");
		} else {
			final String finalTargetPath = targetPath;
			final String finalZipFile = zipFile;
			final String finalSuccessFunc = successFunc;
			final String finalFailFunc = failFunc;
			new Thread("upZipFile--Thread") {
				public void run() {
					try {
						// ZipException and IOException below end in the same "unzip failed"
						// message, so script cannot tell them apart.
						ZipUtils.upZipFile(finalZipFile, finalTargetPath);
						jsCallback(finalSuccessFunc, I18n
								.getInstance().getString(
									"upzip_success"));
					} catch (ZipException e) {
						e.printStackTrace();
						jsCallback(finalFailFunc, "unzip failed");
					} catch (IOException e) {
						e.printStackTrace();
						jsCallback(finalFailFunc, "unzip failed");
					}
				}
			}.start();
		}

	}

	@Override
	public void addMethodProp(PluginData data) {
		data.addMethod("compress", null, false, false,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE },
				new String[] { RDResourceManager.getInstance().getString(
						"request_zip_permission_msg") });
		data.addMethod("decompress", null, false, false);
	}

	@Override
	public PluginData.Scope getScope() {
		return PluginData.Scope.app;
	}
}
