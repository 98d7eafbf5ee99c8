package com.jaltatia.mobile.hybridframework.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The strip shown above (or below) the page while it is pulled; it only keeps its state.
 */
public class LoadingLayout extends FrameLayout implements ILoadingLayout {
	private State mState = State.NONE;

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onPull(float scale) {
	}

	@Override
	public State getState() {
		return mState;
	}

	@Override
	public void setState(State state) {
		mState = state;
	}

	@Override
	public int getContentSize() {
		return getHeight();
	}
}
