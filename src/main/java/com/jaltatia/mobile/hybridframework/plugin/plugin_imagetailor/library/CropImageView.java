/*
 * Holds the loaded bitmap in mBitmap and the crop window in mCropRect, both in image pixels. Each
 * draw rebuilds the image-to-view matrix from the current view size and scale type. Touches go
 * through the inverse of that matrix, so the window stays put on the image when the view is
 * resized. Loading, rotating and changing a fixed ratio all reset the window through
 * resetCropRect. The two async methods do their heavy work on a new thread and post the result
 * back, so mBitmap and mCropRect are only written on the UI thread.
 */
package com.jaltatia.mobile.hybridframework.plugin.plugin_imagetailor.library;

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
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.InputStream;

/**
 * Shows an image with a crop window over it. The window is kept in image pixels; dragging inside
 * it moves it and dragging near a corner resizes it. The image is loaded and cropped on a worker
 * thread, and the listeners are called on the UI thread.
 */
public class CropImageView extends FrameLayout {

	/** Shape of the crop window and of the cropped image. */
	public enum CropShape {
		RECTANGLE, OVAL
	}

	/** When the rule-of-thirds lines show inside the crop window. */
	public enum Guidelines {
		OFF, ON_TOUCH, ON
	}

	/**
	 * error is null when decoding succeeded; on failure the previous image and crop window stay as
	 * they were.
	 */
	public interface OnSetImageUriCompleteListener {
		void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
	}

	/**
	 * On success error is null; when the crop throws, bitmap is null and error holds the
	 * exception.
	 */
	public interface OnGetCroppedImageCompleteListener {
		void onGetCroppedImageComplete(CropImageView view, Bitmap bitmap, Exception error);
	}

	/** Longest side a loaded image is sampled down to. */
	private static final int MAX_SIDE = 2048;
	/** Share of the image the crop window leaves free on each side when it is reset. */
	private static final float INITIAL_MARGIN = 0.1f;

	/**
	 * The progress bar is the only child view; the image and overlay are painted by onDraw.
	 */
	private final ProgressBar mProgressBar;
	private final Paint mOverlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mGuidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused by imageMatrix() on every call, so whatever it returns is overwritten by the next
	 * call.
	 */
	private final Matrix mImageMatrix = new Matrix();

	private Bitmap mBitmap;
	/** Crop window in image pixels. */
	private final RectF mCropRect = new RectF();
	private CropShape mCropShape = CropShape.RECTANGLE;
	private Guidelines mGuidelines = Guidelines.ON_TOUCH;
	private ImageView.ScaleType mScaleType = ImageView.ScaleType.FIT_CENTER;
	/**
	 * The ratio is width over height, e.g. 16 and 9 give about 1.78, and is used only while this
	 * flag is set.
	 */
	private boolean mFixedAspectRatio;
	private int mAspectRatioX = 1;
	private int mAspectRatioY = 1;
	private boolean mShowCropOverlay = true;
	private boolean mShowProgressBar = true;
	private OnSetImageUriCompleteListener mOnSetImageUriCompleteListener;
	private OnGetCroppedImageCompleteListener mOnGetCroppedImageCompleteListener;

	/**
	 * True from an accepted ACTION_DOWN until ACTION_UP or ACTION_CANCEL; it decides whether
	 * ON_TOUCH guidelines show.
	 */
	private boolean mTouching;
	/** Corner being dragged (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left), -1 moves. */
	private int mCorner;
	/**
	 * Last touch point in image pixels; moves use the difference from it.
	 */
	private float mLastX;
	private float mLastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// FrameLayout skips onDraw unless this is cleared, and then neither the image nor the
		// overlay would appear.
		setWillNotDraw(false);
		mProgressBar = new ProgressBar(context);
		mProgressBar.setVisibility(GONE);
		addView(mProgressBar, new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		mOverlayPaint.setColor(0xAA000000);
		mBorderPaint.setColor(Color.WHITE);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(3);
		mGuidelinePaint.setColor(0x88FFFFFF);
		mGuidelinePaint.setStrokeWidth(1);
	}

