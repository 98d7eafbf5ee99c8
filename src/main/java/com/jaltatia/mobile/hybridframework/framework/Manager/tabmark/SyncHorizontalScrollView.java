/*
 * A horizontal scroll view that shows a left arrow when the navigation content is scrolled away
 * from its start, and a right arrow when more content lies past the right edge. Both arrows are
 * hidden when the content fits. The arrows are checked again after every layout pass and every
 * scroll change. Until setNavAndArrows is called, those callbacks change nothing.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.tabmark;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * 导航栏的横向滚动视图：内容超出可见宽度时，按滚动位置显示或隐藏左右箭头
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {
	private View mNav;
	private ImageView mLeftImage;
	private ImageView mRightImage;
	private int mWindowWidth;

	public SyncHorizontalScrollView(Context context) {
		super(context);
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param nav 滚动的导航内容
	 * @param leftImage 左箭头
	 * @param rightImage 右箭头
	 * @param activity 用于取得屏幕宽度
	 */
	public void setNavAndArrows(View nav, ImageView leftImage, ImageView rightImage,
			Activity activity) {
		mNav = nav;
		mLeftImage = leftImage;
		mRightImage = rightImage;
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen width in pixels is read once here. It is used only while the view itself has
		// no width yet.
		mWindowWidth = dm.widthPixels;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		showAndHideArrow();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		showAndHideArrow();
	}

	private void showAndHideArrow() {
		if (mNav == null || mLeftImage == null || mRightImage == null) {
			return;
		}
		// 未完成布局时以屏幕宽度为可见宽度
		int visibleWidth = getWidth() > 0 ? getWidth() : mWindowWidth;
		// This is the measured width, so before the content has been measured it is 0 and both
		// arrows stay hidden.
		int navWidth = mNav.getMeasuredWidth();
		if (navWidth <= visibleWidth) {
			mLeftImage.setVisibility(View.GONE);
			mRightImage.setVisibility(View.GONE);
			return;
		}
		int scrollX = getScrollX();
		mLeftImage.setVisibility(scrollX > 0 ? View.VISIBLE : View.GONE);
		// Example: content 1200 wide, visible width 720 and scrolled 480. The left arrow shows
		// because 480 > 0. The right arrow hides because 480 + 720 is not below 1200.
		mRightImage.setVisibility(scrollX + visibleWidth < navWidth ? View.VISIBLE : View.GONE);
	}
}
