package com.jaltatia.mobile.hybridframework.engine;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The web view of one window or popover. It loads the page that a RDCloudWindowInfo names, keeps
 * the plugin instances injected for it and tells the page about the app's state.
 */
public abstract class RDCloudView extends WebView implements PullToRefreshBase.OnRefreshListener<RDCloudView>,
		IAppCallback {
	private static final int ANIM_DURATION = 300;
	private RDCloudWindow mWindow;
	private String mPopName;
	private PullToRefreshWebView mRefreshableParent;
	private final Map<Integer, InternalPluginBase> mInjectedFMJSObj = new HashMap<Integer, InternalPluginBase>();
	private final Map<Integer, InternalPluginBase> mInjectedPluginJSObj = new HashMap<Integer, InternalPluginBase>();

	public RDCloudView(RDCloudWindow window) {
		super(window.getContext());
		mWindow = window;
	}

	/**
	 * Moves this view to another window (a pooled view is reused this way).
	 */
	public void init(RDCloudWindow window) {
		mWindow = window;
		mPopName = null;
	}

	/**
	 * type 2 loads data as a URL; type 1 shows data as HTML; otherwise data is a page of the
	 * window's component, or a URL when it has a scheme.
	 */
	public void load(RDCloudWindowInfo info) {
		String data = info.data == null ? "" : info.data;
		String base = "file://" + mWindow.getRDCloudComponent().getComponentInfo().path + File.separator;
		if (info.type == 1) {
			loadDataWithBaseURL(base, data, "text/html", "utf-8", null);
		} else if (info.type == 2 || data.contains("://")) {
			loadUrl(data);
		} else {
			loadUrl(base + data);
		}
	}

	public void resume() {
		onResume();
		resumeTimers();
	}

	public void pause() {
		onPause();
	}

	public void onSizeChanged(Configuration newConfig) {
		evaluateJavascript("if(window.onSizeChanged){onSizeChanged();}", null);
	}

	@Override
	public void onForeground() {
		evaluateJavascript("if(window.onForeground){onForeground();}if(window.rd&&rd.onForeground){rd.onForeground();}", null);
	}

	@Override
	public void onBackground() {
		evaluateJavascript("if(window.onBackground){onBackground();}if(window.rd&&rd.onBackground){rd.onBackground();}", null);
	}

	@Override
	public void onDestroy() {
		evaluateJavascript("if(window.onDestroy){onDestroy();}if(window.rd&&rd.onDestroy){rd.onDestroy();}", null);
	}

	@Override
	public void onLoad() {
		evaluateJavascript("if(window.onLoad){onLoad();}if(window.rd&&rd.onLoad){rd.onLoad();}", null);
	}

	/**
	 * The view's plugins let go of it first; its own instances (not app-wide ones) end with it.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void destroy() {
		for (Map<Integer, InternalPluginBase> map : new Map[]{mInjectedFMJSObj, mInjectedPluginJSObj}) {
			for (InternalPluginBase plugin : map.values()) {
				plugin.onDeregistered(this);
				if (plugin.getScope() == PluginData.Scope.createNew) {
					plugin.onDestroy();
				}
			}
			map.clear();
		}
		super.destroy();
	}

	@Override
	public void onRefresh(PullToRefreshBase<RDCloudView> refreshView) {
		reload();
	}

	/**
	 * The popover's name for a popover, else the window's name.
	 */
	public String getName() {
		return mPopName != null ? mPopName : getWindowName();
	}

	public String getWindowName() {
		return mWindow.getName();
	}

	public String getPopName() {
		return mPopName;
	}

	public void setPopName(String popName) {
		mPopName = popName;
	}

	public RDCloudWindow getRDCloudWindow() {
		return mWindow;
	}

	public String getViewTitle() {
		return getTitle();
	}

	public ObjectAnimator getPopoverEnterAnim(PullToRefreshWebView popover) {
		ObjectAnimator oa = ObjectAnimator.ofFloat(popover, "alpha", 0.f, 1.f);
		oa.setDuration(ANIM_DURATION);
		return oa;
	}

	public ObjectAnimator getPopoverExitAnim(final PullToRefreshWebView popover) {
		ObjectAnimator oa = ObjectAnimator.ofFloat(popover, "alpha", 1.f, 1.f);
		oa.setDuration(ANIM_DURATION);
		oa.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mWindow.changePopVisibility(popover);
			}
		});
		return oa;
	}

	/**
	 * Slides the window in from the right; at the end it is no longer opening or animating.
	 */
	public ObjectAnimator getWindowEnterAnim(final RDCloudWindow window) {
		int width = window.getWidth() > 0 ? window.getWidth() : getResources().getDisplayMetrics().widthPixels;
		ObjectAnimator oa = ObjectAnimator.ofFloat(window, "translationX", width, 0.f);
		oa.setDuration(ANIM_DURATION);
		oa.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				window.getRDCloudComponent().removeOpenningWindow(window);
				window.setAnimating(false);
			}
		});
		return oa;
	}

	/**
	 * Moves the covered window a third of the way out to the left.
	 */
	public ObjectAnimator getWindowExitAnim(final RDCloudWindow window) {
		int width = window.getWidth() > 0 ? window.getWidth() : getResources().getDisplayMetrics().widthPixels;
		ObjectAnimator oa = ObjectAnimator.ofFloat(window, "translationX", 0.f, -width / 3.f);
		oa.setDuration(ANIM_DURATION);
		oa.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				window.setAnimating(false);
			}
		});
		return oa;
	}

	public void setBackgroundColor1(int color) {
		setBackgroundColor(color);
	}

	public View getSelfView() {
		return this;
	}

	public void setRefresableParent(PullToRefreshWebView parent) {
		mRefreshableParent = parent;
	}

	public boolean isChildrenRefreshable(MotionEvent event) {
		return false;
	}

	public boolean isChildInterceptTouchEventEnabled(MotionEvent event) {
		return false;
	}

	public boolean isChildPullLoading(MotionEvent event) {
		return false;
	}

	public boolean isChildPullRefreshing(MotionEvent event) {
		return false;
	}

	public int getScrollTop() {
		return getScrollY();
	}

	public boolean getLoadsImagesAutomatically() {
		return getSettings().getLoadsImagesAutomatically();
	}

	public void setLoadsImagesAutomatically(boolean load) {
		getSettings().setLoadsImagesAutomatically(load);
	}

	public void postRunnable(Runnable runnable) {
		post(runnable);
	}

	public Map<Integer, InternalPluginBase> getInjectedFMJSObj() {
		return mInjectedFMJSObj;
	}

	public Map<Integer, InternalPluginBase> getInjectedPluginJSObj() {
		return mInjectedPluginJSObj;
	}
}
