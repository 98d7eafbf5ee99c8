package slidemenu;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.jaltatia.mobile.hybridframework.engine.RDCloudComponent;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;

public class SlideComponent extends RDCloudComponent {
	
	public static final String SLIDE_WEBVIEW_BGCOLOR = "slide_webview_bgcolor";
	public static final String IS_IGNORE_LOAD_X = SlideComponent.class.getName() + "_is_ignore_load_x";
	
	@Override
	protected void caculateWindowInitTranslationOffset(RDCloudWindow win) {
	}
	
	@Override
	public void changeWindowGoneDelay() {
	}
	
	@Override
	protected boolean isWindowCached() {
		return false;
	}
	
	@Override
	public void openWindow(String windowName, int targetLocation, String url,
			int animateType) {
		// When the arguments set IS_IGNORE_LOAD_X, the call does nothing: no window opens and no
		// background color is applied.
		boolean ignoreLoad = getArguments().getBoolean(IS_IGNORE_LOAD_X, false);
		if (!ignoreLoad) {
			super.openWindow(windowName, targetLocation, url, animateType);
		}
	}
	
	@Override
	protected synchronized void beginWindow(RDCloudWindow window, int type,
			String bgColor) {
		// A window not yet in the list is made fully opaque before it begins, and takes the pane's
		// background color once it has joined the list.
		boolean joining = !getWindowList().contains(window);
		if (joining) {
			if (window.getAlpha() != 1f) {
				window.setAlpha(1f);
			}
		}
	
		super.beginWindow(window, type, bgColor);
		
		String paneColor = getArguments().getString(SLIDE_WEBVIEW_BGCOLOR);
		if (joining && !TextUtils.isEmpty(paneColor)) {
			// An unparsable color is logged and leaves the background unchanged.
			try {
				RDCloudView mainView = window.getmMainView();
				if (mainView != null) {
					mainView.getSelfView().setBackgroundColor(Color.parseColor(paneColor));
				}
			} catch (IllegalArgumentException e) {
				Log.w(getClass().getSimpleName(), "invalid color", e);
			}
		}
	}
}