	public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
		mOnSetImageUriCompleteListener = listener;
	}

	public void setOnGetCroppedImageCompleteListener(OnGetCroppedImageCompleteListener listener) {
		mOnGetCroppedImageCompleteListener = listener;
	}

	/**
	 * FIT_CENTER scales the image up or down to fit the view; CENTER_INSIDE only scales it down.
	 */
	public void setScaleType(ImageView.ScaleType scaleType) {
		mScaleType = scaleType;
		// Only a redraw is needed: the matrix is rebuilt in onDraw, and the crop window, being in
		// image pixels, does not change.
		invalidate();
	}

	public CropShape getCropShape() {
		return mCropShape;
	}

	public void setCropShape(CropShape cropShape) {
		mCropShape = cropShape;
		invalidate();
	}

	public void setGuidelines(Guidelines guidelines) {
		mGuidelines = guidelines;
		invalidate();
	}

	public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
		mAspectRatioX = aspectRatioX;
		mAspectRatioY = aspectRatioY;
		// While the ratio is free the window keeps its shape, so it is reset only when the ratio
		// applies.
		if (mFixedAspectRatio) {
			resetCropRect();
		}
	}

	public void setFixedAspectRatio(boolean fixedAspectRatio) {
		mFixedAspectRatio = fixedAspectRatio;
		// Resets in both directions, so switching the ratio off also puts back the default window.
		resetCropRect();
	}

	public void setShowCropOverlay(boolean showCropOverlay) {
		mShowCropOverlay = showCropOverlay;
		invalidate();
	}

	public void setShowProgressBar(boolean showProgressBar) {
		mShowProgressBar = showProgressBar;
		if (!showProgressBar) {
			// Turning it on does not show it now; it appears at the next setImageUriAsync.
			mProgressBar.setVisibility(GONE);
		}
	}

	/**
	 * Decodes the image at uri on a worker thread (sampled down to MAX_SIDE), shows it with a
	 * fresh crop window and then calls OnSetImageUriCompleteListener.
	 */
	public void setImageUriAsync(final Uri uri) {
		if (mShowProgressBar) {
			mProgressBar.setVisibility(VISIBLE);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Exception error = null;
				try {
					bitmap = decode(uri);
				} catch (Exception e) {
					error = e;
				}
				final Bitmap result = bitmap;
				final Exception resultError = error;
				// Hands the result to the UI thread, where the view's fields and listeners are
				// touched.
				post(new Runnable() {
					@Override
					public void run() {
						mProgressBar.setVisibility(GONE);
						if (result != null) {
							mBitmap = result;
							resetCropRect();
						}
						if (mOnSetImageUriCompleteListener != null) {
							mOnSetImageUriCompleteListener.onSetImageUriComplete(
									CropImageView.this, uri, resultError);
						}
					}
				});
			}
		}).start();
	}

	private Bitmap decode(Uri uri) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// First pass reads only the size, without pixels; the stream is consumed, so a second one
		// is opened below.
		opts.inJustDecodeBounds = true;
		InputStream in = getContext().getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
		opts.inSampleSize = 1;
		// Doubles the sample size until the longest side fits, using integer division. For
		// 5000x3000: 5000/1 and 5000/2 are over 2048, 5000/4 = 1250 is not, so it decodes at about
		// 1250x750.
		while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		in = getContext().getContentResolver().openInputStream(uri);
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			// decodeStream returns null for data it cannot decode.
			if (bitmap == null) {
				throw new IllegalArgumentException("not an image: " + uri);
			}
			return bitmap;
		} finally {
			in.close();
		}
	}

	/**
	 * Turns the image clockwise by degrees and resets the crop window.
	 */
	public void rotateImage(int degrees) {
		if (mBitmap == null) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// A 90 or 270 degree turn swaps width and height, so the old window may no longer fit and
		// is reset below.
		mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(), mBitmap.getHeight(),
				matrix, true);
		resetCropRect();
	}

	/**
	 * Cuts the crop window out of the image on a worker thread, masked to an oval for OVAL, and
	 * hands it to OnGetCroppedImageCompleteListener on the UI thread.
	 */
	public void getCroppedImageAsync(final CropShape cropShape) {
		// Bitmap and rounded window are captured here on the UI thread, so later changes to the
		// view do not affect this crop.
		final Bitmap source = mBitmap;
		final Rect rect = new Rect();
		mCropRect.round(rect);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				Exception error = null;
				try {
					bitmap = crop(source, rect, cropShape);
				} catch (Exception e) {
					error = e;
				}
				final Bitmap result = bitmap;
				final Exception resultError = error;
				post(new Runnable() {
					@Override
					public void run() {
						if (mOnGetCroppedImageCompleteListener != null) {
							mOnGetCroppedImageCompleteListener.onGetCroppedImageComplete(
									CropImageView.this, result, resultError);
						}
					}
				});
			}
		}).start();
	}

	private static Bitmap crop(Bitmap source, Rect rect, CropShape cropShape) {
		// An empty rect also covers a window never set, as when no image has been loaded.
		if (source == null || rect.isEmpty()) {
			throw new IllegalStateException("no image loaded");
		}
		Bitmap bitmap = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(),
				rect.height());
		if (cropShape != CropShape.OVAL) {
			return bitmap;
		}
		// An opaque oval is drawn on a transparent canvas; SRC_IN then keeps the cropped pixels
		// only where the oval is, leaving the corners transparent.
		Bitmap oval = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(oval);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawOval(new RectF(0, 0, rect.width(), rect.height()), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return oval;
	}

	/**
	 * Puts the crop window in the middle of the image, INITIAL_MARGIN from its sides and with the
	 * aspect ratio when it is fixed.
	 */
	private void resetCropRect() {
		if (mBitmap != null) {
			// Example: 1000x800 image gives w 800 and h 640; with a fixed 1:1 ratio 800/640 = 1.25
			// > 1, so w becomes 640, and the window is 180,80 to 820,720.
			float w = mBitmap.getWidth() * (1 - 2 * INITIAL_MARGIN);
			float h = mBitmap.getHeight() * (1 - 2 * INITIAL_MARGIN);
			if (mFixedAspectRatio) {
				float ratio = (float) mAspectRatioX / mAspectRatioY;
				if (w / h > ratio) {
					w = h * ratio;
				} else {
					h = w / ratio;
				}
			}
			float left = (mBitmap.getWidth() - w) / 2;
			float top = (mBitmap.getHeight() - h) / 2;
			mCropRect.set(left, top, left + w, top + h);
		}
		invalidate();
	}

	/**
	 * Maps image pixels to view pixels for the current size and scale type.
	 */
	private Matrix imageMatrix() {
		mImageMatrix.reset();
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			// The smaller ratio makes the whole image fit. A 1000x800 image in a 500x500 view gets
			// scale 0.5, shows as 500x400 and is shifted down 50. Any scale type other than
			// CENTER_INSIDE scales like FIT_CENTER.
			float scale = Math.min((float) getWidth() / mBitmap.getWidth(),
					(float) getHeight() / mBitmap.getHeight());
			if (mScaleType == ImageView.ScaleType.CENTER_INSIDE) {
				scale = Math.min(scale, 1);
			}
			mImageMatrix.postScale(scale, scale);
			mImageMatrix.postTranslate((getWidth() - mBitmap.getWidth() * scale) / 2,
					(getHeight() - mBitmap.getHeight() * scale) / 2);
		}
		return mImageMatrix;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mBitmap == null) {
			return;
		}
		Matrix matrix = imageMatrix();
		canvas.drawBitmap(mBitmap, matrix, null);
		if (!mShowCropOverlay) {
			return;
		}
		// Both rects go to view pixels; the even-odd path darkens the image outside the window
		// only, not the empty area around the image.
		RectF image = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		RectF crop = new RectF(mCropRect);
		matrix.mapRect(image);
		matrix.mapRect(crop);
		Path outside = new Path();
		outside.setFillType(Path.FillType.EVEN_ODD);
		outside.addRect(image, Path.Direction.CW);
		if (mCropShape == CropShape.OVAL) {
			outside.addOval(crop, Path.Direction.CW);
		} else {
			outside.addRect(crop, Path.Direction.CW);
		}
		canvas.drawPath(outside, mOverlayPaint);
		if (mCropShape == CropShape.OVAL) {
			canvas.drawOval(crop, mBorderPaint);
		} else {
			canvas.drawRect(crop, mBorderPaint);
		}
		if (mGuidelines == Guidelines.ON || (mGuidelines == Guidelines.ON_TOUCH && mTouching)) {
			// i = 1 and 2 give the lines at one and two thirds.
			for (int i = 1; i < 3; i++) {
				float x = crop.left + crop.width() * i / 3;
				float y = crop.top + crop.height() * i / 3;
				canvas.drawLine(x, crop.top, x, crop.bottom, mGuidelinePaint);
				canvas.drawLine(crop.left, y, crop.right, y, mGuidelinePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mBitmap == null || !mShowCropOverlay) {
			return false;
		}
		Matrix inverse = new Matrix();
		// Touch points go to image pixels so they compare directly with mCropRect.
		imageMatrix().invert(inverse);
		float[] p = { event.getX(), event.getY() };
		inverse.mapPoints(p);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// mapRadius(1) is image pixels per view pixel, turning 24 dp into image pixels: at
			// density 2 and display scale 0.5 this is 24*2*2 = 96.
			float slop = 24 * getResources().getDisplayMetrics().density
					* inverse.mapRadius(1);
			mCorner = -1;
			float[] xs = { mCropRect.left, mCropRect.right, mCropRect.right, mCropRect.left };
			float[] ys = { mCropRect.top, mCropRect.top, mCropRect.bottom, mCropRect.bottom };
			// When several corners are within reach, as in a small window, the last matching one
			// wins.
			for (int i = 0; i < 4; i++) {
				if (Math.abs(p[0] - xs[i]) < slop && Math.abs(p[1] - ys[i]) < slop) {
					mCorner = i;
				}
			}
			// Returning false on ACTION_DOWN means the rest of this gesture is not delivered here.
			if (mCorner < 0 && !mCropRect.contains(p[0], p[1])) {
				return false;
			}
			mTouching = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mCorner < 0) {
				moveBy(p[0] - mLastX, p[1] - mLastY);
			} else {
				dragCorner(p[0], p[1]);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mTouching = false;
			break;
		default:
			break;
		}
		// Stored on every event, including ACTION_DOWN, so the first move is measured from the
		// press.
		mLastX = p[0];
		mLastY = p[1];
		invalidate();
		return true;
	}

	private void moveBy(float dx, float dy) {
		// Clamps the step so the window stays inside the image; with left 10 and dx -30, dx
		// becomes -10.
		dx = Math.max(-mCropRect.left, Math.min(dx, mBitmap.getWidth() - mCropRect.right));
		dy = Math.max(-mCropRect.top, Math.min(dy, mBitmap.getHeight() - mCropRect.bottom));
		mCropRect.offset(dx, dy);
	}

	/**
	 * Moves the dragged corner to (x, y) within the image, keeping the opposite corner, a minimum
	 * size and, when fixed, the aspect ratio.
	 */
	private void dragCorner(float x, float y) {
		// Corners 1 and 2 are on the right, 2 and 3 at the bottom; the opposite corner is the
		// anchor.
		boolean right = mCorner == 1 || mCorner == 2;
		boolean bottom = mCorner >= 2;
		float anchorX = right ? mCropRect.left : mCropRect.right;
		float anchorY = bottom ? mCropRect.top : mCropRect.bottom;
		float maxW = right ? mBitmap.getWidth() - anchorX : anchorX;
		float maxH = bottom ? mBitmap.getHeight() - anchorY : anchorY;
		// Minimum side is a tenth of the image's shorter side.
		float min = Math.min(mBitmap.getWidth(), mBitmap.getHeight()) / 10f;
		float w = Math.max(min, Math.min(Math.abs(x - anchorX), maxW));
		float h = Math.max(min, Math.min(Math.abs(y - anchorY), maxH));
		// Width sets height; if height would pass the image edge, it is capped and width follows.
		// With ratio 2, w 600 gives h 300; with maxH 200, h becomes 200 and w 400.
		if (mFixedAspectRatio) {
			float ratio = (float) mAspectRatioX / mAspectRatioY;
			h = w / ratio;
			if (h > maxH) {
				h = maxH;
				w = h * ratio;
			}
		}
		// Because the distances are absolute, dragging past the anchor does not flip the window;
		// it stays on the anchor's original side.
		mCropRect.set(right ? anchorX : anchorX - w, bottom ? anchorY : anchorY - h,
				right ? anchorX + w : anchorX, bottom ? anchorY + h : anchorY);
	}
}
