/*
 * Shows an image inside a circular CuterBitmap crop view and saves the crop as a timestamped PNG,
 * returning the new file's path. onCreate reads path, isFace and title from the Intent, then calls
 * initView to check that the file exists. Only when it exists are content and the button listeners
 * set, and initData then builds the crop view inside content. A save click shows the loading
 * dialog, crops and writes on a worker thread, and finishes with RESULT_OK back on the UI thread.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.cuter.CuterBitmap;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;

import java.io.File;

/**
 * 截取头像Activity
 * 
 */
public class ClipFaceActivity extends Activity implements View.OnClickListener {
	private CuterBitmap cview;
	private RelativeLayout content;
	private ProgressDialog loadingDialog;
    private String title;
	private String path;

	private boolean isFace = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(RDResourceManager.getInstance().getLayoutId(
				"activity_clip"));
		Intent intent=getIntent();
		if (intent!=null) {
			path=getIntent().getStringExtra("path");
			isFace = getIntent().getBooleanExtra("isFace", false);
			title=intent.getStringExtra("title");
		}
		TextView tv_title=(TextView) findViewById(RDResourceManager
				.getInstance().getId("tv_title"));
		tv_title.setText(title);
		initView();
		// Without its image file, initView leaves content unset and only the toast shows.
		if (content != null) {
			initData();
		}
	}

	private void initView() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setTitle(RDResourceManager.getInstance().getString(
				"image_tailor_loading"));
		// An empty path or a missing file leaves content null and no button listeners set, so the
		// buttons do nothing and only the title and the toast appear.
		if (TextUtils.isEmpty(path) || !new File(path).exists()) {
			Toast.makeText(this, "图片加载失败", Toast.LENGTH_SHORT).show();

		} else {
			content = (RelativeLayout) findViewById(RDResourceManager
					.getInstance().getId("content"));

			TextView save = (TextView) findViewById(RDResourceManager
					.getInstance().getId("save"));
			save.setOnClickListener(this);

			TextView cancel = (TextView) findViewById(RDResourceManager
					.getInstance().getId("cancel"));
			cancel.setOnClickListener(this);

			TextView rotate = (TextView) findViewById(RDResourceManager
					.getInstance().getId("rotate"));
			rotate.setOnClickListener(this);
		}
	}

	private void initData() {
		cview = new CuterBitmap(this);
		cview.setSource("file://" + path);
		cview.setBgColor(Color.BLACK);
		cview.setBorderColor(Color.GRAY);
		// Unlike ClipActivity, configures a radius, a movable picture and no zoom instead of a
		// border frame size.
		cview.setRadius(200);
		cview.setMovePic(true);
		cview.setZoom(false);
		content.addView(cview);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == RDResourceManager.getInstance().getId("save")) {
			// The dialog is shown on the UI thread and dismissed only in the runnable posted back
			// below, just before finish.
			loadingDialog.show();
			new Thread(new Runnable() {

				@Override
				public void run() {
					// getBitmap is called on this worker thread, whereas ClipActivity reads the
					// bitmap on the UI thread.
					final Bitmap bitmap = cview.getBitmap();
					// Each save gets a new millisecond-stamped name under ImageTailorPhoto, unless
					// two saves land in the same millisecond.
					final String PHOTO_PATH = Environment
							.getExternalStorageDirectory().getAbsolutePath()
							+ "/ImageTailorPhoto/"
							+ System.currentTimeMillis() + ".png";
					ImageTools.saveImage(bitmap, PHOTO_PATH);
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loadingDialog.dismiss();
							Intent intent = new Intent();
							// saveImage leaves no file when it cannot write one; an empty path says so.
							intent.putExtra("path", new File(PHOTO_PATH).exists() ? PHOTO_PATH : "");
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					});
				}
			}).start();
		} else if (v.getId() == RDResourceManager.getInstance().getId("cancel")) {
			finish();
		} else if (v.getId() == RDResourceManager.getInstance().getId("rotate")) {
			cview.conver();
		}  
	}
}
