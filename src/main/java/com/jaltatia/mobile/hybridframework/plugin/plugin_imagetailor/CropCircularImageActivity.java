/*
 * Crops an image file to an oval with CropImageView and saves the result under a timestamped .jpg
 * name in ImageTailorPhoto on external storage. onCreate reads path and title from the Intent,
 * configures a fixed 1:1 oval crop and starts loading the image asynchronously. The clip button
 * asks the view for the cropped bitmap, and the view delivers it to onGetCroppedImageComplete.
 * That callback writes the bitmap through ImageTools.saveImage on a worker thread and finishes
 * with RESULT_OK on the UI thread. Cancel finishes without setting a result, which Android reports
 * as RESULT_CANCELED, and rotate turns the image by 90 degrees.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor.library.CropImageView;

import java.io.File;

public class CropCircularImageActivity extends Activity implements CropImageView.OnSetImageUriCompleteListener, CropImageView.OnGetCroppedImageCompleteListener,
                                            View.OnClickListener {

	private CropImageView mCropImageView;
	private ProgressDialog loadingDialog;
	private String path;
    private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(RDResourceManager.getInstance().getLayoutId("activity_crop_circular"));
        Intent intent=getIntent();
        if (intent!=null) {
             path=getIntent().getStringExtra("path");
             title=intent.getStringExtra("title");
        }
        TextView tv_title=(TextView) findViewById(RDResourceManager
                .getInstance().getId("tv_title"));
        tv_title.setText(title);
		mCropImageView = (CropImageView) findViewById(RDResourceManager
				.getInstance().getId("id_cropImageView"));
		mCropImageView.setOnSetImageUriCompleteListener(this);
		mCropImageView.setOnGetCroppedImageCompleteListener(this);
		mCropImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mCropImageView.setCropShape(CropImageView.CropShape.OVAL);
		mCropImageView.setGuidelines(CropImageView.Guidelines.ON_TOUCH);
		// 5 by 5 is a 1:1 ratio, and with the ratio fixed the oval stays a circle.
		mCropImageView.setAspectRatio(5, 5) ;
		mCropImageView.setFixedAspectRatio(true);
		mCropImageView.setShowCropOverlay(true);
		mCropImageView.setShowProgressBar(true);
		// The path extra is required: new File(null) throws a NullPointerException.
		mCropImageView.setImageUriAsync(Uri.fromFile(new File(path)));
		loadingDialog = new ProgressDialog(CropCircularImageActivity.this);
		loadingDialog.setTitle(RDResourceManager
				.getInstance().getString("image_tailor_loading"));
		TextView save = (TextView) findViewById(RDResourceManager
				.getInstance().getId("id_action_clip"));
		save.setOnClickListener(this);

		TextView cancel = (TextView) findViewById(RDResourceManager
				.getInstance().getId("face_cancel"));
		cancel.setOnClickListener(this);
		TextView rotate = (TextView) findViewById(RDResourceManager
				.getInstance().getId("id_action_rotation"));
		rotate.setOnClickListener(this);
	}

	/**
	 * Load results, including any error, are not acted on here.
	 */
	@Override
	public void onSetImageUriComplete(CropImageView view, Uri uri, Exception error) {
	}

	@Override
	public void onGetCroppedImageComplete(CropImageView view, final Bitmap bitmap, Exception error) {
		loadingDialog.show();
		new Thread(new Runnable() {
            @Override
            public void run() {
				// Only the name ends in .jpg; the encoding actually used is decided inside
				// ImageTools.saveImage.
				final String PHOTO_PATH = Environment
						.getExternalStorageDirectory().getAbsolutePath()
						+ "/ImageTailorPhoto/"
						+ System.currentTimeMillis() + ".jpg";
                ImageTools.saveImage(bitmap, PHOTO_PATH);
                CropCircularImageActivity.this.runOnUiThread(new Runnable() {
                    @Override
					public void run() {
						loadingDialog.dismiss();
						Intent intent = new Intent();
						intent.putExtra("path", PHOTO_PATH);
						setResult(Activity.RESULT_OK, intent);
						finish();
                    }
                });
            }
        }).start();
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == RDResourceManager.getInstance().getId("id_action_clip")) {
			// Passing the view's current shape keeps the crop oval; the bitmap arrives later
			// through onGetCroppedImageComplete.
			mCropImageView.getCroppedImageAsync(mCropImageView.getCropShape());
		} else if (view.getId() == RDResourceManager.getInstance().getId("face_cancel")) {
			finish();
		} else if (view.getId() == RDResourceManager.getInstance().getId("id_action_rotation")) {
			mCropImageView.rotateImage(90);
		}
	}

}
