/*
 * Static helpers for the image plugin: writing a bitmap to a file, checking that external storage
 * is mounted, decoding a file down-sampled toward a target size, and reading the rotation stored
 * in a JPEG's EXIF orientation tag. The two save methods differ only in JPEG quality, 90 against
 * 88. Both create the parent folder first and delete the file if writing throws.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * 图片工具类
 * 
 */
public final class ImageTools {

	// 写图片文件到SD卡
	public static void saveImage(Bitmap bitmap, String fileName) {
		File file;
		// The parent folder is everything before the last slash, so fileName must contain one; for
		// example, /sdcard/ImageTailorPhoto/1.png gives /sdcard/ImageTailorPhoto.
		String parent = fileName.substring(0, fileName.lastIndexOf("/"));
		File parentDir = new File(parent);
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		file = new File(fileName);
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			// With a null bitmap, the stream has still created an empty file.
			if (null != bitmap) {
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut)) {
					fOut.flush();
				}
			}
		} catch (Exception e) {
			file.delete();
			e.printStackTrace();
		} finally {
			if (fOut != null) {
				try {
					fOut.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static void savePhotoToSDCard(Bitmap photoBitmap, String path) {
		File file;
		String parent = path.substring(0, path.lastIndexOf("/"));
		File parentDir = new File(parent);
		if (!parentDir.exists()) {
			parentDir.mkdirs();
		}
		file = new File(path);
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			if (photoBitmap != null) {
				if (photoBitmap.compress(Bitmap.CompressFormat.JPEG, 88,
						fileOutputStream)) {
					fileOutputStream.flush();
				}
			}
		} catch (Exception e) {
			file.delete();
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static boolean checkSDCardAvailable() {
		return android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	/**
	 * The first decode reads only the size, and the sample size is the integer part of the larger
	 * source-to-target ratio. For example, 1200x900 against 600x600 gives 2.0 and 1.5, so
	 * inSampleSize is 2 and the result is 600x450. 1000x700 gives 1.67, truncated to 1, so the
	 * full size is kept. Within bounds both ratios stay 0, which BitmapFactory treats as 1.
	 */
	public static final Bitmap convertToBitmap(String path, int w, int h) {
		Bitmap bitmap = null;
		try {
			// BitmapFactory.Options 就是一个我们解析 Bitmap
			// 的时候可以设置的一些参数集合
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// 只读取图片尺寸，不分配像素内存
			opts.inJustDecodeBounds = true;
			// 设置图片的存储格式，这里的ARGB_8888为安卓中最高质量的图片格式，每个像素4字节
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// decodeFile() 解析图片的文件
			BitmapFactory.decodeFile(path, opts);
			// 获取图片的长宽
			int width = opts.outWidth;
			int height = opts.outHeight;
			float beWidth = 0;
			float beHeight = 0;
			// 如果宽度或高度大于转化后的值则需要缩放
			if (width > w || height > h) {
				// 取出宽度和高度比其到目标的比例
				beWidth = (float) width / w;
				beHeight = (float) height / h;
			}
			// 接下来真正解码图片
			opts.inJustDecodeBounds = false;
			// 取出比例较大的哪一边，其到目前对应边需要缩放的比例，但如果对应较大的边不需要缩放，则按另一边缩放
			float be = 0;
			be = Math.max(beWidth, beHeight);

			// 采样率取比例的整数部分
			opts.inSampleSize = (int) be;
			// 重新获取对应图片
			WeakReference<Bitmap> weak = new WeakReference<Bitmap>(
					BitmapFactory.decodeFile(path, opts));
			// 创建一个图片
			bitmap = Bitmap.createBitmap(weak.get(), 0, 0, weak.get()
					.getWidth(), weak.get().getHeight(), null, true);
			if (null == bitmap) {
				return null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees; a missing tag, any other
	 * orientation such as a mirrored one, or a read error gives 0.
	 */
	public static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}
}
