/*
 * Does the same result return as RDCloudChromeClient, but in two steps. exec filters out calls
 * still waiting for a permission decision and passes the rest to preResultBack. preResultBack
 * wraps the value, runs any pre script, and then calls resultBack.
 */
package com.jaltatia.mobile.hybridframework.engine.core.webview;

import android.text.TextUtils;
import android.webkit.ValueCallback;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudJSResult;
import com.jaltatia.mobile.hybridframework.framework.JSFuncResult;
import com.jaltatia.mobile.hybridframework.framework.PluginManagerBase;
import com.jaltatia.mobile.hybridframework.util.SystemUtil;

public class RDCloudChromeClient6 extends AbsRDCloudChromeClient{

    @Override
    public void exec(RDCloudView view, Object tempRet, RDCloudJSResult result) {
        // Identity comparison with the PERMISSION_IN_PROGRESS marker; such calls return without
        // resolving the dialog result here.
        if (tempRet == PluginManagerBase.PERMISSION_IN_PROGRESS) {
            // 权限处理
            return;
        }

        preResultBack(view, result, tempRet);
        super.exec(view, tempRet, result);
    }

    @Override
    public void preResultBack(RDCloudView view, final RDCloudJSResult result, Object tempRet) {
        final JSFuncResult funcRet;
        // Values that are not a JSFuncResult are wrapped with an empty string as the first
        // argument.
        if (tempRet instanceof JSFuncResult) {
            funcRet = (JSFuncResult) tempRet;
        } else {
            funcRet = new JSFuncResult("", tempRet);
        }

        // With isKitKat() true, the pre script runs and resultBack follows in its callback;
        // otherwise the value goes back at once without the pre script.
        if (!TextUtils.isEmpty(funcRet.getPreScript())) {
            // run pre script
            if (SystemUtil.isKitKat()) {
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
    }
}
