/*
 * Lets script request the Base64 text of a file. toBase64 resolves the path and queues a
 * Base64Thread on a pool of five workers shared by every instance, so at most five encodings run
 * at once and the rest wait in the pool's queue.
 */
package com.jaltatia.mobile.hybridframework.plugin.imageTools;

import android.view.View;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.PluginBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageTools extends PluginBase {

    private static ExecutorService mPool = Executors.newFixedThreadPool(5);

    @JavascriptFunction
    public void toBase64(RDCloudView rdView, String[] p) {
        // Fewer than two parameters is ignored with no callback. The Thread is submitted as a
        // Runnable, so its run executes on a pool worker.
        if (p.length > 1) {
            String path = ResManagerFactory.getResManager().getPath(rdView, p[0]);
            String sucCB = p[1];
            mPool.submit(new Base64Thread(this, rdView, path, sucCB));
        }
    }

    @Override
    protected View genUI(RDCloudView rdView) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The pool is static and shared by every view's instance, so one view ending must not
        // shut it down.
        super.onDestroy();
    }
}
