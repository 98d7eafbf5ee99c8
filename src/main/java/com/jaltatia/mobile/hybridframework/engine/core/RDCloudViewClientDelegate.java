/*
 * Handles page lifecycle and navigation events for an RDCloudView. onPageStarted injects a prelude
 * script once per load cycle and holds back image loading on older platforms. onPageFinished then
 * injects the main bridge script, locks the window name, runs the page's load hooks, syncs cookies
 * and copies the title to the owning window. A finish on about:blank resets the injection flag so
 * the next real page gets the prelude again. shouldOverrideUrlLoading hands tel, geo, mailto and
 * sms links to other apps and lets only file and http(s) URLs load in the view.
 */
package com.jaltatia.mobile.hybridframework.engine.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.CookieSyncManager;

import com.jaltatia.mobile.hybridframework.engine.RDCloudScript;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.util.SystemUtil;

public class RDCloudViewClientDelegate {
    /**
     * The view this delegate serves; its window name is the one injected into pages, while the
     * callbacks act on the view passed to them.
     */
    private RDCloudView mRDView;
    private boolean mIsLoadFinished;
    public static final String RDCLOUD_LOAD_FINISHED = RDCloudViewClientDelegate.class.getName() + "_rdcloud_load_finished";
    public static final String RDCLOUD_WINDOW_NAME = RDCloudViewClientDelegate.class.getName() + "rdcloud_window_name";
    public static final String RDCLOUD_POPOVER_NAME = RDCloudViewClientDelegate.class.getName() + "rdcloud_popover_name";
    /**
     * Guards the once-per-cycle prelude injection in onPageStarted; only a finish on about:blank
     * clears it again.
     */
    private boolean isPreRDScriptInjected = false;
    public RDCloudViewClientDelegate(RDCloudView rdView) {
        mRDView = rdView;
    }

    /**
     * Synchronized on this delegate, so two finish callbacks never run their bodies at the same
     * time; onPageStarted is not synchronized.
     */
    public synchronized void onPageFinished(final RDCloudView view, String url) {
        // about:blank counts as a reset, not a real page: no script runs and both flags are
        // cleared so the next page starts fresh.
        if ("about:blank".equals(url)) {
            mIsLoadFinished = false;
            isPreRDScriptInjected = false;
        } else {
            // Undoes the image hold that onPageStarted sets on older platforms, so images load
            // once the page is done.
            if (!view.getLoadsImagesAutomatically()) {
                view.setLoadsImagesAutomatically(true);
            }

            // A window carrying the blank window name is paused right after its page finishes.
            if (RDCloudWindow.BLANK_WINDOW_NAME.equals(view.getName())) {
                view.pause();
            }
            String js;
            // Bridge script first, then a one-shot setter that assigns the Java-side window name
            // to rd.window.name and deletes itself.
            js = RDCloudScript.RDScript + RDCloudScript.getJsFix()
                + ";" + "rd.window._rdSetName = function(winName){this.name = winName}; rd.window._rdSetName('" + mRDView.getWindowName() + "');  delete rd.window._rdSetName;";
            // Makes rd.window.name non-writable and non-configurable so page code cannot rename
            // the window; where defineProperty throws, the error is swallowed.
            js += "if (Object && Object.defineProperty) {try{Object.defineProperty(rd.window, 'name', {writable: false, configurable: false})} catch(e) {}}";
            // Caps the script's self-reschedules at 15 when isKitKat() is true, otherwise 30. If
            // the height test kept failing, 15 allows 16 reschedules (counts 0 to 15) 3000 ms
            // apart, about 48 s, before the hooks run.
            int retryCount;
            if (SystemUtil.isKitKat()) {
                retryCount = 15;
            } else {
                retryCount = 30;
            }
            // Self-rescheduling function that keeps its counter and the first window height on
            // itself (arguments.callee). It runs the onLoad and onForeground hooks and the
            // pre-onload finisher when the count exceeds retryCount or the body height, scaled by
            // devicePixelRatio, passes the height checks. Otherwise it increments the count and
            // calls itself again after 3000 ms.
            js += "new Function(\"if (!arguments.callee._rdPreOnloadCount) {" +
                    "arguments.callee._rdPreOnloadCount = 0;}" +
                    "if (!arguments.callee._rdWindowHeight) {" +
                    "arguments.callee._rdWindowHeight = rd.window.getHeight();}" +
                    "var bodyHeight = document.body.scrollHeight * devicePixelRatio;" +
                    "if (arguments.callee._rdPreOnloadCount > " + retryCount + " || bodyHeight >= arguments.callee._rdWindowHeight || bodyHeight - arguments.callee._rdWindowHeight <= 20) {" +
                    "if(window.onLoad){onLoad();}if(rd.onLoad){rd.onLoad();}if(window.onForeground){onForeground();}if(rd.onForeground){rd.onForeground();}if(rd.window._rdPreOnLoadFinished()){rd.window._rdPreOnLoadFinished(); delete rd.window._rdPreOnLoadFinished();}" +
                    "} else {arguments.callee._rdPreOnloadCount++;" +
                    "setTimeout(arguments.callee, 3000);" +
                    "};\")();";

            // The injection path depends on SystemUtil.isKitKat(): loadUrl with the script when
            // true, evaluateJavascript otherwise. onPageStarted uses the opposite pairing.
            if (SystemUtil.isKitKat()) {
                view.loadUrl(js);
            } else {
                view.evaluateJavascript(js, null);
            }
            // Flushes cookies set during the load to persistent storage.
            CookieSyncManager.getInstance().sync();
            // The title update is queued through the view's postRunnable instead of running
            // inline; the window lookup is null-checked because a view may have no window.
            view.postRunnable(new Runnable() {
                @Override
                public void run() {
                    RDCloudWindow window = view.getRDCloudWindow();
                    if (window!=null) {
                        window.setHttpTitle(view.getViewTitle());
                    }
                }
            });
        }
    }

