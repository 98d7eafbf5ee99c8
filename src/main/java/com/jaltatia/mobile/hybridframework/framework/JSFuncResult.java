package com.jaltatia.mobile.hybridframework.framework;

/**
 * A native result with a script that the page runs before the result is handed back.
 */
public class JSFuncResult {
	private String mPreScript;
	private Object mResult;

	public JSFuncResult(String preScript, Object result) {
		mPreScript = preScript;
		mResult = result;
	}

	public String getPreScript() {
		return mPreScript;
	}

	public Object getResult() {
		return mResult;
	}
}
