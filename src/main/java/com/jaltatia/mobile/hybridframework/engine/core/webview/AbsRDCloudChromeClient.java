/*
 * Adapts WebView's WebChromeClient callbacks to the engine's RDCloudClientDelegate. JavaScript
 * alert, confirm and prompt results are wrapped in WebViewJsResult, the WebView is cast to
 * RDCloudView, and the call is forwarded. The delegate reports finished JavaScript calls through
 * execDelegate, which the inner subclass routes to this client's exec. Concrete subclasses
 * override exec and return the value through resultBack, which reaches the delegate's
 * resultBackDelegate.
 */
package com.jaltatia.mobile.hybridframework.engine.core.webview;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudChromeInterfaceClient;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudClientDelegate;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudJSResult;
import com.jaltatia.mobile.hybridframework.framework.JSFuncResult;

public class AbsRDCloudChromeClient extends WebChromeClient implements RDCloudChromeInterfaceClient{

    /**
     * Each client owns its own delegate, whose execDelegate is tied to this instance's exec.
     */
    private RDCloudClientDelegate mRDCloudClientDelegate = new RRDCloudClientDelegate();

    /**
     * Package-private, so only classes in this package can create or extend one.
     */
    AbsRDCloudChromeClient() {


    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message,
                             JsResult result) {
        // Every WebView passed in must be an RDCloudView, or the cast throws ClassCastException.
        WebViewJsResult wjsResult = new WebViewJsResult(result);
        return mRDCloudClientDelegate.onJsAlert((RDCloudView) view, url, message, wjsResult);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               JsResult result) {
        WebViewJsResult wjsResult = new WebViewJsResult(result);
        return  mRDCloudClientDelegate.onJsConfirm((RDCloudView) view, url, message, wjsResult);
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message,
                              String defaultValue, JsPromptResult result) {
        // result is a JsPromptResult here, so overload resolution picks the prompt constructor and
        // confirm(String) can pass text back.
        WebViewJsResult wjsResult = new WebViewJsResult(result);
        return mRDCloudClientDelegate.onJsPrompt((RDCloudView) view, url, message, defaultValue, wjsResult);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Logs the line number and message under the tag "js Console: ", then returns the default
        // handling's result.
        Log.d("js Console: ", consoleMessage.lineNumber() + ", " + consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onCloseWindow(WebView window) {

        super.onCloseWindow(window);
    }


    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        mRDCloudClientDelegate.onProgressChanged((RDCloudView) view, newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
        mRDCloudClientDelegate.onReceivedTitle((RDCloudView) view, title);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        // Does not call super; the quota update is left entirely to the delegate.
        mRDCloudClientDelegate.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
    }

    /**
     * Empty defaults; subclasses override exec, and RDCloudChromeClient6 also overrides
     * preResultBack.
     */
    @Override
    public void preResultBack(RDCloudView view, RDCloudJSResult result, Object tempRet) {

    }

    @Override
    public void exec(RDCloudView view, Object tempRet, RDCloudJSResult result) {

    }

    /**
     * Hands a finished call's result to the delegate; subclasses call it once any pre script has
     * run.
     */
    void resultBack(RDCloudJSResult result, JSFuncResult funcResult) {
        mRDCloudClientDelegate.resultBackDelegate(result, funcResult);
    }


    /**
     * Bridges the delegate's execDelegate to the enclosing client's exec, so the concrete
     * subclass's override handles it.
     */
    class RRDCloudClientDelegate extends RDCloudClientDelegate {

        @Override
        public void execDelegate(RDCloudView view, Object tempRet, RDCloudJSResult result) {
            AbsRDCloudChromeClient.this.exec(view, tempRet, result);
        }
    }


}
