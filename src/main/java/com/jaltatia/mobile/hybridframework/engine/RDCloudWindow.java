/*
 * Hosts one web page plus any number of stacked popover pages, each a PullToRefreshWebView, inside
 * an inner root layout. A black cover view above that layout dims the window while it slides back.
 * mPopupList keeps the popovers from bottom to top, and the methods that reorder them move the
 * child views in mRootLayout to match; changePopVisibility then hides popovers that a higher,
 * opaque one fully covers. Activity and permission results are sent back to the requesting page
 * and plugin by packing that page's list index into the request's pathCode. The parent component
 * finds windows by name, which lets scripts and z-order calls reach another window's pages.
 */
package com.jaltatia.mobile.hybridframework.engine;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jaltatia.mobile.hybridframework.engine.core.RDCloudOriginalView;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudViewClientDelegate;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.PluginManagerBase;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;
import com.jaltatia.mobile.hybridframework.util.DrawableUtil;
import com.jaltatia.mobile.hybridframework.util.SlideBackHelper;
import com.jaltatia.mobile.hybridframework.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RDCloudWindow extends RelativeLayout implements SlideBackHelper.Slideable {
	public static final String BLANK_WINDOW_NAME = "369cloud_internal_blank_window";
	private PullToRefreshWebView mMainView;
	/**
	 * Popovers in stacking order: the first is the lowest and the last is the top. Most lookups
	 * here and the pathCode index depend on this order.
	 */
	private LinkedList<PullToRefreshWebView> mPopupList = new LinkedList<PullToRefreshWebView>();
	private RDCloudComponent mParentComponent;
	private ProgressBar mHttpProgressBar;
	private TextView mHttpTitleTV;
	/**
	 * Plugin instances keyed by class; releaseResource calls onDestroy on those with window scope,
	 * then empties both maps.
	 */
	private Map<Class<?>, InternalPluginBase> mInjectedFMJSObj = new HashMap<Class<?>, InternalPluginBase>();
	private Map<Class<?>, InternalPluginBase> mInjectedPluginJSObj = new HashMap<Class<?>, InternalPluginBase>();
	/**
	 * Every view added through addViewToRootLayout except the main view, so releaseResource can
	 * remove them.
	 */
	private Set<View> mViewList = new HashSet<View>();
	private String mName; // 当前Window的Name
	/**
	 * While true, openPopover keeps retrying and back() does nothing.
	 */
	private boolean mAnimating;
	/**
	 * Black and fully transparent at first; its alpha is set through the slide-back cover methods.
	 */
	private View mCoverView;
	private RelativeLayout mRootLayout;
	/**
	 * Handle returned by SystemUtil.showSplash and passed back to removeSplash.
	 */
	private int mSplashIndex;
	private boolean isSlideable = true;

	/**
	 * Sets neither mRootLayout nor mName. init() therefore needs the main view to exist already
	 * before it can load a page.
	 */
	RDCloudWindow(RDCloudComponent component) {
		super(App.getInstance());
		setId(RDResourceManager.getInstance().getId("rd_cloud_window"));
		mParentComponent = component;
	}

	public RDCloudWindow(RDCloudComponent component, String name, int type,
			String data) {
		super(App.getInstance());

		setId(RDResourceManager.getInstance().getId("rd_cloud_window"));
		// The root layout is added before the cover view, so the cover is drawn above the main
		// view, the bars and every popover.
		mRootLayout = new RelativeLayout(component.getContext());
		addView(mRootLayout);
		mCoverView = new View(component.getContext());
		mCoverView.setBackgroundColor(Color.BLACK);
		mCoverView.setAlpha(0.0f);
		addView(mCoverView, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mParentComponent = component;
		mName = name;

		setBackgroundColor(Color.WHITE);
		// Must run last, because openWindow reads mParentComponent and adds views to mRootLayout.
		openWindow(name, type, data);
	}

	/**
	 * Reloads a window that already has a main view. It re-binds that view to this window, resumes
	 * it, sets it as its own refresh listener and loads a full-size page from the given name, type
	 * and data.
	 */
	public void init(RDCloudComponent comp, String name, int type, String data) {
		setId(RDResourceManager.getInstance().getId("rd_cloud_window"));
		mParentComponent = comp;
		mName = name;
		RDCloudWindowInfo info = new RDCloudWindowInfo();
		info.windowName = name;
		info.componentName = mParentComponent.getName();
		info.width = -1;
		info.height = -1;
		info.type = type;
		info.data = data;
		mMainView.getRefreshableView().init(this);
		RDCloudView view = mMainView.getRefreshableView();
		view.resume();
		mMainView.setOnRefreshListener(view);
		view.load(info);
	}

	public void openPopover(final String popWindowName, final Rect rect,
			final int type, final String data, final String bgColor) {
		// While the window is animating, the call is posted again every 50 ms with the same
		// arguments until the animation flag clears.
		if (isAnimating()) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					openPopover(popWindowName, rect, type, data, bgColor);
				}
			}, 50);
		} else {
			final RDCloudWindowInfo info = new RDCloudWindowInfo();
			info.windowName = mMainView.getRefreshableView().getWindowName();
			info.componentName = mParentComponent.getName();
			info.width = rect.width();
			// A width or height of zero or less becomes -1, which is LayoutParams.MATCH_PARENT.
			// For example, a rect of (0, 100, 0, 400) gives a popover of full width and 300 px
			// height, placed 100 px from the top.
			if (rect.width() <= 0)
				info.width = -1;
			info.height = rect.height();
			if (rect.height() <= 0)
				info.height = -1;
			info.type = type;
			info.data = data;
			PullToRefreshWebView popView = findPopByName(popWindowName);
			// 如果当前PopView已经在最顶层了，则不需要再进行动画了
			boolean isTop = getChildAt(getChildCount() - 1) == popView;
			if (popView != null) // 说明已经存在此PopView
			{
				// For a popover that already exists, the rect is applied again and the popover is
				// raised to the top. Its enter animation then plays together with the exit
				// animation of the popover that is now second from the top.
				if (!isTop) {
					LayoutParams lp = new LayoutParams(info.width, info.height);
					lp.leftMargin = rect.left;
					lp.topMargin = rect.top;
					popView.setLayoutParams(lp);
					bringToFront(popWindowName);
					AnimatorSet as = new AnimatorSet();
					as.play(popView.getRefreshableView().getPopoverEnterAnim(
							popView));
					if (mPopupList.size() > 1) {
						PullToRefreshWebView lastPop = mPopupList
								.get(mPopupList.size() - 2);
						as.play(lastPop.getRefreshableView()
								.getPopoverExitAnim(lastPop));
					}
					as.start();
				}
			} else {
				// Uses a pooled popover when one is available; closed popovers are returned to
				// this pool by closePopover.
				popView = ReusedPool.getInstance().takePopover();
				if (popView == null) {
					popView = new PullToRefreshWebView(this);
				} else {
					popView.getRefreshableView().init(this);

				}
				// A colour that Color.parseColor cannot read makes it throw
				// IllegalArgumentException.
				if (!TextUtils.isEmpty(bgColor)) {
					popView.getRefreshableView().setBackgroundColor1(
							Color.parseColor(bgColor));
				}
				popView.getRefreshableView().setPopName(popWindowName);
				popView.setOnRefreshListener(popView.getRefreshableView());
				LayoutParams lp = new LayoutParams(info.width, info.height);
				lp.leftMargin = rect.left;
				lp.topMargin = rect.top;
				// Plugins are registered before load, so both managers' plugins are in place when
				// loading starts.
				registerPlugins(popView.getRefreshableView());
				popView.getRefreshableView().load(info);
				boolean async = isAnimating();

				// Under CrossWalk the popover starts out invisible, and changePopVisibility does
				// nothing on that engine.
				if (RDCloudOriginalView.isCrossWalk()) {
					popView.setVisibility(View.INVISIBLE);
				}

				// If the window is animating at this point, the popover is shown at once with
				// animType -1, so no animation plays.
				if (async) {
					addViewToRootLayout(popView, lp);
					beginPopover(popView, info, rect, -1);
				} else {

					// Nearly transparent rather than zero alpha: the page is attached and loads
					// while unseen until beginPopover runs.
					popView.setAlpha(0.0001f);
					addViewToRootLayout(popView, lp);
					final PullToRefreshWebView popover = popView;
					// 页面加载完成或超时后再开始显示popover
					final LocalBroadcastManager lbm = LocalBroadcastManager
							.getInstance(popView.getContext());
					final IntentFilter filter = new IntentFilter(
							RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED);
					// Whichever comes first, the load-finished broadcast for this popover's name
					// or the 300 ms timeout, reveals it. The second call to beginPopover is a
					// no-op because the popover is already in mPopupList.
					lbm.registerReceiver(new BroadcastReceiver() {
						@Override
						public void onReceive(Context context, Intent intent) {
							if (RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED
									.equals(intent.getAction())
									&& popover
											.getRefreshableView()
											.getName()
											.equals(intent
													.getStringExtra(RDCloudViewClientDelegate.RDCLOUD_POPOVER_NAME))) {
								lbm.unregisterReceiver(this);
								postDelayed(new Runnable() {
									@Override
									public void run() {
										beginPopover(popover, info, rect, 0);
									}
								}, 0);
							}
						}
					}, filter);
					popover.postDelayed(new Runnable() {
						@Override
						public void run() {
							beginPopover(popover, info, rect, 0);
						}
					}, 300);

				}
			}
		}
	}

	/**
	 * Adds the popover to the top of mPopupList once only. With animType -1 it becomes opaque at
	 * once and the app splash is closed. Otherwise the exit animation of the previous top popover
	 * and this one's enter animation are played together; either may be null and is then left out.
	 */
	private void beginPopover(final PullToRefreshWebView popover,
			RDCloudWindowInfo info, Rect rect, int animType) {
		if (!mPopupList.contains(popover)) {
			PullToRefreshWebView lastPopover = null;
			if (mPopupList.size() > 0) {
				lastPopover = mPopupList.peekLast();
			}
			mPopupList.addLast(popover);
			AnimatorSet as = new AnimatorSet();
			if (animType > -1) {
				if (lastPopover != null) {
					ObjectAnimator oa = lastPopover.getRefreshableView()
							.getPopoverExitAnim(lastPopover);
					if (oa != null) {
						as.play(oa);
					}
				}
				ObjectAnimator oa = popover.getRefreshableView()
						.getPopoverEnterAnim(popover);
				if (oa != null) {
					as.play(oa);
				}
			} else {
				popover.setAlpha(1.f);
				App.getInstance().getContainer().closeSplash();
			}
			as.start();
		}
	}

	/**
	 * Sets covered popovers to GONE, based on their current bounds and their child order in
	 * mRootLayout. When two rects are equal, the lower one is hidden if the upper one is opaque.
	 * When one rect contains the other, the inner one is hidden if the outer one is visible,
	 * opaque and above it. The given popover is only skipped as the outer candidate, so it can
	 * still be hidden itself.
	 */
	public void changePopVisibility(PullToRefreshWebView popover) {
		if (mPopupList.isEmpty())
			return;

		if (RDCloudOriginalView.isCrossWalk()) {
			return;
		}

		// 找到包含this rect
		List<Pair<PullToRefreshWebView, RectF>> rectList = new ArrayList<>();

		// Each popover's bounds are computed once from its position and size, so every pair
		// compares the same snapshot.
		for (PullToRefreshWebView p : mPopupList) {
			rectList.add(new Pair<PullToRefreshWebView, RectF>(p, new RectF(p
					.getX(), p.getY(), p.getX() + p.getWidth(), p.getY()
					+ p.getHeight())));
		}

		for (Pair<PullToRefreshWebView, RectF> p1 : rectList) {
			if (popover == p1.first) {
				continue;
			}

			RectF rf1 = p1.second;
			for (Pair<PullToRefreshWebView, RectF> p2 : rectList) {
				RectF rf2 = p2.second;
				// Identity check that skips comparing a popover with itself; equal but separate
				// rects are handled below.
				if (rf1 == rf2) {
					continue;
				}

				int index1 = mRootLayout.indexOfChild(p1.first);
				int index2 = mRootLayout.indexOfChild(p2.first);

				if (rf1.equals(rf2)) {
					if (index1 > index2) {
						if (isPopoverBackgroundOpaque(p1.first)) {
							if (p2.first.getVisibility() != View.GONE) {
								p2.first.setVisibility(View.GONE);
							}
						}
					} else {
						if (isPopoverBackgroundOpaque(p2.first)) {
							if (p1.first.getVisibility() != View.GONE) {
								p1.first.setVisibility(View.GONE);
							}
						}
					}
					continue;
				}

				// Example: A at (0,0)-(100,100) is child 3 and B at (10,10)-(50,50) is child 2. A
				// contains B and is above it, so B becomes GONE if A is visible and opaque. If A
				// were child 1, nothing would change.
				if (rf1.contains(rf2)) {
					if (p1.first.getVisibility() == View.VISIBLE) {
						if (isPopoverBackgroundOpaque(p1.first)) {
							if (index1 > index2) {
								p2.first.setVisibility(View.GONE);
							}
						}
					}
					continue;
				}

				if (rf2.contains(rf1)) {
					if (p2.first.getVisibility() == View.VISIBLE) {
						if (isPopoverBackgroundOpaque(p2.first)) {
							if (index2 > index1) {
								p1.first.setVisibility(View.GONE);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * A popover counts as opaque unless both it and its inner page view have a background and
	 * either background's alpha is below 1. If either background is null, the popover is treated
	 * as opaque.
	 */
	private boolean isPopoverBackgroundOpaque(PullToRefreshWebView popover) {
		boolean result = true;
		if (popover.getBackground() != null
				&& popover.getRefreshableView().getSelfView().getBackground() != null) {
			result &= DrawableUtil.getAlphaCompat(popover.getBackground()) >= 1.f;
			result &= DrawableUtil.getAlphaCompat(popover
					.getRefreshableView().getSelfView().getBackground()) >= 1.f;
		}
		return result;
	}

	public RDCloudView getmMainView() {
		return mMainView.getRefreshableView();
	}

	/**
	 * The page is sent to the background and destroyed before anything is removed. lastPopover is
	 * the one just below in mPopupList; index 0 or -1 leaves it null. With anim > -1 the popover
	 * fades from alpha 1 to 0 over 300 ms and stays in mPopupList until the fade ends, so lookups
	 * by name still find it during the fade.
	 */
	public void closePopover(String popName, final int anim) {
		final PullToRefreshWebView popView = findPopByName(popName);
		if (popView != null) {
			popView.getRefreshableView().onBackground();
			popView.getRefreshableView().onDestroy();
			int index = mPopupList.indexOf(popView);
			PullToRefreshWebView lastPopover = null;
			if (index > 0) {
				lastPopover = mPopupList.get(index - 1);
			}
			if (anim > -1) {
				ObjectAnimator oa = ObjectAnimator.ofFloat(popView, "alpha",
						1.f, 0.f);
				oa.setDuration(300);
				oa.setInterpolator(new AccelerateInterpolator());
				final PullToRefreshWebView view = lastPopover;
				oa.addListener(new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animation) {
						// The popover below, if hidden as covered, is shown again as soon as the
						// fade starts, so it shows through while this one disappears.
						if (view != null && view.getVisibility() == GONE) {
							view.setVisibility(VISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animator animation) {
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						ReusedPool.getInstance().addPopoverToPool(popView);
						mRootLayout.removeView(popView);
						popView.getRefreshableView().destroy();
						mPopupList.remove(popView);
					}

					@Override
					public void onAnimationCancel(Animator animation) {
					}
				});
				oa.start();
			} else {
				// Without animation, a popover hidden as covered is shown again before the top one
				// is removed.
				if (lastPopover != null && lastPopover.getVisibility() == GONE) {
					lastPopover.setVisibility(VISIBLE);
				}

				ReusedPool.getInstance().addPopoverToPool(popView);

				mRootLayout.removeView(popView);
				// Destruction is posted to run after the current message, once the view has been
				// removed. The window posts it: the removed view is detached and would hold it.
				postDelayed(new Runnable() {

					@Override
					public void run() {
						popView.getRefreshableView().destroy();
					}
				}, 0);
				mPopupList.remove(popView);
			}
		}
	}

	/**
	 * Builds a new full-size main view and removes the previous one from the root layout. Type 2
	 * wraps the page in a title bar and a navigation bar.
	 */
	public void openWindow(String windowName, int type, String data) {
		RDCloudWindowInfo info = new RDCloudWindowInfo();
		info.windowName = windowName;
		info.componentName = mParentComponent.getName();
		info.width = -1;
		info.height = -1;
		info.type = type;
		info.data = data;

		if (mMainView != null)
			mRootLayout.removeView(mMainView);
		// Assigned before it is added, so addViewToRootLayout sees it as the main view and keeps
		// it out of mViewList.
		mMainView = new PullToRefreshWebView(this);
		if (type == 2) {
			addTopBottomBar(mMainView);
		} else {
			addViewToRootLayout(mMainView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		RDCloudView view = mMainView.getRefreshableView();
		mMainView.setOnRefreshListener(view);
		view.load(info);
	}

	/**
	 * Makes the window clickable and focusable, adds a title bar at the top and a
	 * back/reload/forward bar at the bottom, then puts the page between them. Both bars take their
	 * height from the same url_bottom_bar_height dimension.
	 */
	private void addTopBottomBar(final PullToRefreshWebView webView) {
		setClickable(true);
		setFocusable(true);
		RDResourceManager rdrm = RDResourceManager.getInstance();
		RelativeLayout titleBar = (RelativeLayout) LayoutInflater.from(
				getContext()).inflate(
				rdrm.getLayoutId("layout_url_title_bar"), null);
		LayoutParams titleBarLp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				getContext()
						.getResources()
						.getDimensionPixelSize(
								rdrm.getResDimenId("url_bottom_bar_height")));

		titleBarLp.addRule(ALIGN_PARENT_TOP, TRUE);
		addViewToRootLayout(titleBar, titleBarLp);
		mHttpTitleTV = (TextView) titleBar.findViewById(rdrm
				.getId("type_url_title_bar_title"));
		mHttpProgressBar = (ProgressBar) titleBar.findViewById(rdrm
				.getId("type_url_top_bar_progress"));
		ImageView backButton = (ImageView) titleBar.findViewById(rdrm
				.getId("type_url_title_bar_back"));
		// The title bar's back button closes the whole window, while the bottom bar's left button
		// goes back in the page history.
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});

		RelativeLayout bottomBar = (RelativeLayout) LayoutInflater.from(
				getContext()).inflate(
				rdrm.getLayoutId("layout_url_bottom_bar"), null);
		LayoutParams bottomBarLp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				getContext()
						.getResources()
						.getDimensionPixelSize(
								rdrm.getResDimenId("url_bottom_bar_height")));
		bottomBarLp.addRule(ALIGN_PARENT_BOTTOM, TRUE);
		addViewToRootLayout(bottomBar, bottomBarLp);

		ImageView leftButton = (ImageView) bottomBar.findViewById(rdrm
				.getId("type_url_bottom_bar_left"));
		ImageView centerButton = (ImageView) bottomBar.findViewById(rdrm
				.getId("type_url_bottom_bar_center"));
		ImageView rightButton = (ImageView) bottomBar.findViewById(rdrm
				.getId("type_url_bottom_bar_right"));
		OnClickListener listener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v.getId() == rdrm.getId("type_url_bottom_bar_left")) {// back
					webView.getRefreshableView().goBack();
				}
				else if (v.getId() == rdrm.getId("type_url_bottom_bar_center")) {// reload
					webView.getRefreshableView().reload();

				}
				if (v.getId() == rdrm.getId("type_url_bottom_bar_right")) {// forward
					webView.getRefreshableView().goForward();
				}
			}
		};

		leftButton.setOnClickListener(listener);
		centerButton.setOnClickListener(listener);
		rightButton.setOnClickListener(listener);

		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The ABOVE and BELOW rules use the ids of the inflated bar roots, so the page fills only
		// the space between the two bars.
		lp.addRule(RelativeLayout.ABOVE, bottomBar.getId());
		lp.addRule(RelativeLayout.BELOW, titleBar.getId());
		addViewToRootLayout(webView, lp);
	}

	/**
	 * Does nothing unless a type 2 window has built its title bar.
	 */
	public void setHttpTitle(String title) {
		if (mHttpTitleTV != null) {
			mHttpTitleTV.setText(title);
		}
	}

	/**
	 * Only updates a bar that exists, which means type 2 windows.
	 */
	public void setHttpProgress(int progress) {
		if (mHttpProgressBar != null) {
			mHttpProgressBar.setProgress(progress);
			if (progress >= 100) {
				if (mHttpProgressBar.getVisibility() != View.GONE) {
				}
			}
		}
	}

	/**
	 * Hands the window to the parent component to remove, with the given animation type.
	 */
	public void closeWindow(String windowName, int animType) {
		for (PullToRefreshWebView ptrw : mPopupList) {
			if (ptrw != mPopupList.getFirst()) {
				removeView(ptrw);
			}
		}
		mParentComponent.removeWindow(this, animType);
	}

	/**
	 * Runs the script in the main page of a window found by name through the parent component; if
	 * no window has that name, nothing runs.
	 */
	public void evaluateJavascript(String targetWindowName, String script) {
		RDCloudWindow destWindow = findWindowByName(targetWindowName);
		if (destWindow != null) {
			destWindow.mMainView.getRefreshableView()
					.evaluateJavascript(script, null);
		}
	}

	public void evalutateJavascript(String script) {
		mMainView.getRefreshableView().evaluateJavascript(script, null);
	}

	public void evaluatePopJavascript(String windowName, String popName,
			String script) {
		RDCloudWindow window = findWindowByName(windowName);
		if (window != null) {
			PullToRefreshWebView pop = findPopView(window.mPopupList, popName);
			if (pop != null) {
				pop.getRefreshableView()
						.evaluateJavascript(script, null);
			}
		}
	}

	public void evaluatePopJavascript(String popName, String script) {
		PullToRefreshWebView pop = findPopView(mPopupList, popName);
		if (pop != null) {
			pop.getRefreshableView().evaluateJavascript(script, null);
		}
	}

	/**
	 * Routes by which names are given. With neither, the script runs in this window's main page;
	 * with both, in that popover of the named window; with only popName, in this window's popover;
	 * with only winName, in that window's main page. A target that is not found is ignored.
	 */
	void evalutateJavascript(String winName, String popName, String js) {
		if (TextUtils.isEmpty(winName) && TextUtils.isEmpty(popName)) {
			evalutateJavascript(js);
		} else if (!TextUtils.isEmpty(popName) && !TextUtils.isEmpty(winName)) {
			evaluatePopJavascript(winName, popName, js);
		} else if (!TextUtils.isEmpty(popName)) {
			PullToRefreshWebView pop = findPopView(mPopupList, popName);
			if (pop != null) {
				pop.getRefreshableView().evaluateJavascript(js, null);
			}
		} else if (!TextUtils.isEmpty(winName)) {
			evaluateJavascript(winName, js);
		}
	}

	/**
	 * Returns the first popover whose pop name matches, or null. Unlike findPopByName, it searches
	 * whichever list it is given, which may belong to another window.
	 */
	private PullToRefreshWebView findPopView(
			List<PullToRefreshWebView> popupList, String popName) {
		PullToRefreshWebView curView = null;
		for (PullToRefreshWebView v : popupList) {
			String tname = v.getRefreshableView().getPopName();
			if (tname.equals(popName)) {
				curView = v;
				break;
			}
		}
		return curView;
	}

	/**
	 * Inserts the popover at the root-layout index of the lowest remaining popover, which puts it
	 * just below that one. It then becomes the first entry in mPopupList. With no other popovers
	 * it is added at the end of the root layout.
	 */
	public void sendPopoverToBack(String popName) {
		final PullToRefreshWebView pop = findPopByName(popName);
		if (pop != null) {
			mRootLayout.removeView(pop);
			mPopupList.remove(pop);
			if (mPopupList.isEmpty()) {
				addViewToRootLayout(pop);
			} else {
				PullToRefreshWebView tempView = mPopupList.getFirst();
				final int index = mRootLayout.indexOfChild(tempView);
				addViewToRootLayout(pop, index);
			}
			mPopupList.addFirst(pop);
		}
	}

	/**
	 * 此代码处理当前window的pop置前
	 * 
	 * @param popName
	 */
	public void bringToFront(String popName) {
		PullToRefreshWebView pop = null;
		for (PullToRefreshWebView v : mPopupList) {
			String tName = v.getRefreshableView().getPopName();
			if (tName.equals(popName)) {
				pop = v;
				break;
			}
		}
		if (pop != null) {
			pop.bringToFront();
			// Before KitKat, View.bringToFront does not lay out or redraw the parent by itself, so
			// the parent is asked to do both.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				ViewParent p = pop.getParent();
				if (p instanceof View) {
					View pv = (View) p;
					pv.requestLayout();
					pv.invalidate();
				}
			}
			// Moving it to the end of the list keeps the list order the same as the child order
			// before visibility is worked out again.
			mPopupList.remove(pop);
			mPopupList.add(pop);

			changePopVisibility(pop);
		}
	}

	/**
	 * 过程代码，有些地方需要设置另一个window的pop 置前
	 * 
	 * @param windowName
	 * @param popName
	 */
	public void bringToFront(String windowName, String popName) {
		// Does the same as the one-name overload, but on another window's popovers and without the
		// pre-KitKat parent refresh.
		RDCloudWindow window = findWindowByName(windowName);
		if (window != null) {
			PullToRefreshWebView pop = null;
			for (PullToRefreshWebView v : window.mPopupList) {
				String tName = v.getRefreshableView().getPopName();
				if (tName.equals(popName)) {
					pop = v;
					break;
				}
			}
			if (pop != null) {
				pop.bringToFront();
				window.mPopupList.remove(pop);
				window.mPopupList.add(pop);

				window.changePopVisibility(pop);
			}
		}
	}

	/**
	 * 两个名字必同属于一个window
	 * 
	 * @param curPopName
	 *            设置在destPopName上层的
	 * @param destPopName
	 *            ...
	 */
	public void bringPopoverToAbove(String curPopName, String destPopName) {
		// Finds both popovers in one pass. Because of the else-if, a popover is only ever taken as
		// curPop when both names match it.
		PullToRefreshWebView curPop = null;
		PullToRefreshWebView destPop = null;
		for (int i = 0; i < mPopupList.size(); ++i) {
			PullToRefreshWebView v = mPopupList.get(i);
			String popName = v.getRefreshableView().getPopName();
			if (popName.equals(curPopName)) {
				curPop = v;
			} else if (popName.equals(destPopName)) {
				destPop = v;
			}
			if (curPop != null && destPop != null) {
				break;
			}
		}

		if (curPop != null && destPop != null) {
			mRootLayout.removeView(curPop);

			// The index is read after curPop is removed. Example: children [main, A, B, C], moving
			// A above C. Removing A gives [main, B, C]; C is at 2, so A goes in at 3, giving
			// [main, B, C, A]. The list is updated the same way.
			int destIndex = mRootLayout.indexOfChild(destPop) + 1;
			if (destIndex != -1) {
				addViewToRootLayout(curPop, destIndex);
			}
			mPopupList.remove(curPop);
			int destObjIndex = mPopupList.indexOf(destPop) + 1;
			mPopupList.add(destObjIndex, curPop);

			changePopVisibility(curPop);
		}
	}

	/**
	 * 两个名字必同属于一个window
	 * 
	 * @param curPopName
	 *            设置在destPopName下层的
	 * @param destPopName
	 *            ...
	 */
	public void bringPopoverToBelow(String curPopName, String destPopName) {
		// Inserting at destPop's own index pushes destPop up by one. Example: [main, A, B, C],
		// moving C below A. Removing C leaves A at 1; C goes in at 1, giving [main, C, A, B].
		PullToRefreshWebView curPop = null;
		PullToRefreshWebView destPop = null;
		for (int i = 0; i < mPopupList.size(); ++i) {
			PullToRefreshWebView v = mPopupList.get(i);
			String popName = v.getRefreshableView().getPopName();
			if (popName.equals(curPopName)) {
				curPop = v;
			} else if (popName.equals(destPopName)) {
				destPop = v;
			}
			if (curPop != null && destPop != null) {
				break;
			}
		}

		if (curPop != null && destPop != null) {
			mRootLayout.removeView(curPop);

			int viewIndex = mRootLayout.indexOfChild(destPop);
			if (viewIndex != -1) {
				addViewToRootLayout(curPop, viewIndex);
			}

			mPopupList.remove(curPop);
			mPopupList.add(mPopupList.indexOf(destPop), curPop);
			changePopVisibility(curPop);
		}
	}

	private RDCloudWindow findWindowByName(String name) {
		return mParentComponent.findWindowByName(name);
	}

	/**
	 * Default answer, which subclasses can override.
	 */
	protected boolean needExit() {
		return true;
	}

	/**
	 * Registers the view with the framework manager first and then with the plugin manager.
	 */
	private void registerPlugins(RDCloudView rdView) {
		PluginManagerBase fm = RDCloudApplication.getApp().getFrameworkManager();
		fm.registerPlugin(rdView);

		PluginManagerBase pm = RDCloudApplication.getApp().getPluginManager();
		pm.registerPlugin(rdView);
	}

	/**
	 * Closes each popover without animation, working from a copy because closePopover removes
	 * entries from mPopupList.
	 */
	public void closeAllPopovers() {
		List<PullToRefreshWebView> popups = new ArrayList<PullToRefreshWebView>(
				mPopupList);
		for (PullToRefreshWebView ptrw : popups) {
			closePopover(ptrw.getRefreshableView().getPopName(), -1);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Only plugins with window scope get onDestroy; the others are just dropped from the maps. It
	 * then removes the tracked views and empties the popover list.
	 */
	public final void releaseResource() {
		// 千万记住，需要在这里回收所有的Plugin资源
		Iterator<InternalPluginBase> iterator = mInjectedFMJSObj.values()
				.iterator();
		while (iterator.hasNext()) {
			InternalPluginBase base = iterator.next();
			if (base.getPluginData().mScope == PluginData.Scope.window) {
				base.onDestroy();
			}
		}
		mInjectedFMJSObj.clear();
		iterator = mInjectedPluginJSObj.values().iterator();
		while (iterator.hasNext()) {
			InternalPluginBase base = iterator.next();
			if (base.getPluginData().mScope == PluginData.Scope.window) {
				base.onDestroy();
			}
		}
		mInjectedPluginJSObj.clear();
		Iterator<View> viewIterator = mViewList.iterator();
		while (viewIterator.hasNext()) {
			View view = viewIterator.next();
			removeView(view);
		}
		mViewList.clear();

		mPopupList.clear();

	}

	public String getName() {
		return mName;
	}

	/**
	 * Going back is refused while a window animation is running.
	 */
	public boolean canBack() {
		return !isAnimating();
	}

	public void back() {
		if (canBack()) {
			closeWindow(getName(), 0);
		}
	}

	/**
	 * 
	 * @param animType
	 *            关闭窗口时的动画类型
	 */
	public void back(int animType) {
		// Unlike back(), this does not check the animation flag.
		closeWindow(getName(), animType);
	}

	public RDCloudComponent getRDCloudComponent() {
		return mParentComponent;
	}

	protected void onLoad() {
		mMainView.getRefreshableView().onLoad();
	}

	/**
	 * Popovers are resumed first and the main page last; onBackground uses the same order.
	 */
	protected void onForeground() {
		for (PullToRefreshWebView pwv : mPopupList) {
			pwv.getRefreshableView().onForeground();
		}
		mMainView.getRefreshableView().onForeground();
	}

	protected void onBackground() {
		for (PullToRefreshWebView pwv : mPopupList) {
			pwv.getRefreshableView().onBackground();
		}
		mMainView.getRefreshableView().onBackground();
	}

	/**
	 * Destroys only the popover pages; the main page is not touched here.
	 */
	protected void onDestroy() {

		for (PullToRefreshWebView pwv : mPopupList) {
			pwv.getRefreshableView().onDestroy();
			pwv.getRefreshableView().destroy();
		}
	}

	public void onWindowSizeChanged(Configuration newConfig) {
		for (PullToRefreshWebView pwv : mPopupList) {
			pwv.getRefreshableView().onSizeChanged(newConfig);
		}
		mMainView.getRefreshableView().onSizeChanged(newConfig);
	}

	/**
	 * Casts to MarginLayoutParams, so the parent's layout params must be of that type or a
	 * subclass. Without params, fresh ones are created with the given size.
	 */
	public void setWindowFrame(int x, int y, int width, int height) {
		MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
		if (lp == null) {
			lp = new MarginLayoutParams(width, height);
		} else {
			lp.width = width;
			lp.height = height;
		}
		lp.leftMargin = x;
		lp.topMargin = y;

		setLayoutParams(lp);
	}

	/**
	 * Zero width or height means full size. For example, setPopFrame("p", 10, 20, 0, 300) gives a
	 * MATCH_PARENT width, a height of 300 and margins of 10 and 20. A popover that is not found is
	 * ignored.
	 */
	public void setPopFrame(String popName, int x, int y, int width, int height) {
		PullToRefreshWebView pop = findPopView(mPopupList, popName);
		if (pop != null) {
			LayoutParams lp = (LayoutParams) pop.getLayoutParams();
			if (lp == null)
				lp = new LayoutParams(width, height);
			else {
				lp.width = width;
				lp.height = height;
			}
			if (lp.width == 0)
				lp.width = LayoutParams.MATCH_PARENT;
			if (lp.height == 0)
				lp.height = LayoutParams.MATCH_PARENT;
			lp.leftMargin = x;
			lp.topMargin = y;
			pop.setLayoutParams(lp);
		}

	}

	/**
	 * Uses INVISIBLE, so the window keeps its place in the layout while hidden.
	 */
	public void setWindowVisible(boolean visible) {
		setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Puts the requesting page's index into bits 8 to 15 of pathCode, using 255 for the main page;
	 * the low byte holds the plugin id. Example: popover 2 with plugin 7 gives 2<<8 | 7 = 519. The
	 * main page with plugin 7 gives 65280 | 7 = 65287. This assumes a plugin id below 256 and
	 * fewer than 255 popovers. The shifted index is also passed on as its own argument.
	 */
	public void startActivityForResult(RDCloudView view, Intent intent,
			int requestCode, int pathCode) {
		int viewIndex = 255;
		if (view != mMainView.getRefreshableView()) {
			for (int i = 0; i < mPopupList.size(); ++i) {
				if (mPopupList.get(i).getRefreshableView() == view) {
					viewIndex = i;
					break;
				}
			}
		}

		viewIndex <<= 8;
		pathCode |= viewIndex;

		getRDCloudComponent().startActivityForResult(this,
				viewIndex, intent, requestCode, pathCode);
	}

	public void onActivityResult(int pathCode, int requestCode, int resultCode,
			Intent data) {
		// Decodes 519 as page 2 and plugin 7. The popover is found by its current list position,
		// so the stack must not have been reordered or shortened since the request, or another
		// popover gets the result (or get throws).
		int viewIndex = (pathCode >> 8) & 0xff;
		PullToRefreshWebView rdView = null;
		if (viewIndex == 255) {
			rdView = mMainView;
		} else {
			rdView = mPopupList.get(viewIndex);
		}

		int pluginId = pathCode & 0xff;

		Map<Integer, InternalPluginBase> map = rdView.getRefreshableView()
				.getInjectedFMJSObj();
		InternalPluginBase base = map.get(pluginId);
		if (base != null) {
			base.onActivityResult(requestCode, resultCode, data);
		}

		// Both the framework plugin and the other plugin with this id receive the result.
		map = rdView.getRefreshableView().getInjectedPluginJSObj();
		base = map.get(pluginId);
		if (base != null) {
			base.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void requestPermissions(RDCloudView view, String[] permissions,
			int requestCode, int pathCode) {
		int viewIndex = 255;
		if (view != mMainView.getRefreshableView()) {
			for (int i = 0; i < mPopupList.size(); ++i) {
				if (mPopupList.get(i).getRefreshableView() == view) {
					viewIndex = i;
					break;
				}
			}
		}

		viewIndex <<= 8;
		pathCode |= viewIndex;

		getRDCloudComponent().requestPermissions(this,
				permissions, requestCode, pathCode);
	}

	public void onRequestPermissionsResult(int pathCode, int requestCode,
			String[] permissions, int[] grantResults) {
		int viewIndex = (pathCode >> 8) & 0xff;
		PullToRefreshWebView rdView = null;
		if (viewIndex == 255) {
			rdView = mMainView;
		} else {
			rdView = mPopupList.get(viewIndex);
		}

		// The permission countdown is advanced before the result is dispatched, even when no
		// handler takes it.
		PluginManagerBase.countdownPermission();

		int pluginId = pathCode & 0xff;

		// 优先交给框架和插件管理器处理
		if (RDCloudApplication
				.getApp()
				.getFrameworkManager()
				.onRequestPermissionsResult(pluginId, requestCode, permissions,
						grantResults)) {
			return;
		}
		if (RDCloudApplication
				.getApp()
				.getPluginManager()
				.onRequestPermissionsResult(pluginId, requestCode, permissions,
						grantResults)) {
			return;
		}

		// 其次交给当前视图注入的插件
		Map<Integer, InternalPluginBase> map = rdView.getRefreshableView()
				.getInjectedFMJSObj();
		// Unlike onActivityResult, only one page plugin is notified: the framework plugin if it
		// exists, otherwise the other plugin.
		InternalPluginBase base = map.get(pluginId);
		if (base != null) {
			base.onRequestPermissionsResultInner(requestCode, permissions,
					grantResults);
		} else {
			map = rdView.getRefreshableView().getInjectedPluginJSObj();
			base = map.get(pluginId);
			if (base != null) {
				base.onRequestPermissionsResultInner(requestCode, permissions,
						grantResults);
			}
		}
	}

	public Map<Class<?>, InternalPluginBase> getInjectedFMJSObj() {
		return mInjectedFMJSObj;
	}

	public Map<Class<?>, InternalPluginBase> getInjectedPluginJSObj() {
		return mInjectedPluginJSObj;
	}

	/**
	 * Uses INVISIBLE rather than GONE, so this is separate from the GONE state that
	 * changePopVisibility sets.
	 */
	public void setPopoverVisible(String popName, boolean visible) {
		PullToRefreshWebView pop = findPopByName(popName);
		if (pop != null) {
			pop.setVisibility(visible ? VISIBLE : INVISIBLE);
		}
	}

	protected PullToRefreshWebView findPopByName(String popName) {
		PullToRefreshWebView curView = null;
		for (PullToRefreshWebView v : mPopupList) {
			String tname = v.getRefreshableView().getPopName();
			if (tname.equals(popName)) {
				curView = v;
				break;
			}
		}
		return curView;
	}

	public boolean isPopExist(String popName) {
		PullToRefreshWebView view = findPopByName(popName);
		return view != null;
	}

	/**
	 * Each overload adds the view to the root layout and records every view other than the main
	 * view in mViewList.
	 */
	public void addViewToRootLayout(View child) {
		mRootLayout.addView(child);

		if (child != mMainView)
			mViewList.add(child);
	}

	public void addViewToRootLayout(View child, int index) {
		mRootLayout.addView(child, index);
		if (child != mMainView)
			mViewList.add(child);
	}

	public void addViewToRootLayout(View child, int index,
			ViewGroup.LayoutParams params) {
		mRootLayout.addView(child, index, params);
		if (child != mMainView) {
			mViewList.add(child);
		}
	}

	public void addViewToRootLayout(View child, ViewGroup.LayoutParams params) {
		mRootLayout.addView(child, params);
		if (child != mMainView) {
			mViewList.add(child);
		}

	}

	public void addViewToRootLayout(View child, int width, int height) {
		mRootLayout.addView(child, width, height);
		if (child != mMainView)
			mViewList.add(child);
	}

	/**
	 * Returns the live list itself, so a caller's changes also change this window's stacking
	 * order.
	 */
	LinkedList<PullToRefreshWebView> getPopupList() {
		return mPopupList;
	}

	public boolean isAnimating() {
		return mAnimating;
	}

	public void setAnimating(boolean mAnimating) {
		this.mAnimating = mAnimating;
	}

	void setParentComponent(RDCloudComponent component) {
		mParentComponent = component;
	}

	public void showSplash() {
		mSplashIndex = SystemUtil.showSplash(mRootLayout, false);
	}

	public void showSplash(boolean force) {
		mSplashIndex = SystemUtil.showSplash(mRootLayout, force);
	}

	public void closeSplash() {
		// The splash is removed after a 300 ms delay when SystemUtil.isKitKat() is true, and after
		// 500 ms otherwise.
		SystemUtil.removeSplash(mSplashIndex, SystemUtil.isKitKat() ? 300 : 500);
	}

	private void hideAllPopover() {
		for (PullToRefreshWebView view : mPopupList) {
			view.setVisibility(GONE);
		}
	}

	private void showAllPopover() {
		for (PullToRefreshWebView view : mPopupList) {
			view.setVisibility(VISIBLE);
		}
	}

	/**
	 * Hides every popover and the main page view, except under CrossWalk.
	 */
	public final void hideAllWhileAnimating() {
		// Crosswalk问题
		if (!RDCloudOriginalView.isCrossWalk()) {
			hideAllPopover();
			getmMainView().getSelfView().setVisibility(GONE);
		}
	}

	/**
	 * Shows every popover again, including any that changePopVisibility had hidden as covered.
	 */
	public final void showAllAfterAnimate() {
		// Crosswalk问题
		if (!RDCloudOriginalView.isCrossWalk()) {
			showAllPopover();
			getmMainView().getSelfView().setVisibility(VISIBLE);
		}
	}

	@Override
	public final View getBaseView() {
		return this;
	}

	/**
	 * The slide-back helper reads and sets this cover alpha to dim the window while it is dragged.
	 */
	@Override
	public final float getCoverAlpha() {
		return mCoverView.getAlpha();
	}

	@Override
	public final void setCoverAlpha(float alpha) {
		mCoverView.setAlpha(alpha);
	}

	@Override
	public boolean isSlideBack() {
		return isSlideable;
	}

	@Override
	public void setSlideBack(boolean slideBack) {
		isSlideable = slideBack;
	}

}
