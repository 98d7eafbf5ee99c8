/*
 * Specializes PullToRefreshBase for RDCloudView content. It builds an RDCloudOriginalView as the
 * refreshable child, links the child back to this view as its refreshable parent, and keeps the
 * base header and footer loading layouts. It decides from the child's scroll position whether a
 * pull down or a pull up may start. Touch interception is handed to the base class only after four
 * checks on the child all decline.
 */
package com.jaltatia.mobile.hybridframework.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.jaltatia.mobile.hybridframework.engine.core.RDCloudOriginalView;

public class PullToRefreshWebView extends PullToRefreshBase<RDCloudView> {

    public PullToRefreshWebView(RDCloudWindow window) {
        this(window, null);
    }

    public PullToRefreshWebView(RDCloudWindow window, AttributeSet attrs) {
        this(window, attrs, 0);
    }

    /**
     * defStyle is accepted but not passed on, since only window and attrs reach the base
     * constructor.
     */
    public PullToRefreshWebView(RDCloudWindow window, AttributeSet attrs, int defStyle) {
        super(window, attrs);
    }

    @Override
    protected LoadingLayout createFooterLoadingLayout(Context context, AttributeSet attrs) {
        return super.createFooterLoadingLayout(context, attrs);
    }

    @Override
    protected LoadingLayout createHeaderLoadingLayout(Context context, AttributeSet attrs) {
        return super.createHeaderLoadingLayout(context, attrs);
    }

    @Override
    protected RDCloudView createRefreshableView(Context context, AttributeSet attrs) {
        RDCloudView webView = new RDCloudOriginalView(mWindow);
        webView.setRefresableParent(this);
        return webView;
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        RDCloudView refreshView = getRefreshableView();
        // Any check that reports true makes this method return false, so the gesture stays with
        // the child instead of starting a pull.
        if (refreshView.isChildrenRefreshable(event)) {
            // 子view可刷新时，不拦截触摸事件
            return false;
        }
        if (refreshView.isChildInterceptTouchEventEnabled(event)) {
            return false;
        }
        if (refreshView.isChildPullLoading(event)) {
            return false;
        }
        if (refreshView.isChildPullRefreshing(event)) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    protected boolean isReadyForPullDown() {
        // Pull down may start only when the page is scrolled exactly to its top.
        return mRefreshableView.getScrollTop() == 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        // Content height is multiplied by the zoom scale and floored. For example, a height of
        // 1000 at scale 1.5 gives 1500, and with a view height of 800, pull up is allowed once
        // scrollTop reaches 1500 − 800 − 1.5 = 698.5, so the scale also serves as a small
        // tolerance.
        double exactContentHeight = Math.floor(mRefreshableView.getContentHeight() * mRefreshableView.getScale());
        return mRefreshableView.getScrollTop() >= exactContentHeight - mRefreshableView.getHeight() -
                mRefreshableView.getScale();
    }
}
