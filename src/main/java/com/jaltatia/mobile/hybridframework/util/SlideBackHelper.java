/*
 * Drives a swipe-to-go-back gesture between two Slideable views: the top view follows the finger
 * to the right while the view beneath slides in from the left and its cover fades. Callers feed
 * begin on touch down, move during the drag and end on release. end reads the direction flags set
 * during move, animates either back to the start or off-screen, then runs the cancel or end
 * Runnable; isRunning reports whether that settling animation is still playing.
 */
package com.jaltatia.mobile.hybridframework.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

@SuppressLint("NewApi")
public class SlideBackHelper {
	/**
	 * end animates translationX and coverAlpha by property name, so ObjectAnimator reaches them
	 * through these getters and setters.
	 */
	public interface Slideable {
		void setSlideBack(boolean canSlide);
		boolean isSlideBack();
		float getTranslationX();
		float getTranslationY();
		void setTranslationX(float value);
		void setTranslationY(float value);
		float getCoverAlpha();
		void setCoverAlpha(float value);
		float getAlpha();
		void setAlpha(float value);
		View getBaseView();
	}

	private static final int ANIM_DEFAULT_TIME = 400;
	/**
	 * Distance the lower view sits to the left while the top view is at rest, so it slides in more
	 * slowly than the finger.
	 */
	private static final int PREV_START_TRANSX = 300;
	/**
	 * Movement between two move events above which the drag direction alone decides the outcome.
	 */
	private static final int MIN_DISTANCE = 10;
	
	private boolean mSlideable;
	private float mCurrentX;
	private Slideable mView;
	private Slideable mPreView;
	private float mWidth;
	private Runnable mBeginRun;
	private Runnable mEndRun;
	private Runnable mCancelRun;
	private long mSwipeTime = ANIM_DEFAULT_TIME;
	private boolean isForward;
	private boolean isBack;
	ObjectAnimator mCurTransOA;
	ObjectAnimator mPrevTransOA;
	ObjectAnimator mPrevAlphaOA;
	private boolean mRunning;
	
	public SlideBackHelper(Slideable view, Slideable preView, float width) {
		mView = view;
		mPreView = preView;
		mWidth = width;
	}

	/**
	 * Starts a drag with the lower view's cover at 0.7, runs the begin Runnable and records the
	 * touch x as the reference for the first move.
	 */
	public void begin(MotionEvent event) {
		mSlideable = true;
		mPreView.setCoverAlpha(0.7f);
		if(null != mBeginRun) {
			mBeginRun.run();
		}
		mCurrentX = event.getX();
	}
	
	public void move(MotionEvent event) {
		if(mSlideable) {
			float newX = event.getX();
			swipe(event);
			// Example with mWidth 1000 and the finger at 800: ratio 0.8, cover 1.3 - 0.8 = 0.5,
			// lower view at -300 + 240 = -60, top view at 800. The cap holds the cover at 0.7
			// until ratio passes 0.6.
			float ratio = newX/mWidth;
			float coverAlpha = 1.0f - ratio + 0.3f;
			if(coverAlpha > 0.7) {
				coverAlpha = 0.7f;
			}
			mPreView.setCoverAlpha(coverAlpha);
			mPreView.setTranslationX(-PREV_START_TRANSX + PREV_START_TRANSX * ratio);
			mView.setTranslationX(newX);
			mCurrentX = newX;
		}
	}
	
	/**
	 * A leftward motion over MIN_DISTANCE means back and a rightward one means forward; a smaller
	 * motion decides by position, forward only once the top view has passed a third of mWidth.
	 */
	private boolean swipe(MotionEvent event) {
		boolean canSwipe = false;
		float xOffset = event.getX() - mCurrentX;
		if(Math.abs(xOffset) > MIN_DISTANCE && xOffset < 0) { //swipe to left 
			isBack = true;
			isForward = false;
			canSwipe = true;
		} else if(Math.abs(xOffset) > MIN_DISTANCE && xOffset > 0) {
			isForward = true;
			isBack = false;
			canSwipe = true;
		} else {
			// small movement: decide by how far the view has already moved
			float destX = mView.getTranslationX();
			if(destX < mWidth/3) {
				isBack = true;
				isForward = false;
			} else {
				isForward = true;
				isBack = false;
			}
		}
		return canSwipe;
	}

	public void end() {
		mSlideable = false;
		// Each animator starts as a hold at its current value, and the branch below gives it a
		// real target. With neither flag set, as when end follows begin with no move, only the
		// cancel Runnable runs.
		AnimatorSet as = new AnimatorSet().setDuration(mSwipeTime);
		mCurTransOA = ObjectAnimator.ofFloat(mView, "translationX", mView.getTranslationX(), mView.getTranslationX());
		mPrevTransOA = ObjectAnimator.ofFloat(mPreView, "translationX", mPreView.getTranslationX(), mPreView.getTranslationX());
		mPrevAlphaOA = ObjectAnimator.ofFloat(mPreView, "coverAlpha", 1.0f, 1.0f);
		if(isBack) {
			mRunning = true;
			// Back: the top view returns to 0 and the cancel Runnable is posted to its view when
			// done. The lower view returns to -300 with its cover to 0.7, and is then reset to 0
			// with no cover.
			mCurTransOA.setFloatValues(mView.getTranslationX(), 0);
			mCurTransOA.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					if(null != mCancelRun) {
						mView.getBaseView().post(mCancelRun);
					}
					mRunning = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			as.play(mCurTransOA);
			mPrevTransOA.setFloatValues(mPreView.getTranslationX(), -PREV_START_TRANSX);
			mPrevTransOA.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					mPreView.setCoverAlpha(0.0f);
					mPreView.setTranslationX(0);
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			as.play(mPrevTransOA);
			mPrevAlphaOA.setFloatValues(mPreView.getCoverAlpha(), 0.7f);
			as.play(mPrevAlphaOA);
		} else if(isForward) {
			mRunning = true;
			// Forward: the top view leaves to mWidth and the end Runnable is posted when done,
			// while the lower view settles at 0 with its cover cleared.
			mCurTransOA.setFloatValues(mView.getTranslationX(), mWidth);
			mCurTransOA.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					if(null != mEndRun) {
						mView.getBaseView().post(mEndRun);
					}
					mRunning = false;
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			as.play(mCurTransOA);
			mPrevTransOA.setFloatValues(mPreView.getTranslationX(), 0);
			mPrevTransOA.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {
				}
				@Override
				public void onAnimationRepeat(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) {
					mPreView.setAlpha(1f);
				}
				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			as.play(mPrevTransOA);
			mPrevAlphaOA.setFloatValues(mPreView.getCoverAlpha(), 0f);
			as.play(mPrevAlphaOA);
		} else {
			if(null != mCancelRun) {
				mCancelRun.run();
			}
		}
		as.setInterpolator(new DecelerateInterpolator());
		as.start();
		
		// Flags are cleared so the next gesture decides its direction afresh.
		isForward = false;
		isBack = false;
	}
	
	public void setBeginListener(Runnable beginListener) {
		mBeginRun = beginListener;
	}
	
	public void setEndListener(Runnable endListener) {
		mEndRun = endListener;
	}
	
	public void setCancelListener(Runnable cancelListener) {
		mCancelRun = cancelListener;
	}
	
	public boolean isRunning() {
		return mRunning;
	}
}
