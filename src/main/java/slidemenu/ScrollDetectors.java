package slidemenu;

import android.view.View;
import android.view.ViewGroup;

/**
 * Tells whether a view, or one of its visible descendants under a point, can still scroll
 * horizontally, so that SlideMenu leaves such a drag to the view instead of sliding.
 */
public final class ScrollDetectors {

	private ScrollDetectors() {
	}

	public interface ScrollDetector {
		/**
		 * direction is negative for scrolling towards the view's left edge (a drag to the right),
		 * positive for scrolling towards its right edge; x and y are in the bound view's
		 * coordinates.
		 */
		boolean canScrollHorizontal(int direction, float x, float y);
	}

	/**
	 * A detector bound to the given view that asks the view and every visible descendant under
	 * the point.
	 */
	static ScrollDetector forView(final View view) {
		return new ScrollDetector() {

			@Override
			public boolean canScrollHorizontal(int direction, float x, float y) {
				return canScroll(view, direction, x, y);
			}
		};
	}

	private static boolean canScroll(View v, int direction, float x, float y) {
		if (v.canScrollHorizontally(direction)) {
			return true;
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() != View.VISIBLE) {
					continue;
				}
				float cx = x + group.getScrollX() - child.getLeft() - child.getTranslationX();
				float cy = y + group.getScrollY() - child.getTop() - child.getTranslationY();
				if (cx >= 0 && cy >= 0 && cx < child.getWidth() && cy < child.getHeight()
						&& canScroll(child, direction, cx, cy)) {
					return true;
				}
			}
		}
		return false;
	}
}
