/*
 * A view client that keeps a Context and defines a black, touch-consuming full-screen container;
 * hiding a custom view does nothing.
 */
package com.jaltatia.mobile.hybridframework.engine.core.webview;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.jaltatia.mobile.hybridframework.engine.RDCloudView;

public class RDCloudViewClient7 extends RDCloudViewClient {
    private Context mContext;
    /**
     * 100 * 1024 * 1024 = 104,857,600 bytes; the int product fits before widening to long.
     */
    final long MAX_QUOTA = 100 * 1024 * 1024;

    public RDCloudViewClient7(RDCloudView rdView, Context context) {
        super(rdView);
        mContext = context;
    }

    static class FullscreenHolder extends FrameLayout {

        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Consumes every touch so none reaches the views beneath the full-screen layer.
            return true;
        }

    }

    public void onHideCustomView() {

    }
}
