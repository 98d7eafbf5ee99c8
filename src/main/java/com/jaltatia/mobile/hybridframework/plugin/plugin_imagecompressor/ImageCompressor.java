/*
 * Exposes two JavaScript-callable operations to the hybrid web view: reading an image's width,
 * height and MIME type, and re-encoding an image into a JPEG or PNG file. Both turn page-supplied
 * URIs into file paths through the ResManager from ResManagerFactory. Both report back through
 * jsCallback, passing the callback name from params and one of the status codes. getMetaData
 * answers on the calling thread. compress opens the output file first, then decodes, scales and
 * encodes on a new background thread, so its callback can arrive after the method has returned.
 * createScaledBitmap is the shared scaling step and recycles the source whenever it makes a new
 * bitmap.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagecompressor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.PluginBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageCompressor extends PluginBase {
	/**
	 * Status code handed to jsCallback right after the callback name; SUCCESS is 0 and each
	 * failure has its own nonzero value.
	 */
	private static final int SUCCESS = 0;
	private static final int FAILED = 3;
	private static final int FILE_UNAVAILABLE = 1;
	private static final int TYPE_UNSUPPORTED = 2;
	/**
	 * Values of the "type" field in compress's JSON options; any other value matches no switch
	 * case, and the thread ends without calling jsCallback.
	 */
	private static final int JPG = 0;
	private static final int PNG = 1;

	/**
	 * JSON text template for getMetaData's result; mime is substituted already quoted by
	 * JSONObject.quote, so a 640x480 JPEG yields {"width":640, "height":480, "mime":"image/jpeg"}.
	 */
	private static final String IMAGE_META_DATA = "{\"width\":%d, \"height\":%d, \"mime\":%s}";

	/**
	 * Expects params[0] as a resource URI and params[1] as the callback name; an empty URI or a
	 * resolved path that does not exist reports FILE_UNAVAILABLE.
	 */
	@JavascriptFunction
	public void getMetaData(final RDCloudView rdCloudView, final String[] params) {
		String uri = params[0];
		String callback = params[1];
		if (!TextUtils.isEmpty(uri)) {
			ResManager rm = ResManagerFactory.getResManager();
			File realFile = new File(rm.getPath(uri));
			if (!realFile.exists()) {
				jsCallback(rdCloudView, true, callback, FILE_UNAVAILABLE);
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// Bounds-only decode: BitmapFactory fills outWidth, outHeight and outMimeType
				// without allocating pixels, so large files are inspected without loading them.
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(realFile.getAbsolutePath(), opts);
				// The decode's return value is ignored; the result comes only from the fields
				// BitmapFactory set on opts.
				jsCallback(rdCloudView, true, callback, SUCCESS, String.format(IMAGE_META_DATA, opts.outWidth, opts.outHeight, JSONObject.quote(opts.outMimeType)));
			}
		} else {
			jsCallback(rdCloudView, true, callback, FILE_UNAVAILABLE);
		}
	}

	/**
	 * params holds the source URI, the destination URI, a JSON options string and the callback
	 * name, in that order; options need an integer type, size is a byte limit used only for JPG,
	 * and width and height scale the image only when both are given.
	 */
	@JavascriptFunction
	public void compress(final RDCloudView rdCloudView, final String[] params) {
		String uri = params[0];
		String savedPath = params[1];
		final String comressOption = params[2];
		final String callback = params[3];

		if (!TextUtils.isEmpty(uri)) {
			final File realFile = new File(ResManagerFactory.getResManager().getPath(uri));
			if (!realFile.exists()) {
				jsCallback(rdCloudView, true, callback, FILE_UNAVAILABLE);
			} else {
				FileOutputStream outFile = null;
				try {
					// The destination is opened on the calling thread so a bad output path is
					// reported as FAILED before any decoding starts; opening it creates or
					// truncates the file.
					outFile = new FileOutputStream(ResManagerFactory.getResManager().getPath(savedPath));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					jsCallback(rdCloudView, true, callback, FAILED);
					return;
				}
				// Copied into a final local so the anonymous thread can capture it.
				final FileOutputStream finalOutFile = outFile;
				new Thread("imageCompressor_compress") {
					@Override
					public void run() {
						try {
							JSONObject compressOpts = new JSONObject(comressOption);
							int type = compressOpts.getInt("type");
							int size = compressOpts.optInt("size", -1);
							int width = compressOpts.optInt("width", -1);
							int height = compressOpts.optInt("height", -1);
							switch (type) {
								case JPG: {
									BitmapFactory.Options opt = new BitmapFactory.Options();
									Bitmap bitmap = BitmapFactory.decodeFile(realFile.getAbsolutePath());
									// Scaling needs both dimensions; Bitmap.createScaledBitmap
									// stretches to exactly width by height and does not keep the
									// aspect ratio.
									if (bitmap != null && width > -1 && height > -1)
										bitmap = createScaledBitmap(bitmap, width, height);
									// A null bitmap here means BitmapFactory could not decode the
									// source, which is reported as TYPE_UNSUPPORTED.
									if (bitmap == null) {
										jsCallback(rdCloudView, true, callback, TYPE_UNSUPPORTED);
										break;
									}
									int quality = 100;
									ByteArrayOutputStream baos = new ByteArrayOutputStream();
									bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
									// Quality steps down from 100 by 10 until the encoded bytes
									// fit within size or quality reaches 0; e.g. size 50000 with
									// 120000 bytes at 100 and 48000 at 90 stops at 90, and if even
									// quality 0 is too large those bytes are written anyway.
									if (size > -1) {
										while (baos.size() > size && quality > 0) {	// 压缩后图片仍大于目标大小时继续压缩
											baos.reset();	// 重置baos即清空
											quality -= 10;	// 每次都减少10
											bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);	// 这里压缩quality，并把压缩后的数据存放到baos中
										}
									}
									// Only the encoded bytes in baos are needed from here, so the
									// pixels are released before the write.
									bitmap.recycle();
									finalOutFile.write(baos.toByteArray());
									baos.close();
									jsCallback(rdCloudView, true, callback, SUCCESS);
									break;
								}
								case PNG: {
									Bitmap bitmap = BitmapFactory.decodeFile(realFile.getAbsolutePath());
									if (bitmap == null) {
										jsCallback(rdCloudView, true, callback, TYPE_UNSUPPORTED);
									} else {
										// Without a width and height the image keeps its size.
										Bitmap newBmp = width > -1 && height > -1 ? createScaledBitmap(bitmap, width, height) : bitmap;
										ByteArrayOutputStream baos = new ByteArrayOutputStream();
										// PNG is lossless, so the quality argument has no effect,
										// and size is not consulted for this type.
										newBmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
										// newBmp is either the decoded bitmap or its scaled copy;
										// in both cases it is the only live bitmap, since
										// createScaledBitmap recycled the source when it made a
										// copy.
										newBmp.recycle();
										finalOutFile.write(baos.toByteArray());
										baos.close();
										jsCallback(rdCloudView, true, callback, SUCCESS);
									}
									break;
								}
							}
						} catch (JSONException e) {
							Log.e(ImageCompressor.this.getClass().getSimpleName(), "unknown json.", e);
							jsCallback(rdCloudView, true, callback, FAILED);
						} catch (IOException e) {
							Log.e(ImageCompressor.this.getClass().getSimpleName(), "io failed.", e);
							jsCallback(rdCloudView, true, callback, FAILED);
						}
					}
				}.start();
			}
		} else {
			jsCallback(rdCloudView, true, callback, FILE_UNAVAILABLE);
		}
	}

	/**
	 * Supplies no view: this plugin offers only JavaScript functions.
	 */
	@Override
	protected View genUI(RDCloudView rdCloudView) {
		return null;
	}

	private static String getMimeType(File file) {
		String mimetype = "image/*";
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] temp = new byte[1];
			fis.read(temp);
			fis.close();
			// 根据文件首字节判断图片类型
			int marker = temp[0] & 0xFF;
			if (marker == 0xFF) {
				mimetype = "image/jpeg";
			} else if(marker == 0x89) {
				mimetype = "image/png";
			} else if(marker == 0x47) {
				mimetype = "image/gif";
			} else if(marker == 0x49 || marker == 0x4D) {
				mimetype = "image/tiff";
			} else {
				mimetype = "image/*";
			}
		} catch (IOException e) {

		}
		return mimetype;
	}

	/**
	 * Returns the largest power of two by which both halved source dimensions still exceed the
	 * request, as a BitmapFactory inSampleSize; e.g. 4000x3000 to 500x500: 2000 and 1500 exceed
	 * 500 so 2, 1000 and 750 exceed it so 4, then 375 does not, giving 4; sources no larger than
	 * the request give 1.
	 */
	private static int calculateInSampleSize(  BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// 源图片的高度和宽度
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			// 计算出实际宽高和目标宽高的比率
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * 创建缩放后的图片
	 *
	 * @param src
	 *          原图片资源
	 * @param dstWidth
	 *          缩放后图片宽度
	 * @param dstHeight
	 *          缩放后图片高度
	 */
	private static Bitmap createScaledBitmap(Bitmap src, int dstWidth, int dstHeight) {
		// Filtering is off, so pixels are sampled without smoothing; callers must use only the
		// returned bitmap afterwards, since src may have been recycled.
		Bitmap dst = Bitmap.createScaledBitmap(src, dstWidth, dstHeight, false);
		if (src != dst) { // 如果没有缩放，那么不回收
			src.recycle(); // 释放Bitmap的native像素数组
		}
		return dst; // 返回缩放后的图片
	}
}
