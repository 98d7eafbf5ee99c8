/*
 * Passes page start, finish, navigation and error callbacks to RDCloudViewClientDelegate, casting
 * the WebView to RDCloudView. Requests for pages that were read ahead into
 * RDDecBufferedInputStream are served from memory.
 */
package com.jaltatia.mobile.hybridframework.engine.core.webview;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDDecBufferedInputStream;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudViewClientDelegate;
import com.jaltatia.mobile.hybridframework.util.PopoverDetector;

/**
 * Hands the WebView's page callbacks to RDCloudViewClientDelegate.
 */
public class RDCloudViewClient extends WebViewClient {
	private RDCloudViewClientDelegate mDelegate;

	public RDCloudViewClient(RDCloudView rdView) {
		mDelegate = new RDCloudViewClientDelegate(rdView);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The superclass runs first, then the delegate.
		mDelegate.onPageStarted((RDCloudView) view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		mDelegate.onPageFinished((RDCloudView) view, url);
	}

	/**
	 * A page read ahead when its window opened is served from memory, and scanned for popovers as
	 * the WebView reads it; anything else the WebView loads itself.
	 */
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
		// The lookup ignores the URL's query and fragment, so "index.html?x=1" finds the bytes
		// cached for "index.html".
		byte[] page = RDDecBufferedInputStream.getBuffer(url);
		if (page == null) {
			// Returning null lets the WebView load the URL itself.
			return null;
		}
		// A cached page is always served as UTF-8 HTML.
		return new WebResourceResponse("text/html", "utf-8", new PopoverDetector.PopoverDetectArrayInputStream(page, url));
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return mDelegate.shouldOverrideUrlLoading((RDCloudView) view, url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		mDelegate.onReceivedError((RDCloudView) view, errorCode, description, failingUrl);
	}
}
