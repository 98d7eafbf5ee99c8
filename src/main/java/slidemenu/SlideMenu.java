package slidemenu;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds a content view over a primary (left) and a secondary (right) menu. The content slides
 * right to show the primary menu and left to show the secondary one, as far as that menu's
 * width. A horizontal drag slides it, unless it starts in an ignore area, goes towards a locked
 * pane or a view under the finger can still scroll that way; while a menu shows, a tap on the
 * content closes it.
 */
public class SlideMenu extends ViewGroup {

	/** Name of the app's default ignore area. */
	public static final String IGNORE_AREA_FLAG = "slidemenu_default_ignore_area";

	private static final int STATE_CLOSED = 0;
	private static final int STATE_OPEN_PRIMARY = 1;
	private static final int STATE_OPEN_SECONDARY = 2;

	private static final int LOCK_PRIMARY = 1;
	private static final int LOCK_SECONDARY = 2;

	private static final int DURATION = 250;

	private View mContent;
	private View mPrimaryMenu;
	private View mSecondaryMenu;
	private ScrollDetectors.ScrollDetector mScrollDetector;

	private final Map<String, RectF> mIgnoreAreas = new LinkedHashMap<String, RectF>();
	private int mLocked;
	private int mState = STATE_CLOSED;
	/** The content's horizontal translation: positive shows the primary menu. */
	private float mOffset;
	private ValueAnimator mAnimator;

	private final int mTouchSlop;
	private float mDownX, mDownY, mDragStartOffset;
	private boolean mCanSlide, mDragging, mTapCloses;

	public SlideMenu(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		LayoutParams lp = (LayoutParams) (checkLayoutParams(params) ? params : generateLayoutParams(params));
		// Menus go below the content, so the content is drawn and touched first.
		switch (lp.role) {
			case LayoutParams.ROLE_PRIMARY_MENU:
				mPrimaryMenu = child;
				index = 0;
				break;
			case LayoutParams.ROLE_SECONDARY_MENU:
				mSecondaryMenu = child;
				index = 0;
				break;
			default:
				mContent = child;
				mScrollDetector = ScrollDetectors.forView(child);
				index = -1;
				break;
		}
		super.addView(child, index, lp);
		setOffset(mOffset);
	}

	public void addIgnoreArea(String name, RectF area) {
		mIgnoreAreas.put(name, area);
	}

	public void removeIgnoreArea(String name) {
		mIgnoreAreas.remove(name);
	}

	/** pane is "left", "right" or "all"; a locked pane can't be dragged open, only opened by open(). */
	public void lockSlidePane(String pane) {
		mLocked |= lockFlags(pane);
	}

	public void unlockSlidePane(String pane) {
		mLocked &= ~lockFlags(pane);
	}

	/** isSlideLeft slides the content left to show the secondary menu, else right to show the primary one. */
	public void open(boolean isSlideLeft, boolean animated) {
		if ((isSlideLeft ? mSecondaryMenu : mPrimaryMenu) != null) {
			moveTo(isSlideLeft ? STATE_OPEN_SECONDARY : STATE_OPEN_PRIMARY, animated);
		}
	}

	public void close(boolean animated) {
		moveTo(STATE_CLOSED, animated);
	}

	private static int lockFlags(String pane) {
		if ("left".equals(pane)) {
			return LOCK_PRIMARY;
		} else if ("right".equals(pane)) {
			return LOCK_SECONDARY;
		} else if ("all".equals(pane)) {
			return LOCK_PRIMARY | LOCK_SECONDARY;
		}
		return 0;
	}

	private static int widthOf(View menu) {
		return menu == null ? 0 : menu.getMeasuredWidth();
	}

	private float offsetOf(int state) {
		if (state == STATE_OPEN_PRIMARY) {
			return widthOf(mPrimaryMenu);
		} else if (state == STATE_OPEN_SECONDARY) {
			return -widthOf(mSecondaryMenu);
		}
		return 0;
	}

