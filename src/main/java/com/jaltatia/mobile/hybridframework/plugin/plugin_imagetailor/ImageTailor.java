/*
 * Gives JavaScript an open call that takes a photo or picks one from the gallery, sends it to a
 * crop activity, and returns the cropped file path to the calling page. open stores each view's
 * callback names in map, sets the shared photoFilePath, currentTime, title and isFace, then shows
 * the camera or gallery choice. onActivityResult chains the steps: a camera or gallery result
 * starts the rectangular or circular crop, chosen by isFace. A crop result calls the success
 * callback of every view waiting in map. Because these fields are shared, a second open before the
 * first completes replaces the title, mode and photo name for both.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.PluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

public class ImageTailor extends PluginBase {

	private Map<RDCloudView, String[]> map = new HashMap<RDCloudView, String[]>();
	/**
	 * open sets this to the fourth parameter or to "false"; onActivityResult compares it only with
	 * "true" and "false", so any other string starts no crop.
	 */
	String isFace = null;
	private String sucFunc;
	private String err;
	private String title;
	private String photoFilePath;
	private Uri mCropImageUri;
	private final static int RESULT_CANCELED = 3;
	private String currentTime;
	/**
	 * Request codes that onActivityResult switches on to tell apart the camera, the gallery and
	 * the two crop activities.
	 */
	private static final int REQUEST_CODE_TAKE_PICTURE = 4;
	private static final int REQUEST_CODE_CROPER_PATH = 5;
	private static final int REQUEST_CODE_CROPER_FACE_PATH = 6;
	private static final int IMAGE_REQUEST_CODE = 7;
	private App mApp = App.getInstance();

	@Override
	protected void addMethodProp(PluginData p) {
		// 注册函数名
		p.addMethod("open");
	}

	@JavascriptFunction
	public void open(RDCloudView view, String[] params) {
		// This timestamp names the camera's output file; takePhoto and the camera branch of
		// onActivityResult both build photoFilePath + currentTime + ".jpg", so it must not change
		// between them.
		currentTime = System.currentTimeMillis()+"";;		
		// With four parameters the fourth picks face mode; with three, face mode is off; any other
		// count keeps the values from the previous call.
		if (params.length == 4) {
			sucFunc = params[0];
			err = params[1];
			title = params[2];
			this.isFace = params[3];
		}
		if (params.length == 3) {
			sucFunc = params[0];
			err = params[1];
			title = params[2];
			this.isFace = "false";
		}
		// Entries are keyed by view, so a repeat call from the same view overwrites its callbacks
		// rather than adding a second entry.
		map.put(view, new String[] { sucFunc, err });
		
		// With external storage mounted, the folder is ImageTailorPhoto under its root whichever
		// branch runs; otherwise it is under the data directory.
		if (isHasSdcard()) {
			String path0 = Environment.getExternalStorageDirectory().getAbsolutePath();
			File file = new File(path0);
			if (!file.exists()) {
				this.photoFilePath = Environment.getExternalStorageDirectory()
						.getPath() + "/ImageTailorPhoto/";
			} else {
				this.photoFilePath = Environment.getExternalStorageDirectory()
						.getPath() + "/ImageTailorPhoto/";
			}
		} else {
			this.photoFilePath = Environment.getDataDirectory()
					.getAbsolutePath() + "/ImageTailorPhoto/";
		}
		showOptionsDialog();
	}

	/**
	 * 选择提示对话框
	 */
	private void showOptionsDialog() {
		String camera = RDResourceManager.getInstance().getString("camera");
		String photo = RDResourceManager.getInstance().getString("photo");
		String items[] = new String[] { camera, photo };

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is the camera and item 1 the gallery, matching the order of items.
				switch (which) {
				case 0:
					takePhoto();
					break;
				case 1:
					// The gallery returns under IMAGE_REQUEST_CODE, and onActivityResult turns its
					// URI into a file path.
					Intent openAlbumIntent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					openAlbumIntent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							"image/*");
					startActivityForResult(openAlbumIntent, IMAGE_REQUEST_CODE);

				default:
					break;
				}
			}
		};
		new AlertDialog.Builder(mApp).setItems(items, listener).show();
	}

	/**
	 * 拍照获取图片
	 */
	private void takePhoto() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// 判断存储卡是否可以用，可用进行存储
		if (isHasSdcard()) {

			File fpath = new File(photoFilePath);
			if (!fpath.exists()) {
				fpath.mkdirs();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(photoFilePath, currentTime + ".jpg")));
		}
		startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);
	}

	public static boolean isHasSdcard() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected View genUI(RDCloudView view) {
		return null;
	}

	@Override
	public String getDefaultDomain() {
		return "imageTailor";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			return;
		}

		switch (requestCode) {
		case REQUEST_CODE_TAKE_PICTURE:
			// A successful shot is read from the same file name that takePhoto passed as
			// EXTRA_OUTPUT and is handed to the crop activity chosen by isFace.
			if (resultCode == Activity.RESULT_OK) {
				if (isFace.equals("false")) {
					Intent intentCropper = new Intent(mApp,
							CropImageActivity.class);
					intentCropper
							.putExtra("path", photoFilePath + currentTime + ".jpg");
					intentCropper.putExtra("title", title);
					startActivityForResult(intentCropper,
							REQUEST_CODE_CROPER_PATH);
				} else if (isFace.equals("true")) {
					Intent intentCropper = new Intent(App.getInstance(),
							CropCircularImageActivity.class);
					intentCropper
							.putExtra("path", photoFilePath + currentTime + ".jpg");
					intentCropper.putExtra("isFace", true);
					intentCropper.putExtra("title", title);
					startActivityForResult(intentCropper,
							REQUEST_CODE_CROPER_FACE_PATH);
				}
			}
			break;
		case REQUEST_CODE_CROPER_PATH:
			if (resultCode == Activity.RESULT_OK) {
				// Every waiting view gets its success callback with the path from the crop result;
				// the map is cleared after any result that reaches this case, so each stored entry
				// is answered at most once.
				for (Entry<RDCloudView, String[]> entry : map.entrySet()) {
					String path = data.getStringExtra("path");
					if (path.length() == 0) {
						jsCallback(err, "croper fail");
						continue;
					}
					jsCallback(entry.getKey(), false, entry.getValue()[0], path);
				}
			}
			if (map != null) {
				map.clear();
			}
			break;
		case REQUEST_CODE_CROPER_FACE_PATH:
			if (resultCode == Activity.RESULT_OK) {
				// Handles results from the circular crop the same way as the rectangular case
				// above.
				for (Entry<RDCloudView, String[]> entry : map.entrySet()) {
					String pathface = data.getStringExtra("path");
					if (pathface.length() == 0) {
						jsCallback(err, "croper fail");
						continue;
					}
					jsCallback(entry.getKey(), false, entry.getValue()[0],
							pathface);
				}
			}
			if (map != null) {
				map.clear();
			}
			break;
		case IMAGE_REQUEST_CODE:		
			if (data != null) {
				final Uri uri = data.getData();
				if (uri != null) {
					String scheme = uri.getScheme();
					String photoPath = "";
					// A file URI already holds the path; a content URI is resolved by querying the
					// MediaStore DATA column and reading its first row.
					if (ContentResolver.SCHEME_FILE.equals(scheme)) {
						photoPath = uri.getPath();
					} else {
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor cursor = RDCloudApplication
								.getApp().getContentResolver().query(uri, proj,
										null, null, null);
						int column_index = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						cursor.moveToFirst();
						photoPath = cursor.getString(column_index);
					}
					if (isFace.equals("false")) {
						Intent intentCropper = new Intent(mApp,
								CropImageActivity.class);
						intentCropper.putExtra("path", photoPath);
						// Only the gallery route to the rectangular crop adds the local extra, set
						// to the same value as IMAGE_REQUEST_CODE.
						intentCropper.putExtra("local", 7);
						intentCropper.putExtra("title", title);
						startActivityForResult(intentCropper,
								REQUEST_CODE_CROPER_PATH);
					} else if (isFace.equals("true")) {
						Intent intentCropper = new Intent(App.getInstance(),
								CropCircularImageActivity.class);
						intentCropper.putExtra("path", photoPath);
						intentCropper.putExtra("title", title);
						startActivityForResult(intentCropper,
								REQUEST_CODE_CROPER_FACE_PATH);
					}

				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDeregistered(RDCloudView view) {
		super.onDeregistered(view);
		if (map != null) {
			map.clear();
		}
	}

}
