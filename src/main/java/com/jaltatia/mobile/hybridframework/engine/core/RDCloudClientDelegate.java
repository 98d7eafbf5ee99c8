/*
 * Turns the WebView chrome callbacks into native behaviour. alert and confirm become dialogs,
 * progress and title go to the view's window, and bridge prompts are parsed into a plugin domain,
 * method and string arguments. Those are run by the framework manager or the plugin manager. Each
 * result goes through execDelegate, which a subclass overrides to answer the prompt.
 */
package com.jaltatia.mobile.hybridframework.engine.core;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.webkit.WebStorage;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.framework.JSFuncResult;
import com.jaltatia.mobile.hybridframework.framework.PluginManagerBase;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chrome client's work: page dialogs, progress and title, and the native side of exec():
 * a prompt whose message is {url:'RDCloud://class/method/hostId', args:[...], hasReturn,
 * convertJS} calls that plugin method, and the prompt is answered with its result.
 */
public class RDCloudClientDelegate {
	private static final String TAG = RDCloudClientDelegate.class.getSimpleName();
	public static final String BRIDGE_SCHEME = "RDCloud://";

	/**
	 * The OK button and a cancel (for example the back key) both confirm, so the page's alert()
	 * always returns.
	 */
	public boolean onJsAlert(RDCloudView view, String url, String message, final RDCloudJSResult result) {
		new AlertDialog.Builder(view.getContext()).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.confirm();
					}
				}).show();
		return true;
	}

	/**
	 * OK makes confirm() return true; the Cancel button or dismissing the dialog makes it return
	 * false.
	 */
	public boolean onJsConfirm(RDCloudView view, String url, String message, final RDCloudJSResult result) {
		new AlertDialog.Builder(view.getContext()).setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.cancel();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				}).show();
		return true;
	}

	/**
	 * Answers the bridge's prompts; any other prompt is left to the WebView.
	 */
	public boolean onJsPrompt(final RDCloudView view, String url, String message, String defaultValue,
			final RDCloudJSResult result) {
		String target;
		String[] args;
		try {
			JSONObject msg = new JSONObject(message);
			target = msg.optString("url");
			// A prompt that is not from the bridge returns false, so the WebView shows its own
			// prompt.
			if (!target.startsWith(BRIDGE_SCHEME)) {
				return false;
			}
			JSONArray array = msg.optJSONArray("args");
			// A missing args array gives zero arguments.
			args = new String[array == null ? 0 : array.length()];
			for (int i = 0; i < args.length; i++) {
				// A JSON null stays a Java null; any other value is passed as its string form.
				args[i] = array.isNull(i) ? null : array.getString(i);
			}
		} catch (JSONException e) {
			// A message that is not a JSON object is not handled here.
			return false;
		}
		String[] parts = target.substring(BRIDGE_SCHEME.length()).split("/");
		Object ret = null;
		if (parts.length >= 2) {
			// Results that a plugin delivers later take the same path as a direct return value.
			PluginManagerBase.ResultCallback callback = new PluginManagerBase.ResultCallback() {
				@Override
				public void onResult(Object ret) {
					execDelegate(view, ret, result);
				}
			};
			RDCloudApplication app = RDCloudApplication.getApp();
			// The framework manager is asked first, so a domain that both managers know is run by
			// the framework plugin.
			for (PluginManagerBase manager : new PluginManagerBase[]{app.getFrameworkManager(), app.getPluginManager()}) {
				if (manager != null && manager.hasPlugin(parts[0])) {
					ret = manager.exec(view, parts[0], parts[1], args, callback);
					break;
				}
			}
		} else {
			Log.w(TAG, "bad bridge url " + target);
		}
		// ret is still null when no manager has the domain or the URL has fewer than two parts,
		// but the prompt is answered anyway.
		execDelegate(view, ret, result);
		return true;
	}

	public void onProgressChanged(RDCloudView view, int newProgress) {
		RDCloudWindow window = view.getRDCloudWindow();
		if (window != null) {
			window.setHttpProgress(newProgress);
		}
	}

	public void onReceivedTitle(RDCloudView view, String title) {
		RDCloudWindow window = view.getRDCloudWindow();
		if (window != null) {
			window.setHttpTitle(title);
		}
	}

	public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
		// The quota is set to twice the required size, for example 10 MB when 5 MB is needed.
		quotaUpdater.updateQuota(requiredStorage * 2);
	}

	/**
	 * Answers the prompt with the result's text ("" for none).
	 */
	public void resultBackDelegate(RDCloudJSResult result, JSFuncResult funcResult) {
		Object value = funcResult.getResult();
		// For example, a result of 42 answers "42", and a null result answers "".
		result.confirm(value == null ? "" : String.valueOf(value));
	}

	/**
	 * Hands a method's result on; the chrome client overrides this to answer the prompt.
	 */
	public void execDelegate(RDCloudView view, Object tempRet, RDCloudJSResult result) {
	}
}
