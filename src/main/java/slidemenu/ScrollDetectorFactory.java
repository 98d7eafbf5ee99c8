/*
 * Creates a scroll detector for the content view passed to it.
 */
package slidemenu;

import android.view.View;

public interface ScrollDetectorFactory {
	
	ScrollDetectors.ScrollDetector newScrollDetector(View contentView);
}
