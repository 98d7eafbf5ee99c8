package com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudViewClientDelegate;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;

/**
 * rd.window: the page's window, its popovers and the other windows of its component, through
 * App.
 */
public class Window extends InternalPluginBase {

	@JavascriptFunction(hasReturn = true)
	public int getHeight(RDCloudView view) {
		return view.getHeight();
	}

	/**
	 * Called by the page script once the page has loaded: tells the window (and the splash
	 * screen) which view finished.
	 */
	@JavascriptFunction
	public void _rdPreOnLoadFinished(RDCloudView view) {
		Intent intent = new Intent(RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED);
		intent.putExtra(RDCloudViewClientDelegate.RDCLOUD_WINDOW_NAME, view.getWindowName());
		intent.putExtra(RDCloudViewClientDelegate.RDCLOUD_POPOVER_NAME, view.getPopName());
		LocalBroadcastManager.getInstance(view.getContext()).sendBroadcast(intent);
	}

	/**
	 * evaluateScript(js), (popName, js), (winName, popName, js) or (compName, winName, popName,
	 * js); names left out are the calling view's component and window.
	 */
	@JavascriptFunction
	public void evaluateScript(RDCloudView view, String[] params) {
		if (params.length == 0) {
			return;
		}
		String comp = view.getRDCloudWindow().getRDCloudComponent().getName();
		String win = view.getWindowName();
		String pop = null;
		String js = params[params.length - 1];
		if (params.length == 2) {
			pop = params[0];
		} else if (params.length == 3) {
			win = params[0];
			pop = params[1];
		} else if (params.length >= 4) {
			comp = params[0];
			win = params[1];
			pop = params[2];
		}
		App.getInstance().evaluateScript(comp, win, pop, js);
	}

	@Override
	public String getDefaultDomain() {
		return "window";
	}

	@Override
	public PluginData.Scope getScope() {
		return PluginData.Scope.app;
	}

	@Override
	public void addMethodProp(PluginData data) {
	}
}
