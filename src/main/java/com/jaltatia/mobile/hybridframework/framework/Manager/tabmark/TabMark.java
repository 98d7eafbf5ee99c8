/*
 * Provides a script-callable plugin that places a TabMarkView at an absolute position in an
 * RDCloudView window and passes script callbacks through it. The order of calls matters. setFrame
 * stores the geometry, and setDataSource and addIgnoreArea store data keyed by window name. genUI
 * reads all of these when it builds the view. show builds that view lazily on the window's queue,
 * and hide and remove then hide it or tear it down. scrollCallback and editCallback call the
 * script callback names stored for a window. One instance holds at most one view, in mView.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.tabmark;

import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.annotation.JavascriptFunction;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginData;
import com.jaltatia.mobile.hybridframework.framework.PluginManagerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TabMark extends InternalPluginBase {
    /**
     * This is the frame from setFrame, where a width or height of zero becomes the screen size.
     * show and genUI use the values as they stand when each one runs.
     */
    private int x,y,width,height;
    private TabMarkView mView;
    private HashMap<String,String> mEditCallbackMap = new HashMap<String, String>();
    /**
     * Scroll callbacks are keyed by the view object, while edit callbacks are keyed by window
     * name.
     */
    private HashMap<RDCloudView,String> mScrollCallbackMap = new HashMap<RDCloudView, String>();
    private HashMap<String,String> mMenuOptionMap = new HashMap<String, String>();
    /**
     * Each TabMarkView receives this whole map, not just its own window's list.
     */
    private HashMap<String,List<RectF>> mIgnoreWindowMap = new HashMap<String, List<RectF>>();
    @Override
    protected void addMethodProp(PluginData data) {
        // These UI methods are registered only when isUI returns true, and it always does unless a
        // subclass overrides it.
        if(isUI()){
            data.addMethod("setFrame");
            data.addMethodWithReturn("show");
            data.addMethodWithReturn("hide");
            data.addMethod("remove");
            data.addMethodWithConvertReturn("isShowing");
        }
        data.addMethod("setDataSource");
        data.addMethod("setMenuOption");
        data.addMethod("setNaviOptions");
        data.addMethod("addEditCallback");
        data.addMethod("addIgnoreArea");
        data.addMethod("addScrollCallback");
        data.addMethod("showContentAtIndex");

    }
    @JavascriptFunction(name = "setFrame")
    @PluginManagerBase.JavascriptUiFunction
    public void setFrame(final RDCloudView view, String[] params) {
        try {
            JSONObject jo = new JSONObject(params[0]);
            x = jo.optInt("x", 0);
            y = jo.optInt("y", 0);
            width = jo.optInt("width", 0);
            height = jo.optInt("height", 0);
            DisplayMetrics dm = App.getInstance().getResources().getDisplayMetrics();
            // A zero or missing size means full screen. For example, {"x":0,"height":200} gives
            // width = dm.widthPixels and height 200. On a JSON error the previous frame stays.
            if (width == 0)
                width = dm.widthPixels;
            if (height == 0)
                height = dm.heightPixels;
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "parse parameters of frame failed", e);
        }
    }
    @JavascriptFunction(hasReturn=true, name="show")
    @PluginManagerBase.JavascriptUiFunction
    public final void show(final RDCloudView target, String[] params) {
        // The layout params are built from the frame before posting, so a later setFrame does not
        // move this placement.
        ViewGroup.LayoutParams vlp = new ViewGroup.LayoutParams(width, height);
        final AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(vlp);
        lp.x = x;
        lp.y = y;
        // Creation and attachment happen on the window's queue, so isShowing called right after
        // show can still return false.
        target.getRDCloudWindow().post(new Runnable() {
            @Override
            public void run() {
                if(mView == null){
                    mView = (TabMarkView)genUI(target);
                    onShow(target , mView);
                    mView.setLayoutParams(lp);
                    target.addView(mView);
                }else{
                    onShow(target, mView);
                    // A detached view is added again with the current frame. A view that is still
                    // attached is only made visible.
                    if (mView.getParent() == null) {
                        mView.setLayoutParams(lp);
                        target.addView(mView);
                    } else {
                        mView.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

    }
    //显示时调用，子类可重写
    protected void onShow(RDCloudView rdCloudView, View view) {
    }
    @JavascriptFunction(hasReturn=true, name="hide")
    @PluginManagerBase.JavascriptUiFunction
    public final void hide(final RDCloudView view, String[] params) {
        // Runs on the calling thread, unlike show and remove, and does nothing if the view is
        // missing or already hidden.
        if(mView != null && mView.getVisibility() == View.VISIBLE){
            onHide(view, mView);
            mView.setVisibility(View.GONE);
        }
    }
    protected void onHide(RDCloudView rdCloudView, View view) {
    }
    @JavascriptFunction(name = "remove")
    @PluginManagerBase.JavascriptUiFunction
    public final void remove(final RDCloudView view, String[] params) {
        if (mView != null){
            // mView is cleared only when this posted task runs, so isShowing and hide still see
            // the view until then.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    onRemove(view , mView);
                    // Removes the evaluateScript interceptor that genUI registered for this view.
                    removeInterceptor(mView);
                    view.removeView(mView);
                    mView.removeAllViews();
                    mView = null;
                }

            });
        }

    }
    protected void onRemove(RDCloudView rdCloudView, View view){}
    @JavascriptFunction(convertJS = true, name = "isShowing")
    @PluginManagerBase.JavascriptUiFunction
    public boolean isShowing(RDCloudView view, String[] params) {
        return mView != null && mView.getVisibility() == View.VISIBLE;
    }
    public boolean isUI() {
        return true;
    }
    /**
     * Creates the view without attaching it. A later show then finds it with no parent and adds
     * it.
     */
    protected View getUI(RDCloudView target) {
        if (mView == null) {
            mView = (TabMarkView)genUI(target);
        }
        return mView;
    }
    @Override
    public String getDefaultDomain() {
        return "tabMark";
    }

    @Override
    public final PluginData.Scope getScope() {
        return PluginData.Scope.createNew;
    }

    //生成tabmarkview
    protected View genUI(RDCloudView rdCloudView) {
        String windowName = rdCloudView.getName();
        // The menu option is looked up by this window's name, so without an earlier setDataSource
        // for that window, null is passed.
        TabMarkView view = new TabMarkView(this, rdCloudView,mMenuOptionMap.get(windowName) , mIgnoreWindowMap , x,y,width,height);
        addInterceptor("evaluateScript", view);
        return view;
    }
    //添加需要忽略的区域
    @JavascriptFunction
    public void addIgnoreArea(RDCloudView view, String[] params) {
        // params[0] names the window and params[1] holds the rectangle JSON. With fewer than two
        // params, nothing is stored.
        if (params != null && params.length > 1) {
            try {
                JSONObject jo = new JSONObject(params[1]);
                int x = jo.optInt("x");
                int y = jo.optInt("y");
                int width = jo.optInt("width", 0);
                int height = jo.optInt("height", 0);
                DisplayMetrics dm = App.getInstance().getResources().getDisplayMetrics();
                if (width == 0)
                    width = dm.widthPixels;
                if (height == 0)
                    height = dm.heightPixels;
                // RectF takes left, top, right, bottom: x=10 and width=100 cover 10 to 110.
                RectF rect = new RectF(x, y, x + width, y + height);
                addIgnoreAreaList(params[0], rect);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    public void addIgnoreAreaList(String pWindowName, RectF pRect){
        if(pRect != null){
            List<RectF> rectList;
            // A window's list is created on first use and appended to after that, so duplicate
            // rectangles are all kept.
            if(mIgnoreWindowMap.containsKey(pWindowName)){
                rectList = mIgnoreWindowMap.get(pWindowName);
            }else{
                rectList = new ArrayList<RectF>();
            }
            rectList.add(pRect);
            mIgnoreWindowMap.put(pWindowName, rectList);
        }
    }
    @JavascriptFunction
    public void addScrollCallback(RDCloudView view, String[] params) {
        if (params != null && params.length > 0) {
            mScrollCallbackMap.put(view, params[0]);
        }
    }
    public void scrollCallback(RDCloudView view,int index){
        if (mScrollCallbackMap != null && mScrollCallbackMap.containsKey(view)){
            jsCallback(view, false, mScrollCallbackMap.get(view), index);
        }
    }
    @JavascriptFunction
    public void addEditCallback(RDCloudView view, String[] params) {
        if (params != null && params.length > 0) {
            mEditCallbackMap.put(view.getName(), params[0]);
        }
    }
    public void editCallback(RDCloudView view){
        String windowName=view.getName();
        // Without a registered callback, a short toast is shown instead.
        if (mEditCallbackMap != null && mEditCallbackMap.containsKey(windowName)){
            jsCallback(view, false, mEditCallbackMap.get(windowName), "");
        }else{
            Toast.makeText(view.getContext(), "请先添加回调函数", Toast.LENGTH_SHORT).show();
        }
    }
    @JavascriptFunction
    public void setMenuOption(final String windowName, final String[] params){
    }
    @JavascriptFunction
    public void setDataSource(final RDCloudView view , final String[] params){
        // Only a view that genUI creates after this call picks up the value.
        mMenuOptionMap.put(view.getName(), params[0]);
    }
    @JavascriptFunction
    public void setNaviOptions(final RDCloudView view, final String[] params){
    }
    @JavascriptFunction
    public void showContentAtIndex(final RDCloudView view, final String[] params){
        if(mView != null){
            try {
                // The script's index is 1-based, so "3" shows index 2. A missing or non-numeric
                // parameter is caught and ignored.
                int index = Integer.parseInt(params[0])-1;
                mView.showContentAtIndex(index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the view's resources but neither detaches it nor clears mView.
        if (mView != null) {
            mView.releaseResource();
        }
    }
    
}
