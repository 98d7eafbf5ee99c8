package com.jaltatia.mobile.hybridframework.util;

import java.io.File;

public class FileUtil {

	/**
	 * Deletes everything inside the folder and keeps the folder itself. A missing path or a plain
	 * file is left alone.
	 */
	public static void delAllFile(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				delAllFile(f.getAbsolutePath());
			}
			f.delete();
		}
	}

	/**
	 * Deletes the folder together with everything inside it.
	 */
	public static void delFolder(String path) {
		delAllFile(path);
		new File(path).delete();
	}
}
