package com.jaltatia.mobile.hybridframework.engine.core;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;

import com.jaltatia.mobile.hybridframework.BuildConfig;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.engine.core.webview.RDCloudChromeClient6;
import com.jaltatia.mobile.hybridframework.engine.core.webview.RDCloudViewClient7;

/**
 * The RDCloudView on the system WebView, with the framework's view and chrome clients.
 */
public class RDCloudOriginalView extends RDCloudView {

	@SuppressLint("SetJavaScriptEnabled")
	public RDCloudOriginalView(RDCloudWindow window) {
		super(window);
		WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		setWebViewClient(new RDCloudViewClient7(this, getContext()));
		setWebChromeClient(new RDCloudChromeClient6());
	}

	/**
	 * True only for the CrossWalk build flavour; this build uses the system WebView.
	 */
	public static boolean isCrossWalk() {
		return !"webView".equals(BuildConfig.FLAVOR);
	}
}
