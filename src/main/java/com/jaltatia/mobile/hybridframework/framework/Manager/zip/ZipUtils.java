/*
 * Static helpers that pack a file or a folder tree into a zip and unpack a zip into a folder. Both
 * directions stream data through copy with an 8 KB buffer. zipFiles walks the tree recursively
 * through zipFile, prefixing each entry with the path of its parent folders. upZipFile rebuilds
 * each entry under the destination folder. Streams are closed in finally blocks, and an
 * IOException still reaches the caller.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * zip文件的压缩与解压
 */
public class ZipUtils {
	private static final int BUFF_SIZE = 8192;

	/**
	 * 文件或文件夹是否存在
	 */
	public static boolean isExits(String path) {
		// A null or empty path returns false without touching the file system.
		return path != null && path.length() > 0 && new File(path).exists();
	}

	/**
	 * 按文件名判断是否为zip文件（目标文件可能尚未创建）
	 */
	public static boolean isZip(String path) {
		// Checks only the name, ignoring case, so "A.ZIP" passes; the file is never opened.
		return path != null && path.toLowerCase().endsWith(".zip");
	}

	/**
	 * 将文件或文件夹压缩为zip文件，文件夹以其名称作为zip内的根目录
	 *
	 * @param src 要压缩的文件或文件夹
	 * @param destZip 生成的zip文件
	 */
	public static void zipFiles(String src, String destZip) throws IOException {
		File srcFile = new File(src);
		File zipFile = new File(destZip);
		File parent = zipFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile), BUFF_SIZE));
		try {
			// With an empty prefix, the source's own name becomes the top entry. Zipping a folder
			// named www yields "www/", "www/index.html" and so on.
			zipFile(srcFile, "", out);
		} finally {
			out.close();
		}
	}

	private static void zipFile(File file, String rootPath, ZipOutputStream out)
			throws IOException {
		String entryName = rootPath + file.getName();
		if (file.isDirectory()) {
			// The trailing "/" is what ZipEntry.isDirectory checks when unpacking, and it keeps
			// empty folders in the archive.
			out.putNextEntry(new ZipEntry(entryName + "/"));
			out.closeEntry();
			// listFiles returns null when the folder cannot be listed; then only the folder's own
			// entry is written.
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					zipFile(child, entryName + "/", out);
				}
			}
		} else {
			out.putNextEntry(new ZipEntry(entryName));
			InputStream in = new BufferedInputStream(new FileInputStream(file), BUFF_SIZE);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.closeEntry();
		}
	}

	/**
	 * 解压zip文件到目标文件夹
	 *
	 * @param zipFile 要解压的zip文件
	 * @param destDir 解压目标文件夹
	 */
	public static void upZipFile(String zipFile, String destDir)
			throws ZipException, IOException {
		File dest = new File(destDir);
		if (!dest.exists()) {
			dest.mkdirs();
		}
		ZipFile zf = new ZipFile(zipFile);
		try {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(dest, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// A file entry can come before its folder's entry, or the folder may have no entry
				// at all, so the parent folders are created here.
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream in = zf.getInputStream(entry);
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target), BUFF_SIZE);
				try {
					copy(in, out);
				} finally {
					in.close();
					out.close();
				}
			}
		} finally {
			zf.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFF_SIZE];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
