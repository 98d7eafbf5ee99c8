package com.jaltatia.mobile.hybridframework.framework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptConfig;
import com.jaltatia.mobile.hybridframework.engine.PluginInterceptorManager;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;

/**
 * Base of every plugin that pages reach through rd.require(domain). A PluginManagerBase creates
 * the instances, gives them their id and data, and calls their methods from prompt messages.
 */
public abstract class InternalPluginBase {
	/**
	 * Prefix of the local broadcasts that RDCloudComponent sends on its lifecycle changes.
	 */
	public static final String ACTION_LOCAL_SEND = InternalPluginBase.class.getName() + ".ACTION_LOCAL_SEND";
	private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

	private int mId;
	private PluginData mPluginData;
	private RDCloudView mTargetView;

	protected abstract void addMethodProp(PluginData data);

	public PluginData.Scope getScope() {
		JavascriptConfig config = getClass().getAnnotation(JavascriptConfig.class);
		return config != null ? config.scope() : PluginData.Scope.createNew;
	}

	public String getDefaultDomain() {
		return getClass().getSimpleName();
	}

	public int getId() {
		return mId;
	}

	public PluginData getPluginData() {
		return mPluginData;
	}

	void attach(int id, PluginData data) {
		mId = id;
		mPluginData = data;
	}

	/**
	 * The view this instance serves: the one it was created for, or for an app-wide instance the
	 * view of the latest call.
	 */
	public RDCloudView getTargetView() {
		return mTargetView;
	}

	void setTargetView(RDCloudView view) {
		mTargetView = view;
	}

	public Context getContext() {
		return mTargetView != null ? mTargetView.getContext() : RDCloudApplication.getApp();
	}

	public boolean isUI() {
		return false;
	}

	public void onCreate(RDCloudView view) {
	}

	public void onRegistered(RDCloudView view) {
	}

	public void onDeregistered(RDCloudView view) {
	}

	public void onDestroy() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onRequestPermissionsResultInner(int requestCode, String[] permissions, int[] grantResults) {
	}

	protected void addInterceptor(String methodName, PluginInterceptorManager.Interceptor interceptor) {
		PluginInterceptorManager.getInstance().addPreInterceptor(methodName, interceptor);
	}

	protected void removeInterceptor(PluginInterceptorManager.Interceptor interceptor) {
		PluginInterceptorManager.getInstance().removeInterceptor(interceptor);
	}

	/**
	 * The result comes back to onActivityResult of this plugin through the view's window.
	 */
	public void startActivityForResult(Intent intent, int requestCode) {
		mTargetView.getRDCloudWindow().startActivityForResult(mTargetView, intent, requestCode, mId);
	}

	public void jsCallback(String func, String arg) {
		jsCallback(mTargetView, false, func, arg);
	}

	public void jsonCallBack(String func, String json) {
		jsonCallBack(mTargetView, false, func, json);
	}

	/**
	 * Calls the page function func with the arguments: numbers and booleans as they are, anything
	 * else inside single quotes. once drops a callback that exec registered after the call.
	 */
	public void jsCallback(RDCloudView view, boolean once, String func, Object... args) {
		StringBuilder sb = new StringBuilder();
		for (Object arg : args) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			if (arg instanceof Number || arg instanceof Boolean) {
				sb.append(arg);
			} else {
				sb.append('\'').append(String.valueOf(arg).replace("\\", "\\\\").replace("\n", "\\n")
						.replace("\r", "\\r")).append('\'');
			}
		}
		callPage(view, once, func, sb.toString());
	}

	/**
	 * Calls the page function func with json as its argument list, as JavaScript source.
	 */
	public void jsonCallBack(RDCloudView view, boolean once, String func, String json) {
		callPage(view, once, func, json == null ? "" : json);
	}

	private void callPage(final RDCloudView view, boolean once, String func, String args) {
		if (view == null || func == null || func.trim().length() == 0) {
			return;
		}
		String script = "(" + func + ")(" + args + ");";
		if (once && func.startsWith("rd._cb[")) {
			script += "delete " + func + ";";
		}
		final String js = script;
		sMainHandler.post(new Runnable() {
			@Override
			public void run() {
				view.evaluateJavascript(js, null);
			}
		});
	}
}