    public void onPageStarted(RDCloudView view, String url, Bitmap favicon) {
        // The prelude goes in only once per load cycle; later starts skip it until a finish on
        // about:blank clears the flag.
        if (!isPreRDScriptInjected){
            isPreRDScriptInjected = true;
            // Pre_RDScript is a format string filled with the view's name.
            String name = view.getName();
            if (SystemUtil.isKitKat()) {
                view.evaluateJavascript(String.format(RDCloudScript.Pre_RDScript,name), null);
            } else {
                view.loadUrl(String.format(RDCloudScript.Pre_RDScript,name));
            }
        }
        // Above JELLY_BEAN, images load as they arrive; on JELLY_BEAN and below they are held
        // until onPageFinished turns loading back on.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            view.setLoadsImagesAutomatically(true);
        }else {
            view.setLoadsImagesAutomatically(false);
        }
    }

    /**
     * Load errors are ignored; no error page or callback follows.
     */
    public void onReceivedError(RDCloudView view, int errorCode,
                                String description, String failingUrl) {

    }

    /**
     * Returns true, so the view does not load the URL, for everything except URLs starting with
     * "file" or "http", which includes https. Schemes not listed here are dropped without any
     * action.
     */
    public boolean shouldOverrideUrlLoading(RDCloudView view, String url) {
        boolean retBool = true;
        // Assumes the view's context is an Activity; any other context throws ClassCastException
        // before any scheme is checked.
        Activity activity = (Activity) view.getContext();
        if (url.startsWith("tel:")) {
            // A failed launch, such as ActivityNotFoundException, is only printed, and the method
            // still returns true.
            try {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        else if (url.startsWith("geo:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        else if (url.startsWith("mailto:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        else if (url.startsWith("sms:")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Splits the address from the query: "sms:12345?body=hi" gives address "12345" and
                // sms_body "hi", while "sms:12345" gives address "12345" and no body.
                int parmIndex = url.indexOf('?');
                String address;
                if (parmIndex == -1) {
                    address = url.substring(4);
                } else {
                    address = url.substring(4, parmIndex);

                    // If body, then set sms body
                    Uri uri = Uri.parse(url);
                    String query = uri.getQuery();
                    if (query != null) {
                        // Only a query that begins with body= is used, and everything after those
                        // five characters becomes the body, so "body=hi&x=1" yields "hi&x=1".
                        if (query.startsWith("body=")) {
                            intent.putExtra("sms_body", query.substring(5));
                        }
                    }
                }
                intent.setData(Uri.parse("sms:" + address));
                intent.putExtra("address", address);
                intent.setType("vnd.android-dir/mms-sms");
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (url.startsWith("file") || url.startsWith("http")) {
            retBool = false;
        }

        return retBool;
    }
}
