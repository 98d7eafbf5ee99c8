/*
 * Passes script calls to the app container and the component registry: opening and closing
 * components and returning component metadata. The info methods fetch an RDComponentInfo, copy six
 * of its fields into a ComponentInfo through getCptInfo, and return JSObjConvertor's conversion of
 * it. The methods are exposed through @JavascriptFunction annotations under the component domain,
 * while addMethodProp adds nothing.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol;

import android.util.Log;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptConfig;
import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.Manager.appcontrol.info.ComponentInfo;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.RDComponentInfo;
import com.jaltatia.mobile.hybridframework.framework.RDComponentInfoManager;
import com.jaltatia.mobile.hybridframework.util.JSObjConvertor;

import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

@JavascriptConfig(domain = "component", scope = PluginData.Scope.app)
public class component extends InternalPluginBase {

	/**
	 * params[0] names the component to open, and null is passed as the second argument; an empty
	 * array does nothing.
	 */
	@JavascriptFunction(name = "openComponent")
	public void openComponent(String[] params) {
		if (params.length > 0) {
			String componentName = params[0];
			App.getInstance().getContainer().openComponent(componentName, null);
		}
	}

	@JavascriptFunction(name = "closeComponent")
	public void closeComponent(RDCloudView currentWebView, String[] params) {
		// The transition type stays 0 unless params[0] is JSON with a type key, such as {type: 1};
		// bad JSON is logged and 0 is kept.
		int transition = 0;
		if (params.length > 0) {
			try {
				JSONObject options = new JSONObject(params[0]);
				transition = options.optInt("type", 0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Closes the component that owns the calling view's window, not one named by the caller.
		App.getInstance()
				.getContainer()
				.closeComponent(
						currentWebView.getRDCloudWindow().getRDCloudComponent()
								.getName(), transition);
	}

	@JavascriptFunction(name = "getMainComponentInfo", convertJS = true, hasReturn = true)
	public String getMainComponentInfo() {
		// Stays null when the main component lookup throws FileNotFoundException, so the caller
		// gets null.
		String jsonp = null;
		try {
			RDComponentInfo info = RDComponentInfoManager.getInstance()
					.getMainComponent();
			ComponentInfo cptInfo = getCptInfo(info);
			jsonp = JSObjConvertor.convertJS(cptInfo);
		} catch (FileNotFoundException e) {
			Log.e(getClass().getSimpleName(), "get main component failed", e);
		}
		return jsonp;
	}

	@JavascriptFunction(name = "getComponentInfoByName", convertJS = true, hasReturn = true)
	public String getComponentInfoByName(String[] params) {
		String jsonp = null;
		// An empty array and a failed lookup both return null.
		if (params.length != 0) {
			try {
				RDComponentInfo info = RDComponentInfoManager.getInstance()
						.getComponentInfo(params[0]);
				ComponentInfo cptInfo = getCptInfo(info);
				jsonp = JSObjConvertor.convertJS(cptInfo);
			} catch (FileNotFoundException e) {
				Log.e(getClass().getSimpleName(), "get component " + params[0]
						+ " failed", e);
			}
		}
		return jsonp;
	}

	@JavascriptFunction(name = "getCurrentComponentInfo", convertJS = true, hasReturn = true)
	public String getCurrentComponentInfo(RDCloudView rdCloudView) {
		// Reads the info from the calling view's own component, not through
		// RDComponentInfoManager.
		RDComponentInfo info = rdCloudView.getRDCloudWindow()
				.getRDCloudComponent().getComponentInfo();
		ComponentInfo cptInfo = getCptInfo(info);
		return JSObjConvertor.convertJS(cptInfo);
	}

	/**
	 * Copies name, className, description, version, bgcolor and url; a null info throws
	 * NullPointerException.
	 */
	private ComponentInfo getCptInfo(RDComponentInfo info) {
		return new ComponentInfo(info.name, info.className,
				info.description, info.version, info.bgcolor,
				info.url);
	}

	@Override
	protected void addMethodProp(PluginData methodData) {
	}

}
