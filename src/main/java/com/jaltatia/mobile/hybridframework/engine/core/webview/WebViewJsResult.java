/*
 * Adapts the platform's JsResult or JsPromptResult to RDCloudJSResult. Each instance wraps one of
 * them, depending on which constructor was used, and the other field stays null.
 */
package com.jaltatia.mobile.hybridframework.engine.core.webview;

import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.jaltatia.mobile.hybridframework.engine.core.RDCloudJSResult;

public class WebViewJsResult implements RDCloudJSResult {

    private JsResult mJsResult = null;
    private JsPromptResult mJsPromptResult = null;
    public WebViewJsResult(JsPromptResult result) {
        mJsPromptResult = result;
    }
    public WebViewJsResult(JsResult result) {
        mJsResult = result;
    }
    @Override
    public void confirm() {
        // Only one field is ever non-null, so only one confirm runs despite the two checks.
        if (mJsPromptResult != null) {
            mJsPromptResult.confirm();
        } if (mJsResult != null) {
            mJsResult.confirm();
        }
    }

    @Override
    public void confirm(String arg) {
        // Only prompts can return text; for a plain JsResult this call does nothing.
        if (mJsPromptResult != null) {
            mJsPromptResult.confirm(arg);
        }
    }

    @Override
    public void cancel() {
        if (mJsPromptResult != null) {
            mJsPromptResult.cancel();
        }
        if (mJsResult != null) {
            mJsResult.cancel();
        }
    }
}
