/*
 * Shows the picture named by the path extra in a ClipImageLayout, lets the user rotate it, and
 * returns the clipped image's file path as the activity result. onCreate reads the path, isFace
 * and title extras before calling init. init uses path to load the bitmap and isFace to decide
 * whether to correct its EXIF rotation. The clip button clips and saves on a worker thread, then
 * goes back to the UI thread to dismiss the progress dialog, set the result and finish.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;

import java.io.File;

public class CroperFaceActivity extends Activity {

	private ClipImageLayout mClipImageLayout;
	/**
	 * Running rotation in degrees, kept in 0..359 by taking it modulo 360 after each turn; for
	 * example, 270 plus 90 gives 360, which is stored as 0.
	 */
	private int mDegreesRotated = 0;
	private String path;
	private ProgressDialog loadingDialog;
	private Handler handler;
	private boolean isFace = false;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 定义一个请求的window 特征 没有标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(RDResourceManager.getInstance().getLayoutId("activity_clipimage1"));

		// When an extra is absent, path and title stay null and isFace stays false; init then
		// rejects a null path.
		Intent intent = getIntent();
		if (intent != null) {
			path = getIntent().getStringExtra("path");
			isFace = getIntent().getBooleanExtra("isFace", false);
			title = getIntent().getStringExtra("title");	
		}
		
		TextView tv_title = (TextView) findViewById(RDResourceManager.getInstance().getId("tv_title"));
		tv_title.setText(title);
		
		init();
	}

	private void init() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle(RDResourceManager.getInstance().getString("image_tailor_loading"));
		
		// If the path is empty or the file is missing, or below if decoding fails, init returns
		// after the toast, so the clip, rotate and cancel buttons get no listeners.
		if (TextUtils.isEmpty(path) || !(new File(path).exists())) {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		
		mClipImageLayout = (ClipImageLayout) findViewById(RDResourceManager.getInstance().getId("id_clipImageLayout"));
		// Decodes a down-sampled copy toward a 600 by 600 bound, as worked out in
		// ImageTools.convertToBitmap, rather than the full-size image.
		Bitmap bitmap = ImageTools.convertToBitmap(path, 600, 600);
		if (null == bitmap) {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		mClipImageLayout.setBitmap(bitmap);
		// Only face mode reads the EXIF orientation; a photo tagged 90, 180 or 270 degrees is
		// turned by that amount before it is shown.
		if (isFace) {
			int degree = ImageTools.readPictureDegree(path);
			if (degree != 0) {
				rotateBitmap(degree);
			}
		}
		final TextView clip = (TextView) findViewById(RDResourceManager.getInstance().getId("id_action_clip"));
		clip.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDialog.show();
				new Thread(new Runnable() {

					@Override
					public void run() {
						// Clipping and saving run off the UI thread; dismissing the dialog,
						// setting the result and finishing therefore go back through
						// runOnUiThread.
						Bitmap bitmap = mClipImageLayout.clip();
						// The file is named by the current time in milliseconds, and saveImage
						// creates the ImageTailorPhoto folder if it is missing.
						final String cachePath = Environment.getExternalStorageDirectory()
								.getAbsolutePath() + "/ImageTailorPhoto/"
								+ System.currentTimeMillis() + ".png";
						ImageTools.saveImage(bitmap, cachePath);  
						CroperFaceActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								loadingDialog.dismiss();
								Intent intent = new Intent();
								intent.putExtra("path", cachePath);
								// Activity.RESULT_OK, the value ImageTailor checks for.
								setResult(Activity.RESULT_OK, intent); 
								finish(); 								
							}
						});
					}  
				}).start();
			}
		});

		final TextView rotate = (TextView) findViewById(RDResourceManager.getInstance().getId("id_action_rotation"));
		rotate.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each tap builds a new bitmap turned a further 90 degrees from the current one
				// and adds 90 to the running total.
				Matrix matrix = new Matrix();
				matrix.postRotate(90);

				Bitmap bitmap = mClipImageLayout.getBitmap();
				if (bitmap != null) {
					bitmap = Bitmap.createBitmap(bitmap, 0, 0,
							bitmap.getWidth(), bitmap.getHeight(), matrix,
							true);
					mClipImageLayout.setBitmap(bitmap);
					mDegreesRotated += 90;
					mDegreesRotated = mDegreesRotated % 360;
				}

			}
		});

		final TextView cancel = (TextView) findViewById(RDResourceManager.getInstance().getId("face_cancel"));
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Turns the shown bitmap by the given degrees in one step; the old bitmap is recycled only
	 * after the rotated copy has been built from its pixels and set.
	 */
	private void rotateBitmap(int degree) {

		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		
		Bitmap bitmap = mClipImageLayout.getBitmap();
		if (bitmap != null) {
			Bitmap oldBitmap = bitmap;
			bitmap = Bitmap.createBitmap(bitmap, 0, 0,	bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			mClipImageLayout.setBitmap(bitmap);
			mDegreesRotated += degree;
			mDegreesRotated = mDegreesRotated % 360;
			oldBitmap.recycle();
		}
	}

}
