package com.jaltatia.mobile.hybridframework.plugin.pathbutton.view;

import android.content.Context;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * Builds the animations of PathMenu and PathMenuItem. Translations are relative to the view's
 * own layout position; the caller attaches the listeners.
 */
public final class PathAnimationCreator {

	/** Rotation of the main button while the menu is open. */
	private static final float MAIN_OPEN_DEGREES = -135;
	private static final long MAIN_DURATION = 300;
	/** Delay between two items of one expand or collapse. */
	private static final long ITEM_STAGGER = 40;

	private PathAnimationCreator() {
	}

	/**
	 * Main button back from the open angle to 0 (menu closing).
	 */
	public static Animation createMainButtonAnimation(Context context) {
		return createRotation(MAIN_OPEN_DEGREES, 0);
	}

	/**
	 * Main button from 0 to the open angle (menu opening); it stays there.
	 */
	public static Animation createMainButtonInverseAnimation(Context context) {
		return createRotation(0, MAIN_OPEN_DEGREES);
	}

	private static Animation createRotation(float from, float to) {
		Animation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(MAIN_DURATION);
		animation.setFillAfter(true);
		return animation;
	}

	/**
	 * Distance along X of the point at degree on a quarter arc of radius distance: distance at 0,
	 * 0 at 90.
	 */
	public static float getTranslateX(float degree, int distance) {
		return (float) Math.abs(distance * Math.cos(Math.toRadians(degree)));
	}

	/**
	 * Distance along Y of the point at degree on a quarter arc of radius distance: 0 at 0,
	 * distance at 90.
	 */
	public static float getTranslateY(float degree, int distance) {
		return (float) Math.abs(distance * Math.sin(Math.toRadians(degree)));
	}

	/**
	 * A clicked item grows and fades out.
	 */
	public static Animation createItemClickAnimation(Context context) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new ScaleAnimation(1, 2, 1, 2, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f));
		set.addAnimation(new AlphaAnimation(1, 0));
		set.setDuration(MAIN_DURATION);
		return set;
	}

	/**
	 * Moves an item from the main button to (x, y), after order steps of delay.
	 */
	public static Animation createItemOutAnimation(Context context, int order, long duration,
			float x, float y) {
		Animation animation = new TranslateAnimation(0, x, 0, y);
		animation.setInterpolator(new OvershootInterpolator());
		return stagger(animation, order, duration);
	}

	/**
	 * Moves an item from (x, y) back to the main button, after order steps of delay.
	 */
	public static Animation createItemInAnimation(Context context, int order, long duration,
			float x, float y) {
		Animation animation = new TranslateAnimation(x, 0, y, 0);
		animation.setInterpolator(new AccelerateInterpolator());
		return stagger(animation, order, duration);
	}

	private static Animation stagger(Animation animation, int order, long duration) {
		animation.setDuration(duration);
		animation.setStartOffset(order * ITEM_STAGGER);
		return animation;
	}
}
