/*
 * Returns a bridged JavaScript call's value to its dialog result, first running any pre script the
 * value carries. Plain values are wrapped into a JSFuncResult. The pre script runs only when
 * SystemUtil.isKitKat() is true, with the result sent back from the evaluation callback; otherwise
 * the result goes back at once.
 */
package com.jaltatia.mobile.hybridframework.engine.core.webview;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudJSResult;
import com.jaltatia.mobile.hybridframework.framework.JSFuncResult;
import com.jaltatia.mobile.hybridframework.util.SystemUtil;

public class RDCloudChromeClient extends AbsRDCloudChromeClient {

    @Override
    public void exec(final RDCloudView view, Object tempRet, final RDCloudJSResult result) {
        final JSFuncResult funcRet;
        // A plain value is wrapped with an empty string as the first constructor argument.
        if (tempRet instanceof JSFuncResult) {
            funcRet = (JSFuncResult) tempRet;
        } else {
            funcRet = new JSFuncResult("", tempRet);
        }

        if (!TextUtils.isEmpty(funcRet.getPreScript())) {
            // run pre script
            if (SystemUtil.isKitKat()) {
                // resultBack waits for the pre script to finish evaluating; when isKitKat() is
                // false, the pre script is skipped and the value returns immediately.
                view.evaluateJavascript(funcRet.getPreScript(), new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        resultBack(result, funcRet);
                    }
                });
            } else {
                resultBack(result, funcRet);
            }
        } else {
            resultBack(result, funcRet);
        }
        // The base exec is empty; it runs last, after resultBack or its scheduling.
        super.exec(view, tempRet, result);
    }
}
