/*
 * Stand-in for the outside image cutter view com.example.cuter.CuterBitmap, which no package
 * registry serves. Written here from what ClipActivity and ClipFaceActivity call: it shows the
 * source image, frames a rectangle or a circle over it, rotates it by 90 degrees and returns the
 * framed part of the image.
 */
package com.example.cuter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A view that shows a picture under a fixed frame in its centre: a w x h rectangle
 * (setBorderWH) or a circle (setRadius). The picture always covers the frame; it can be dragged
 * (setMovePic) and pinch-zoomed (setZoom). Outside the frame the picture is shaded with the
 * round colour, and a rectangle frame's border has corners rounded by the round size.
 */
public class CuterBitmap extends View {

	/** Longest side the source is sampled down to. */
	private static final int MAX_SIDE = 2048;

	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mShadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private Bitmap mBitmap;
	private int mFrameWidth = 300;
	private int mFrameHeight = 300;
	private int mRadius;
	private int mRoundSize;
	private boolean mMovePic = true;
	private boolean mZoom = true;
	private float mLastX;
	private float mLastY;

	public CuterBitmap(Context context) {
		super(context);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStrokeWidth(2);
		mShadePaint.setColor(Color.BLACK);
		mShadePaint.setAlpha(0x99);
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float f = detector.getScaleFactor();
						mMatrix.postScale(f, f, detector.getFocusX(), detector.getFocusY());
						keepFrameCovered();
						return true;
					}
				});
	}

	/**
	 * Loads the picture from a "file://" URI or a plain path.
	 */
	public void setSource(String uri) {
		String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		mBitmap = BitmapFactory.decodeFile(path, opts);
		fit();
	}

	public void setBgColor(int color) {
		setBackgroundColor(color);
	}

	public void setBorderColor(int color) {
		mBorderPaint.setColor(color);
		invalidate();
	}

	public void setBorderSize(int size) {
		mBorderPaint.setStrokeWidth(size);
		invalidate();
	}

	/**
	 * Frames a width x height rectangle.
	 */
	public void setBorderWH(int width, int height) {
		mFrameWidth = width;
		mFrameHeight = height;
		mRadius = 0;
		fit();
	}

	/** Colour of the shade outside the frame (drawn translucent). */
	public void setRoundColor(int color) {
		mShadePaint.setColor(color);
		mShadePaint.setAlpha(0x99);
		invalidate();
	}

	/** Corner radius of a rectangle frame's border. */
	public void setRoundSize(int size) {
		mRoundSize = size;
		invalidate();
	}

	/**
	 * Frames a circle of radius pixels.
	 */
	public void setRadius(int radius) {
		mRadius = radius;
		mFrameWidth = 2 * radius;
		mFrameHeight = 2 * radius;
		fit();
	}

	public void setMovePic(boolean movePic) {
		mMovePic = movePic;
	}

	public void setZoom(boolean zoom) {
		mZoom = zoom;
	}

	/**
	 * Turns the picture 90 degrees clockwise.
	 */
	public void conver() {
		if (mBitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
				matrix, true);
		fit();
	}

	/**
	 * Returns the framed part of the picture at the picture's own resolution; a circle frame
	 * gives a square bitmap that is transparent outside the circle.
	 */
	public Bitmap getBitmap() {
		if (mBitmap == null) {
			return null;
		}
		Matrix inverse = new Matrix();
		mMatrix.invert(inverse);
		RectF r = frame();
		inverse.mapRect(r);
		Rect rect = new Rect(Math.max(0, Math.round(r.left)), Math.max(0, Math.round(r.top)),
				Math.min(mBitmap.getWidth(), Math.round(r.right)),
				Math.min(mBitmap.getHeight(), Math.round(r.bottom)));
		Bitmap part = Bitmap.createBitmap(mBitmap, rect.left, rect.top, rect.width(),
				rect.height());
		if (mRadius <= 0) {
			return part;
		}
		Bitmap round = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(round);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawOval(new RectF(0, 0, rect.width(), rect.height()), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(part, 0, 0, paint);
		return round;
	}

	/** The frame in view pixels, centred and no larger than the view; a circle stays round. */
	private RectF frame() {
		float w = Math.min(mFrameWidth, getWidth());
		float h = Math.min(mFrameHeight, getHeight());
		if (mRadius > 0) {
			w = h = Math.min(w, h);
		}
		float left = (getWidth() - w) / 2;
		float top = (getHeight() - h) / 2;
		return new RectF(left, top, left + w, top + h);
	}

	/** Centres the picture, scaled so that it just covers the frame. */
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
		invalidate();
	}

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
		invalidate();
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
		if (mZoom) {
			mScaleDetector.onTouchEvent(event);
		}
		if (mMovePic && event.getActionMasked() == MotionEvent.ACTION_MOVE
				&& !mScaleDetector.isInProgress()) {
			mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
			keepFrameCovered();
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null) {
			return;
		}
		canvas.drawBitmap(mBitmap, mMatrix, null);
		RectF frame = frame();
		Path shade = new Path();
		shade.setFillType(Path.FillType.EVEN_ODD);
		shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		if (mRadius > 0) {
			shade.addOval(frame, Path.Direction.CW);
			canvas.drawPath(shade, mShadePaint);
			canvas.drawOval(frame, mBorderPaint);
			return;
		}
		shade.addRect(frame, Path.Direction.CW);
		canvas.drawPath(shade, mShadePaint);
		canvas.drawRoundRect(frame, mRoundSize, mRoundSize, mBorderPaint);
	}
}
