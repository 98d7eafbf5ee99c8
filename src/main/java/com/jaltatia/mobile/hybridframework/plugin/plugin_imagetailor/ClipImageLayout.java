package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Shows a bitmap under a square clip frame. The picture is dragged and pinch-zoomed under the
 * frame and always covers it; clip() returns the part of the bitmap inside the frame.
 */
public class ClipImageLayout extends RelativeLayout {

	/** Space between the frame and the left and right edges, in dp. */
	private static final int FRAME_PADDING_DP = 20;

	private final ImageView mImageView;
	private final Matrix mMatrix = new Matrix();
	private final Paint mShadePaint = new Paint();
	private final Paint mBorderPaint = new Paint();
	private final ScaleGestureDetector mScaleDetector;
	private Bitmap mBitmap;
	private float mLastX;
	private float mLastY;

	public ClipImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.MATRIX);
		addView(mImageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mShadePaint.setColor(0xAA000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						keepFrameCovered();
						return true;
					}
				});
	}

	/**
	 * Shows bitmap centred and scaled so that it just covers the frame.
	 */
	public void setBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mImageView.setImageBitmap(bitmap);
		fit();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	/**
	 * Returns the part of the bitmap under the frame, at the bitmap's own resolution. Reads only
	 * the current matrix, so it may run off the UI thread.
	 */
	public Bitmap clip() {
		Matrix inverse = new Matrix();
		mMatrix.invert(inverse);
		RectF rect = frame();
		inverse.mapRect(rect);
		int left = Math.max(0, Math.round(rect.left));
		int top = Math.max(0, Math.round(rect.top));
		int right = Math.min(mBitmap.getWidth(), Math.round(rect.right));
		int bottom = Math.min(mBitmap.getHeight(), Math.round(rect.bottom));
		return Bitmap.createBitmap(mBitmap, left, top, right - left, bottom - top);
	}

	/** The square frame in view pixels. */
	private RectF frame() {
		float padding = FRAME_PADDING_DP * getResources().getDisplayMetrics().density;
		float side = Math.min(getWidth() - 2 * padding, getHeight());
		float left = (getWidth() - side) / 2;
		float top = (getHeight() - side) / 2;
		return new RectF(left, top, left + side, top + side);
	}

	private void fit() {
		mMatrix.reset();
		if (mBitmap != null && getWidth() > 0) {
			RectF frame = frame();
			float scale = Math.max(frame.width() / mBitmap.getWidth(),
					frame.height() / mBitmap.getHeight());
			mMatrix.postScale(scale, scale);
			mMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
					(getHeight() - mBitmap.getHeight() * scale) / 2);
		}
		mImageView.setImageMatrix(mMatrix);
	}

	/**
	 * Undoes any zoom or move that would leave part of the frame uncovered.
	 */
	private void keepFrameCovered() {
		RectF frame = frame();
		RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		mMatrix.mapRect(image);
		float grow = Math.max(frame.width() / image.width(), frame.height() / image.height());
		if (grow > 1) {
			mMatrix.postScale(grow, grow, frame.centerX(), frame.centerY());
			image.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
			mMatrix.mapRect(image);
		}
		float dx = Math.max(0, image.left - frame.left) + Math.min(0, image.right - frame.right);
		float dy = Math.max(0, image.top - frame.top) + Math.min(0, image.bottom - frame.bottom);
		mMatrix.postTranslate(-dx, -dy);
		mImageView.setImageMatrix(mMatrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null) {
			return false;
		}
		mScaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mScaleDetector.isInProgress()) {
			mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
			keepFrameCovered();
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		RectF frame = frame();
		Path shade = new Path();
		shade.setFillType(Path.FillType.EVEN_ODD);
		shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		shade.addRect(frame, Path.Direction.CW);
		canvas.drawPath(shade, mShadePaint);
		canvas.drawRect(frame, mBorderPaint);
	}
}
