/*
 * Lets the user crop a rectangle from an image file with a CuterBitmap view and saves the crop as
 * a PNG, returning its path to the caller. onCreate reads path, local and title from the launching
 * Intent, sizes the crop frame from the screen, and wires the save, cancel and rotate buttons to
 * onClick. Save runs cropperAndSavePic: it takes the cropped bitmap on the UI thread, writes it
 * with saveMyBitmap on a background thread, then finishes with RESULT_OK back on the UI thread.
 * The path field is shared between these steps, and when local is 0 it is replaced by a new file
 * name before saving.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.cuter.CuterBitmap;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 获取Intent中的图片
 * 
 */
public class ClipActivity extends Activity implements View.OnClickListener {
	private CuterBitmap cview;
	private RelativeLayout content;
	private ProgressDialog loadingDialog;

	/**
	 * Destination mode from the Intent, default 4; only 0 is tested, and it sends the output to a
	 * new timestamped file instead of the source path.
	 */
	private int local;
	/**
	 * Source image path from the Intent; unless local is 0 the crop is written back over this same
	 * file.
	 */
	private String path;
	private String title;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(RDResourceManager.getInstance().getLayoutId(
				"activity_clip"));
		Intent intent = getIntent();
		path = intent.getStringExtra("path");
		local = intent.getIntExtra("local", 4);
		title=intent.getStringExtra("title");
		content = (RelativeLayout) findViewById(RDResourceManager
				.getInstance().getId("content"));
		TextView tv_title=(TextView) findViewById(RDResourceManager
				.getInstance().getId("tv_title"));
		tv_title.setText(title);
		cview = new CuterBitmap(this);
		cview.setSource("file://" + path);
		cview.setBgColor(Color.BLACK);
		cview.setBorderColor(Color.GRAY);
		cview.setBorderSize(3);
		// 取屏幕尺寸
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		int width = wm.getDefaultDisplay().getWidth();
		int height = wm.getDefaultDisplay().getHeight();
		// The crop frame is 80% of the screen width by 30% of its height, e.g. a 1080x1920 screen
		// gives 864x576.
		cview.setBorderWH((int) (width * 0.8), (int) (height * 0.3));
		cview.setRoundColor(Color.BLACK);
		cview.setRoundSize(20);
		content.addView(cview);
		ImageTools.readPictureDegree(path);
		// Called once here and again on each rotate click.
		cview.conver();
		findViewById(RDResourceManager.getInstance().getId("save")).setOnClickListener(this);
		findViewById(RDResourceManager.getInstance().getId("cancel")).setOnClickListener(this);
		findViewById(RDResourceManager.getInstance().getId("rotate")).setOnClickListener(this);

	}


	@Override
	public void onClick(View v) {
		if (v.getId() == RDResourceManager.getInstance().getId("save")) {
			try {
				cropperAndSavePic();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v.getId() == RDResourceManager.getInstance().getId("rotate")) {
			cview.conver();
		} else if (v.getId() == RDResourceManager.getInstance().getId("cancel")) {
			finish();
		}
	}

	private void cropperAndSavePic() {
		// The bitmap is read here on the UI thread, before the worker starts, so the worker only
		// encodes and writes it.
		final Bitmap bitmap;
		if (cview != null) {
			bitmap = cview.getBitmap();
		} else {
			bitmap = null;
		}
		if (local == 0) {
			String dir = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/ImageTailorPhoto/";
			// mkdir creates a single directory level under external storage; if it fails, opening
			// the file fails later and saveMyBitmap returns false.
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdir();
			}

			path = Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/ImageTailorPhoto/" + System.currentTimeMillis() + ".png";
		}
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle(RDResourceManager.getInstance().getString(
				"image_tailor_loading"));
		loadingDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				final boolean saved = saveMyBitmap(bitmap, path);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						loadingDialog.dismiss();
						Intent data = new Intent();
						// An empty path tells the caller that no clip was saved.
						data.putExtra("path", saved ? path : "");
						setResult(Activity.RESULT_OK, data);
						finish();
					}
				});
			}
		}).start();
	}

	/**
	 * Returns true only if the file opened and PNG encoding reported success; flush and close
	 * failures are printed but leave the result unchanged, and createNewFile's outcome is ignored
	 * because FileOutputStream creates or truncates the file itself.
	 */
	private boolean saveMyBitmap(Bitmap bitmap, String path) {
		File f = new File(path);
		try {
			f.createNewFile();
		} catch (IOException e) {
		}
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}

		boolean saved = bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return saved;
	}
}