	private void moveTo(int state, boolean animated) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mState = state;
		float target = offsetOf(state);
		if (!animated || target == mOffset) {
			setOffset(target);
			return;
		}
		mAnimator = ValueAnimator.ofFloat(mOffset, target);
		mAnimator.setDuration(DURATION);
		mAnimator.setInterpolator(new DecelerateInterpolator());
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOffset((Float) animation.getAnimatedValue());
			}
		});
		mAnimator.start();
	}

	private void setOffset(float offset) {
		mOffset = offset;
		if (mContent != null) {
			mContent.setTranslationX(offset);
		}
		// Only the menu being shown is visible, so the other can't show through or take touches.
		if (mPrimaryMenu != null) {
			mPrimaryMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		}
		if (mSecondaryMenu != null) {
			mSecondaryMenu.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int exactHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// A menu keeps its own width (at most the whole width); the content fills the view.
			int childWidth = child == mContent ? exactWidth
					: getChildMeasureSpec(exactWidth, 0, child.getLayoutParams().width);
			child.measure(childWidth, exactHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == mSecondaryMenu) {
				child.layout(width - child.getMeasuredWidth(), 0, width, height);
			} else {
				child.layout(0, 0, child.getMeasuredWidth(), height);
			}
		}
		// An open menu stays fully shown when its width changes.
		if (!mDragging && (mAnimator == null || !mAnimator.isRunning())) {
			setOffset(offsetOf(mState));
		}
	}

	private boolean inIgnoreArea(float x, float y) {
		for (RectF area : mIgnoreAreas.values()) {
			if (area.contains(x, y)) {
				return true;
			}
		}
		return false;
	}

	/** Returns whether to take the gesture at once: a touch on the content while a menu shows. */
	private boolean onDown(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDragging = false;
		mTapCloses = mOffset != 0 && mDownX >= mOffset && mDownX < mOffset + getWidth();
		mCanSlide = mOffset != 0 || !inIgnoreArea(mDownX, mDownY);
		return mTapCloses;
	}

	/** Starts a drag once the finger has moved far enough, more sideways than up or down. */
	private boolean startDrag(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		float dx = ev.getX() - mDownX;
		if (!mCanSlide || Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
			return false;
		}
		if (mOffset == 0) {
			boolean toPrimary = dx > 0;
			int menuWidth = widthOf(toPrimary ? mPrimaryMenu : mSecondaryMenu);
			boolean locked = (mLocked & (toPrimary ? LOCK_PRIMARY : LOCK_SECONDARY)) != 0;
			// A drag to the right scrolls the views under it towards their left edge.
			if (menuWidth == 0 || locked || (mScrollDetector != null && mScrollDetector.canScrollHorizontal(
					toPrimary ? -1 : 1, mDownX - mContent.getLeft(), mDownY - mContent.getTop()))) {
				mCanSlide = false;
				return false;
			}
		}
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		mDragging = true;
		mDownX = ev.getX();
		mDragStartOffset = mOffset;
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(true);
		}
		return true;
	}

	/** Follows the finger between the widths of the menus that may show. */
	private void drag(float x) {
		float max = mPrimaryMenu != null && ((mLocked & LOCK_PRIMARY) == 0 || mDragStartOffset > 0)
				? widthOf(mPrimaryMenu) : 0;
		float min = mSecondaryMenu != null && ((mLocked & LOCK_SECONDARY) == 0 || mDragStartOffset < 0)
				? -widthOf(mSecondaryMenu) : 0;
		setOffset(Math.max(min, Math.min(max, mDragStartOffset + x - mDownX)));
	}

	/** Ends a drag: a menu shown by half its width or more opens, else the content closes. */
	private void settle() {
		mDragging = false;
		int state = STATE_CLOSED;
		if (mOffset > 0 && mOffset * 2 >= widthOf(mPrimaryMenu)) {
			state = STATE_OPEN_PRIMARY;
		} else if (mOffset < 0 && -mOffset * 2 >= widthOf(mSecondaryMenu)) {
			state = STATE_OPEN_SECONDARY;
		}
		moveTo(state, true);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				return onDown(ev);
			case MotionEvent.ACTION_MOVE:
				return startDrag(ev);
			default:
				return mDragging;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onDown(ev);
				return mCanSlide;
			case MotionEvent.ACTION_MOVE:
				if (startDrag(ev)) {
					drag(ev.getX());
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					settle();
				} else if (mTapCloses && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					close(true);
				}
				mTapCloses = false;
				return true;
			default:
				return true;
		}
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, LayoutParams.ROLE_CONTENT);
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	/** Layout params with the child's role; a view inflated into a SlideMenu starts as content. */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int ROLE_CONTENT = 0;
		public static final int ROLE_PRIMARY_MENU = 1;
		public static final int ROLE_SECONDARY_MENU = 2;

		public int role = ROLE_CONTENT;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
		}

		public LayoutParams(int width, int height, int role) {
			super(width, height);
			this.role = role;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			if (source instanceof LayoutParams) {
				role = ((LayoutParams) source).role;
			}
		}
	}
}
