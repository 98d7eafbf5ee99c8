/*
 * Wraps a view made by the subclass and turns a downward drag that starts while isReadyForPullDown
 * is true into a pull-to-refresh gesture. onInterceptTouchEvent records where the touch began and
 * decides whether a pull has started; onTouchEvent then moves the view and updates the header
 * state. The two share mDownY and mPulling, so interception must see ACTION_DOWN before
 * onTouchEvent can work out a distance. On release the listener is told to refresh only if the
 * pull went far enough.
 */
package com.jaltatia.mobile.hybridframework.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds a refreshable view; pulling it down from its top further than the refresh distance and
 * letting go asks the listener to refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	protected RDCloudWindow mWindow;
	protected T mRefreshableView;
	private LoadingLayout mHeaderLayout;
	private OnRefreshListener<T> mRefreshListener;
	private float mDownY;
	private boolean mPulling;
	/**
	 * Smallest movement in pixels that counts as a drag, so small finger movements do not start a
	 * pull.
	 */
	private final int mTouchSlop;

	public PullToRefreshBase(RDCloudWindow window, AttributeSet attrs) {
		super(window.getContext(), attrs);
		mWindow = window;
		Context context = window.getContext();
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderLayout = createHeaderLoadingLayout(context, attrs);
		createFooterLoadingLayout(context, attrs);
		// Created after the header layout and added to fill this frame.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected LoadingLayout createHeaderLoadingLayout(Context context, AttributeSet attrs) {
		return new LoadingLayout(context, attrs);
	}

	protected LoadingLayout createFooterLoadingLayout(Context context, AttributeSet attrs) {
		return new LoadingLayout(context, attrs);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/**
	 * A pull can begin only while this returns true; it is checked on every move before the pull
	 * is taken over.
	 */
	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mRefreshListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The start point for all later distances; each new gesture clears the pull flag.
			mDownY = event.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// For example, with a slop of 8 and a touch that begins at y=100, a move to y=110
			// gives 10 > 8 and starts a pull if the view is ready. Once this method returns true,
			// the rest of the gesture goes to onTouchEvent.
			mPulling = event.getY() - mDownY > mTouchSlop && isReadyForPullDown();
			break;
		default:
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mPulling) {
			// When no pull is active, the frame handles the touch as usual.
			return super.onTouchEvent(event);
		}
		float distance = event.getY() - mDownY;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The threshold is a fifth of this view's height, using integer division. With a
			// height of 1000 it is 200, so a distance of 250 gives RELEASE_TO_REFRESH.
			mHeaderLayout.setState(distance > getHeight() / 5 ? ILoadingLayout.State.RELEASE_TO_REFRESH
					: ILoadingLayout.State.PULL_TO_REFRESH);
			// The view moves half as far as the finger, so a drag of 250 shifts it 125.
			mRefreshableView.setTranslationY(distance / 2);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mRefreshableView.setTranslationY(0);
			mPulling = false;
			if (mHeaderLayout.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH && mRefreshListener != null) {
				mHeaderLayout.setState(ILoadingLayout.State.REFRESHING);
				mRefreshListener.onRefresh(this);
			}
			mHeaderLayout.setState(ILoadingLayout.State.RESET);
			break;
		default:
			break;
		}
		// Every event of an active pull is consumed.
		return true;
	}
}
