/*
 * Keeps an ordered stack of RDCloudComponent fragments in the App activity, with the last list
 * entry as the visible top, and routes window, popover, frame and script calls to a component
 * picked by name or, when the name is empty, to the top. Opening a component adds a fragment to
 * the id_root layout and sends the previous top to the background. Removing one brings the new top
 * to the foreground, and removing the only one exits the activity. Activity and permission results
 * find their way back to the calling component through a rotating prefix packed into the request
 * code and a list index stored in the high bits of a path code. A drag from the left edge slides
 * the top component away, and side slide panes, the splash overlay and the startup version check
 * are also driven from here.
 */
package com.jaltatia.mobile.hybridframework.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.engine.core.RDCloudViewClientDelegate;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.framework.Manager.module.ModuleUpdate;
import com.jaltatia.mobile.hybridframework.framework.PluginManagerBase;
import com.jaltatia.mobile.hybridframework.framework.RDApplicationInfo;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;
import com.jaltatia.mobile.hybridframework.framework.RDComponentInfo;
import com.jaltatia.mobile.hybridframework.framework.RDComponentInfoManager;
import com.jaltatia.mobile.hybridframework.util.CacheWindowUtils;
import com.jaltatia.mobile.hybridframework.util.ScreenUtil;
import com.jaltatia.mobile.hybridframework.util.SlideBackHelper;
import com.jaltatia.mobile.hybridframework.util.SystemUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import slidemenu.SlideComponent;
import slidemenu.SlideMenu;

/**
 * RDCloud框架中窗口的容器
 * 
 */

public class RDCloudContainer {
	/**
	 * Rotating prefix for activity request codes. It starts at 30 and, through
	 * getRequestCodePrefix, then cycles over 0 to 31.
	 */
	private static AtomicInteger mInteger = new AtomicInteger(30);
	/**
	 * Counter for the upper four bits of permission wrapper codes, cycling over 0 to 15.
	 */
	private static AtomicInteger mPermWrapperInteger = new AtomicInteger();
	/**
	 * Prefix counter for permission requests, cycling over 0 to 15. Its value becomes the low four
	 * bits of the wrapper code and a key in mPathCodeMap.
	 */
	private static AtomicInteger mPermInteger = new AtomicInteger();
    // 容器中元素的队列
    private LinkedList<RDCloudComponent> mComponentList = new LinkedList<RDCloudComponent>();
    /**
     * Maps a request prefix to the caller's pathCode, with the component's list index OR-ed in at
     * bit 24; the entry is removed when a matching result is delivered. The next map keys a
     * permission wrapper code to the caller's own request code.
     */
    private Map<Integer, Integer> mPathCodeMap = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> mPermRequestCodeMap = new HashMap<Integer, Integer>();
    // 上下文
    private App mActivity;
    // 主componentinfo
    private RDComponentInfo mMainComponentInfo = null;
    //splash
    private int mSplashIndex;
    /**
     * 页面边界滑动器
     */
    private SlideBackHelper mHelper;

    /**
     * 构造方法
     * 
     * @param activity 上下文
     */
    public RDCloudContainer(App activity) {
        // The main component info is looked up once here. If the lookup throws, it stays null and
        // openMainComponentThread tries again.
        mActivity = activity;
        try {
            mMainComponentInfo = RDComponentInfoManager.getInstance().getMainComponent();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the component info, data type, data string and window name into a new Bundle and sets
     * it as the fragment's arguments, using the keys defined on RDCloudComponent.
     */
    private void setFragmentArgument(Fragment pFragment, RDComponentInfo pInfo,
            int type, String windowName, String data) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(RDCloudComponent.KEY_COMPONENT_INFO, pInfo);
        bundle.putInt(RDCloudComponent.DATA_TYPE, type);
        bundle.putString(RDCloudComponent.DATA, data);
        bundle.putString(RDCloudComponent.WINDOW_NAME, windowName);
        pFragment.setArguments(bundle);
    }

    /**
     * Adds a new component fragment on top of the stack. An unknown name only shows a toast and
     * changes nothing.
     */
    private void openCpt(String compName, String windowName, int type, String data, int animType,
            String bgColor) {
        RDComponentInfo compInfo = null;
        try {
            compInfo = RDComponentInfoManager.getInstance().getComponentInfo(compName);
        } catch (FileNotFoundException e) {
            Toast.makeText(
                    mActivity,
                    mActivity.getString(RDResourceManager.getInstance().getStringId(
                            "invalid_component_x"), compName), Toast.LENGTH_SHORT).show();
            return;
        }
        RDCloudComponent comp = new RDCloudComponent();
        // The top is read before addLast, so the component sent to the background is the previous
        // top.
        if (mComponentList.size() > 0) {
            mComponentList.peekLast().onBackground();
        }
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        // With animType above -1 the fragment enters with enter_in/exit_out and the old top view
        // plays enter_out; -1 opens with no animation.
        if (animType > -1) {
            ft.setCustomAnimations(
                    RDResourceManager.getInstance().getAnimId("enter_in"),
                    RDResourceManager.getInstance().getAnimId("exit_out"));
        	// Only an existing top view can play enter_out; on an empty stack the new fragment
        	// animates alone.
        	if (mComponentList.size() > 0){
				View lastView = mComponentList.peekLast().getView();
				Animation anim = AnimationUtils.loadAnimation(
						lastView.getContext(), RDResourceManager.getInstance()
								.getAnimId("enter_out"));
				lastView.startAnimation(anim);
        	}
        }
        comp.setContainer(this);
        setFragmentArgument(comp, compInfo, type, windowName, data);
        // The fragment goes into the id_root layout, tagged with the name from its component info.
        ft.add(RDResourceManager.getInstance().getId("id_root"), comp, compInfo.name);
        // commitAllowingStateLoss lets the open go ahead even after the activity state has been
        // saved.
        ft.commitAllowingStateLoss();
        // 添加到component list中
        mComponentList.addLast(comp);
        // Running the pending transaction now attaches the fragment synchronously rather than on a
        // later looper pass, so it is in place when this method returns.
        mActivity.getSupportFragmentManager().executePendingTransactions();
    }

    /**
     * @param compName 组件名
     * @param windowName 窗体名
     * @param type
     * @param data
     * @param animType
     * @param bgColor
     */
    public void openWindow(final String compName, final String windowName, final int type,
            final String data, final int animType, final String bgColor) {
        // Without a cache window, a listed component with this name opens the window inside
        // itself. Otherwise the component is started through CacheWindowUtils and added with
        // openCpt only after its page reports that loading has finished. With a cache window
        // present, openCpt runs straight away.
        if (App.getInstance().getCacheWindow() == null) {
            for (final RDCloudComponent rdc : mComponentList) {
                if (rdc.getName().equals(compName)) {
                    rdc.openWindow(windowName, type, data, animType);
                    return;
                }
            }
            // The receiver is one-shot. It reacts only to the load-finished action carrying this
            // window name, unregisters itself and then schedules openCpt, so other windows
            // finishing do not trigger it.
            IntentFilter filter = new IntentFilter();
            filter.addAction(RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED);

            LocalBroadcastManager.getInstance(App.getInstance()).registerReceiver(
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            String action = intent.getAction();
                            if (RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED.equals(action)
                                    && windowName.equals(intent
                                            .getStringExtra(RDCloudViewClientDelegate.RDCLOUD_WINDOW_NAME))) {
                                LocalBroadcastManager.getInstance(App.getInstance())
                                        .unregisterReceiver(this);
                                FrameLayout fl = CacheWindowUtils.cacheWindow(App.getInstance());
                                // Posting with 0 delay runs openCpt on a later looper pass, after
                                // the broadcast dispatch has returned. fl is detached now, so the
                                // post goes through the attached decor view.
                                mActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        openCpt(compName, windowName, type, data, animType, bgColor);
                                    }
                                }, 0);
                            }
                        }
                    }, filter);
            // The receiver is registered before the load starts here, so it is already in place
            // when the finished broadcast is sent.
            CacheWindowUtils.showMainComponent(App.getInstance(), compName, windowName, data);
        } else {
            openCpt(compName, windowName, type, data, animType, bgColor);
        }
    }

    /**
     * 打开component信息
     * 
     * @param compName
     * @param windowName
     */
    public void openComponent(String compName, String windowName) {
        // Opens a component's main window by name, with no animation and an empty background
        // colour. A non-empty windowName overwrites the info's entry before opening, and an
        // unknown name only shows a toast.
        RDComponentInfo compInfo = null;
        try {
            compInfo = RDComponentInfoManager.getInstance().getComponentInfo(compName);
        } catch (FileNotFoundException e) {
            Toast.makeText(
                    mActivity,
                    mActivity.getString(RDResourceManager.getInstance().getStringId(
                            "invalid_component_x"), compName), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(windowName)) {
            compInfo.entry = windowName;
        }
        openMainWindow(compInfo, -1, "");
    }

    /**
     * 打开component的主窗口
     * 
     * @param compInfo
     */
    public void openMainWindow(RDComponentInfo compInfo, int animType, String bgColor) {
        // A null info is ignored. The main window is always named root, with type 0 and the
        // component URL as data, and after openWindow the same URL is passed to startStatistics
        // and startPage.
        if (compInfo == null) {
            return;
        }
        openWindow(compInfo.name, "root", 0, compInfo.url, animType, bgColor);
        mActivity.startStatistics(compInfo.url);
        mActivity.startPage(compInfo.url);
    }

    /**
     * 打开component的指定窗口
     * 
     * @param compName
     * @param url
     */
    public void openComponentWindow(final String compName, final String url, final int animType,
            final String bgColor) {
        // An empty URL opens the component's main window. A null info stops here silently and an
        // unknown name stops with a toast. Any other URL opens the root window with that URL as
        // data and reports it the same way openMainWindow does.
        if (TextUtils.isEmpty(url)) {// url为空，即打开component中的主窗口
            RDComponentInfo compInfo = null;
            try {
                compInfo = RDComponentInfoManager.getInstance().getComponentInfo(compName);
                if (compInfo == null) {
                    return;
                }
            } catch (FileNotFoundException e) {
                Toast.makeText(
                        mActivity,
                        mActivity.getString(RDResourceManager.getInstance().getStringId(
                                "invalid_component_x"), compName), Toast.LENGTH_SHORT).show();
                return;
            }
            openMainWindow(compInfo, animType, bgColor);
        } else {// 打开指定url的页面
            openWindow(compName, "root", 0, url, animType,
                    bgColor);
            mActivity.startStatistics(url);
            mActivity.startPage(url);
        }
    }

    /**
     * 移除指定的元素
     * 
     * @param pComp
     */
    void removeComponent(RDCloudComponent pComp, int animType) {
        // 若只剩下一个component，则退出
        if (mComponentList.size() == 1) {
            // When exactly one component is listed, it is dropped and the activity exits without a
            // fragment transaction. Otherwise the new top comes to the foreground; for example,
            // removing C from [A, B, C] foregrounds B.
            mComponentList.remove(pComp);
            mActivity.exit();
        } else {
            mComponentList.remove(pComp);
            if (!mComponentList.isEmpty()) {
                mComponentList.peekLast().onForeground();
            }
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            // For animType above -1 the new top's view plays exit_in, and the removed fragment
            // leaves with exit_in/exit_out.
            if(animType > -1){
            	if(mComponentList.size() > 0){
    				View view = mComponentList.peekLast().getView();
					Animation anim = AnimationUtils.loadAnimation(
							pComp.getContext(), RDResourceManager.getInstance()
									.getAnimId("exit_in"));
					view.startAnimation(anim);
            	}
            	RDResourceManager rdrm = RDResourceManager.getInstance();
                ft.setCustomAnimations(rdrm.getAnimId("exit_in"),
                        rdrm.getAnimId("exit_out"));
            }
            ft.remove(pComp);
            // This uses plain commit, so the removal must run before the activity state is saved.
            ft.commit();
        }
    }

    /**
     * @param compName 组件名
     * @param windowName 窗体名
     * @param popName pop名
     * @param rect 目标区域，将使用坐标位置
     * @param type
     * @param data
     */
    public void openPopWindow(String compName, String windowName, String popName,
            Rect rect, int type, String data) {
        // Targets the top component when compName is empty, or else the first one with that name.
        // An unknown name does nothing, while an empty stack makes getLast throw
        // NoSuchElementException. The bring and set methods below pick their component the same
        // way.
        RDCloudComponent component = null;
        if (TextUtils.isEmpty(compName)) {
            component = mComponentList.getLast();
        } else {
            component = findComponentByName(compName);
        }
        if (component != null) {
            component.openPopWindow(windowName, popName, rect, type, data);
        }
    }

    /**
     * Registers the whole display as an ignore area under SlideMenu.IGNORE_AREA_FLAG. Width and
     * height start at 0, so both come from the display metrics; on a 1080x1920 screen the rect is
     * (0, 0, 1080, 1920) in pixels.
     */
    public void setDefaultIgnoreArea() {
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;

        DisplayMetrics dm = App.getInstance().getResources().getDisplayMetrics();
        if(width == 0)
            width = dm.widthPixels;
        if(height == 0)
            height = dm.heightPixels;

        RectF rect = new RectF(x, y, width ,height);
        mActivity.addIgnoreArea(SlideMenu.IGNORE_AREA_FLAG, rect);
    }

    /**
     * Sets the width of the layout named by pLayoutId. pWidth is in dp and is converted with
     * ScreenUtil.dip2px, and the view must exist in the activity's layout.
     */
    public void setSlideWidth(String pLayoutId, int pWidth){
        FrameLayout fl = (FrameLayout) mActivity.findViewById(RDResourceManager.getInstance().getId(pLayoutId));
        ViewGroup.LayoutParams lp = fl.getLayoutParams();
        lp.width = ScreenUtil.dip2px(mActivity, pWidth);
        fl.setLayoutParams(lp);
    }

    /**
     * Fills the side slide panes. type picks the sides: left or right sets only that side, while
     * all and any other value set both; a null type does nothing. leftEdge and rightEdge must
     * parse as integers, because Integer.parseInt throws otherwise and runs before the component
     * lookup. They serve as pane widths in dp, and an unknown compName shows a toast before any
     * layout changes.
     */
    public void setSlideLayout(String compName, String type, String leftEdge, String rightEdge, String leftPane, String rightPane) {
        if (type != null) {
            int tempLeftWidth = Integer.parseInt(leftEdge);
            int tempRightWidth = Integer.parseInt(rightEdge);
            RDComponentInfo comp = null;
            try {
                comp = RDComponentInfoManager.getInstance().getComponentInfo(compName);
            } catch (FileNotFoundException e) {
                Toast.makeText(
                        mActivity,
                        mActivity.getString(RDResourceManager.getInstance().getStringId(
                                "invalid_component_x"), compName), Toast.LENGTH_SHORT)
                        .show();
                return;
            }

            boolean isSetLeftSlide = false;
            boolean isSetRightSlide = false;
            switch (type) {
                case "all":
                    isSetLeftSlide = true;
                    isSetRightSlide = true;
                break;
                case "left":
                    isSetLeftSlide = true;
                break;
                case "right":
                    isSetRightSlide = true;
                break;
                default:
                    isSetLeftSlide = true;
                    isSetRightSlide = true;
                break;
            }

            // One transaction serves the left pane, and the private setSlideLayout commits
            // whatever transaction it is given.
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            if (isSetLeftSlide) {
                setSlideWidth("flPrimary", tempLeftWidth);
                setSlideLayout(ft, comp, compName, leftPane, tempLeftWidth, RDResourceManager
                        .getInstance().getId("flPrimary"));
            }

            if (isSetRightSlide) {
                setSlideWidth("flSecondary", tempRightWidth);
                // A committed FragmentTransaction cannot be committed again. So when both sides
                // are set, the left commit is executed first and a fresh transaction is begun for
                // the right pane.
                if (isSetLeftSlide) {
                    mActivity.getSupportFragmentManager().executePendingTransactions();
                    ft = mActivity.getSupportFragmentManager().beginTransaction();
                }
                setSlideLayout(ft, comp, compName, rightPane, tempRightWidth, RDResourceManager
                        .getInstance().getId("flSecondary"));
            }
        }
    }

    /**
     * Builds one slide pane from pPane, a JSON object: name becomes the window name and fragment
     * tag, url the page data with data type 1, and bgColor an optional background colour. Missing
     * keys read as empty strings. The info is cloned, so setting url leaves pComp unchanged. A
     * width of 0 or less sets IS_IGNORE_LOAD_X. The fragment replaces whatever is in pLayoutId and
     * pFt is committed here. Malformed JSON is only printed, and nothing is committed.
     */
    private void setSlideLayout(FragmentTransaction pFt, RDComponentInfo pComp, String pCompName,
            String pPane, int width, int pLayoutId) {
        RDComponentInfo comp = clonComponentInfo(pComp);
        comp.name = pCompName;
        try {
            JSONObject json = new JSONObject(pPane);
            String ftName = json.optString("name");
            comp.url = json.optString("url");
            SlideComponent rm = new SlideComponent();
            rm.setContainer(this);
            setFragmentArgument(rm, comp, 1, ftName, comp.url);
            String color = json.optString("bgColor");
            if (!TextUtils.isEmpty(color)) {
                rm.getArguments().putString("slide_webview_bgcolor", color);
            }
            if (width <= 0) {
                rm.getArguments().putBoolean(SlideComponent.IS_IGNORE_LOAD_X, true);
            }
            pFt.replace(pLayoutId, rm, ftName);
            pFt.commitAllowingStateLoss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies name, path, bgcolor, className, absUrl, version, entry and description into a new
     * info. url is not copied; the caller fills it in.
     */
    private RDComponentInfo clonComponentInfo(RDComponentInfo pOldComp) {
        RDComponentInfo clone = new RDComponentInfo();
        clone.name = pOldComp.name;
        clone.path = pOldComp.path;
        clone.bgcolor = pOldComp.bgcolor;
        clone.className = pOldComp.className;
        clone.absUrl = pOldComp.absUrl;
        clone.version = pOldComp.version;
        clone.entry = pOldComp.entry;
        clone.description = pOldComp.description;
        return clone;
    }

    /**
     * 按照名字查找component，没有找到则返回null
     * 
     * @param compName component名字
     */
    public RDCloudComponent findComponentByName(String compName) {
        // Scans from bottom to top and returns the first match, so with duplicate names the lowest
        // entry wins. compName must not be null.
        for (RDCloudComponent rdComponent : mComponentList) {
            if (compName.equals(rdComponent.getName())) {
                return rdComponent;
            }
        }
        return null;
    }

    /**
     * 判断是否需要退出
     * 
     * @return 退出返回true，否则返回false
     */
    public boolean needExit() {
        // True only when exactly one component is listed and it reports needExit itself; an empty
        // stack gives false.
        return mComponentList.size() == 1 && mComponentList.getFirst().needExit();
    }

    /**
     * 容器退出控制
     */
    protected void exit() {
        // Finishes the activity and then kills the app's own process, so nothing after this call
        // runs in the process.
        mActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 获取Component.xml的绝对路径
     * 
     * @param compName component名字
     * @return 返回Component.xml路径
     */
    private String getComponentXmlPath(String compName) {
        // Builds <components path>/<compName>/component.xml from the resource manager's components
        // directory. An empty or null name gives null.
        String componentXml = null;
        if (!TextUtils.isEmpty(compName)) {
            String compPath = ResManagerFactory.getResManager().getPath(
                    ResManager.COMPONENTS_URI);
            componentXml = compPath + File.separator + compName + File.separator + "component.xml";
        }
        return componentXml;
    }

    /**
     * 返回上一级页面
     */
    public void back() {
        // Does nothing on an empty stack. The top is read inside the UI-thread runnable, so it is
        // whichever component is on top when the runnable runs, not when back was called.
        if (canBack()) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RDCloudComponent component = mComponentList.peekLast();
                    component.back();
                }
            });
        }
    }

    /**
     * {@link RDCloudContainer#back()}时使用
     */
    public boolean canBack() {
        return mComponentList.size() > 0;
    }

    /**
     * @return 返回当前的componentInfo
     */
    public RDComponentInfo getCurrentComponentInfo() {
        // Null on an empty stack, because peekLast returns null there.
        RDCloudComponent comp = mComponentList.peekLast();
        return comp == null ? null : comp.getComponentInfo();
    }

    /**
     * @return 返回主component的名字
     */
    public String getMainComponentName() {
        // Null when the main component info could not be loaded.
        return mMainComponentInfo != null ? mMainComponentInfo.name : null;
    }

    /**
     * 显示Main Component
     */
    public void showMainComponent() {
        // Looks up the main component info on a background thread, then opens it on the UI thread.
        new openMainComponentThread().start();
    }

    /**
     * 打开Main Component
     */
    private class openMainComponentThread extends Thread {
        /**
         * The lookup is repeated only when the constructor's attempt left the info null. Opening
         * and checkVersion run on the UI thread after it; a missing main component is reported
         * there with a toast and nothing is opened.
         */
        @Override
        public void run() {
            try {
                if (mMainComponentInfo == null) {
                    mMainComponentInfo = RDComponentInfoManager.getInstance()
                            .getMainComponent();
                }
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openMainWindow(mMainComponentInfo, -1, "");
                        checkVersion();
                    }
                });
            } catch (FileNotFoundException e) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                mActivity,
                                mActivity.getString(RDResourceManager.getInstance()
                                        .getStringId("x_not_found"),
                                        "main component"), Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            }
        }
    }

    public void bringToFront(String componentName, String windowName, String popName) {
        RDCloudComponent component = null;
        if (TextUtils.isEmpty(componentName)) {
            component = mComponentList.getLast();
        } else {
            component = findComponentByName(componentName);
        }
        if (component != null) {
            component.bringToFront(windowName, popName);
        }
    }

    public void bringToAbove(String componentName, String curWindowName, String popName,
            String destPopName) {
        RDCloudComponent component = null;
        if (TextUtils.isEmpty(componentName)) {
            component = mComponentList.getLast();
        } else {
            component = findComponentByName(componentName);
        }
        if (component != null) {
            component.bringToAbove(curWindowName, popName, destPopName);
        }
    }

    public void bringToBelow(String componentName, String curWindowName, String popName,
            String destPopName) {
        RDCloudComponent component = null;
        if (TextUtils.isEmpty(componentName)) {
            component = mComponentList.getLast();
        } else {
            component = findComponentByName(componentName);
        }
        if (component != null) {
            component.bringToBelow(curWindowName, popName, destPopName);
        }
    }

    /**
     * The frame values are passed to the chosen component unchanged; the window and pop variants
     * below do the same with their extra names.
     */
    public void setComponentFrame(String componentName, int x, int y, int width, int height) {
        RDCloudComponent component = null;
        if (TextUtils.isEmpty(componentName)) {
            component = mComponentList.getLast();
        } else {
            component = findComponentByName(componentName);
        }
        if (component != null) {
            component.setComponentFrame(x, y, width, height);
        }
    }

    public void setWindowFrame(String componentName, String windowName, int x, int y, int width,
            int height) {
        RDCloudComponent component = null;
        if (TextUtils.isEmpty(componentName)) {
            component = mComponentList.getLast();
        } else {
            component = findComponentByName(componentName);
        }
        if (component != null) {
            component.setWindowFrame(windowName, x, y, width, height);
        }
    }

    public void setPopFrame(String componentName, String windowName, String popName, int x, int y,
            int width, int height) {
        RDCloudComponent component = null;
        if (TextUtils.isEmpty(componentName)) {
            component = mComponentList.getLast();
        } else {
            component = findComponentByName(componentName);
        }
        if (component != null) {
            component.setPopFrame(windowName, popName, x, y, width, height);
        }
    }

    public void setWindowVisible(String componentName, String winName, boolean visible) {
        RDCloudComponent component = null;
        if (TextUtils.isEmpty(componentName)) {
            component = mComponentList.getLast();
        } else {
            component = findComponentByName(componentName);
        }
        if (component != null) {
            component.setWindowVisible(winName, visible);
        }
    }
    
    /**
     * An unknown component name does nothing. Otherwise the entries above the named component are
     * removed, and then the top component goes back to windowName.
     */
    public void backToWindow(String componentName, String windowName, int animType) {
        // Example: with [A, B, C, D] and componentName B, index is 1 and end is 3, so D and C are
        // removed and B, now on top, goes back to windowName.
        int index = indexOfComponent(componentName, mComponentList);
        if (index != -1) {
            removeComponent(mComponentList, index, mComponentList.size() - 1);
            RDCloudComponent com = mComponentList.getLast();
            if (com != null) {
                com.backTo(windowName, animType);
            }
        }
    }

    /**
     * Out-of-range or reversed bounds do nothing. Otherwise end - start entries are taken from the
     * tail of mComponentList. With end size - 1, these are the entries after index start.
     */
    private void removeComponent(LinkedList<RDCloudComponent> list, int start, int end) {
        // All tail removals share one transaction with exit_in/exit_out animations, and the new
        // top is brought to the foreground before the commit. commitAllowingStateLoss lets this
        // run even after the activity state has been saved.
        final int preSize = list.size();
        if(start < 0 || start >= list.size() || end < 0 || end >= list.size() || start > end) {
            return;
        }
        FragmentTransaction ft = mActivity
                .getSupportFragmentManager().beginTransaction();
        RDResourceManager rdrm = RDResourceManager.getInstance();
        ft.setCustomAnimations(
                rdrm.getAnimId("exit_in"),
                rdrm.getAnimId("exit_out"));
        for (int i = start; i < end; i++) {
            RDCloudComponent com = mComponentList.removeLast();
            ft.remove(com);
            list.remove(com);
        }

        if (!list.isEmpty()) {
            list.peekLast().onForeground();
        }
        ft.commitAllowingStateLoss();
    }
    
    /**
     * Linear scan that returns the first index whose name equals componentName, or -1.
     * componentName must not be null.
     */
    int indexOfComponent(String componentName, List<RDCloudComponent> list) {
        int componentIndex = -1;
        final int count = list.size();
        for (int i = 0; i < count; i++) {
            if (componentName.equals(list.get(i).getName())) {
                componentIndex = i;
                break;
            }
        }
        return componentIndex;
    }

    /**
     * Same as the six-argument openWindow with an empty background colour.
     */
    public void openWindowByCompponent(String componentName, String windowName, int type,
            String data, int animType){
        openWindow(componentName, windowName, type, data, animType, "");
    }
    
    /**
     * Opens a window in the top component. While the stack is still empty, the call reposts itself
     * on the decor view every 300 ms until a component has been added.
     */
    public void openWindow(final String windowName, final int type, final String data,
            final int animType, final String bgColor) {
        if (mComponentList.isEmpty()) {
            mActivity.getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openWindow(windowName, type, data, animType, bgColor);
                }
            }, 300);
        } else {
            mComponentList.peekLast().openWindow(windowName, type, data, true, animType, bgColor);
        }
    }
    
    /**
     * An unknown component name does nothing.
     */
    public void closeWindow(String compName, String windowName, int animType) {
        RDCloudComponent com = findComponentByName(compName);
        if (com != null) {
            com.closeWindow(windowName, animType);
        }
    }

    /**
     * Passes the new configuration to every listed component, bottom to top.
     */
    public void onWindowSizeChanged(Configuration newConfig){
        for (RDCloudComponent comp : mComponentList) {
            comp.onWindowSizeChanged(newConfig);
        }
    }
    
    /**
     * compName must name a listed component. Otherwise indexOfComponent returns -1 and get(-1)
     * throws IndexOutOfBoundsException. setPopoverVisible below has the same requirement.
     */
    public void evaluateScript(String compName, String winName, String popName, String js) {
        int compIndex = indexOfComponent(compName, mComponentList);
        RDCloudComponent rdComp = mComponentList.get(compIndex);
        rdComp.evaluateScript(winName, popName, js);
    }

    public void setPopoverVisible(String compName, String windowName, String popName,
            boolean visible) {
        int compIndex = indexOfComponent(compName, mComponentList);
        RDCloudComponent rdComp = mComponentList.get(compIndex);
        rdComp.setPopoverVisible(windowName, popName, visible);
    }

    /**
     * Unlike evaluateScript, an unknown name is ignored here. sendPopoverToBack behaves the same
     * way.
     */
    public void bringPopoverToFront(String componentName, String curWindowName, String popName) {
        RDCloudComponent rdComp = findComponentByName(componentName);
        if (rdComp != null) {
            rdComp.bringPopoverToFront(curWindowName, popName);
        }
    }

    public void sendPopoverToBack(String componentName, String curWindowName, String popName) {
        RDCloudComponent rdComp = findComponentByName(componentName);
        if (rdComp != null) {
            rdComp.sendPopoverToBack(curWindowName, popName);
        }
    }

    /**
     * 关闭指定的component
     * @param compName component名字
     */
    public void closeComponent(String compName, int animType){
        // Goes through removeComponent, so closing the only listed component exits the activity.
        RDCloudComponent comp = findComponentByName(compName);
        if (comp != null) {
            removeComponent(comp, animType);
        }
    }

    /**
     * 释放容器资源
     */
    public void releaseResource() {
        // Afterwards the container holds no activity and must not be used again, since calls that
        // reach mActivity depend on it.
        mComponentList.clear();
        mPathCodeMap.clear();
        mPermRequestCodeMap.clear();
        mActivity = null;
    }
    
    /**
     * 显示默认的splash
     */
    public void showSplash() {
        // Same as showSplash(false), which reads the template configuration.
        showSplash(false);
    }

    /**
     * 显示Splash
     * @param force true表示忽略模板中的配置，强制显示Splash；false表示读取模板中的配置
     */
    public void showSplash(boolean force) {
        // The index returned by SystemUtil.showSplash is kept so closeSplash can remove the same
        // splash.
        FrameLayout fl = (FrameLayout) mActivity.findViewById(RDResourceManager.getInstance()
                .getId("id_root"));
        mSplashIndex = SystemUtil.showSplash(fl, force);
    }

    /**
     * 隐藏splash
     */
    public void closeSplash() {
        // Removes the splash with a sleep time of 300 on KitKat and 500 otherwise, passed to
        // SystemUtil.removeSplash.
        int sleepTime = 500;
        if(SystemUtil.isKitKat())
            sleepTime = 300;
        SystemUtil.removeSplash(mSplashIndex, sleepTime);
    }

    /**
     * Uses the caller's sleep time instead of the version-based default.
     */
    public void closeSplash(int sleepTime) {
        SystemUtil.removeSplash(mSplashIndex, sleepTime);
    }
	
    /**
     * requestCode的低11位为原请求码，其上的位为前缀，前缀映射到待使用的pathCode
     * @param comp 发起调用的Component
     * @param requestCode
     * @param intent
     */
    public void startActivityForResult(RDCloudComponent comp, 
            int windowIndex, int viewIndex, Intent intent, int requestCode, int pathCode) {
        // Only the low 11 bits are free below the prefix, so codes above 0x7ff are rejected.
        if (requestCode > 0x7ff) {
            throw new IllegalArgumentException("requestCode must be under 0x7ff.");
        }
        
        // The prefix (0 to 31) fills bits 11 to 15 and keys the stored pathCode, whose bits from
        // 24 up carry the component's list index; the >> 0 leaves the value unchanged. Example:
        // requestCode 5 from index 2 with prefix 30 is sent as 5 | (30 << 11) = 61445, and
        // mPathCodeMap[30] = pathCode | 0x2000000. The largest code, 31 << 11 | 0x7ff = 65535,
        // fits in 16 bits.
        int prefix = RDCloudContainer.getRequestCodePrefix();
        int compIndex = mComponentList.indexOf(comp);
        compIndex <<= 24;
        mPathCodeMap.put(prefix, (pathCode | compIndex) >> 0);
        mActivity.startActivityForResult(intent, requestCode | (prefix << 11));
    }

    /**
     * Request codes 2046 and 2047 also count down PluginManagerBase's permission counter. Every
     * result, decoded or not, is first passed raw to the framework and plugin managers.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 2046:
        case 2047:
            PluginManagerBase.countdownPermission();
            break;
        }
        
        RDCloudApplication.getApp().getFrameworkManager()
        .onActivityResult(requestCode, resultCode, data);
        
        RDCloudApplication.getApp().getPluginManager()
        .onActivityResult(requestCode, resultCode, data);
        
        // Reverses startActivityForResult: 61445 gives prefix (61445 & ~0x7ff) >> 11 = 30 and
        // requestCodeHigh 61445 & 0x7ff = 5. A prefix with no stored entry, such as a code not
        // sent through this container, stops here.
        int prefix = (requestCode & ~0x7ff) >> 11;
        int requestCodeHigh = requestCode & 0x7ff;
        if (mPathCodeMap.containsKey(prefix)) {
            // prefix 和 pathCode 映射,已经用过就删除
            int pathCode = mPathCodeMap.get(prefix);
            mPathCodeMap.remove(prefix);
            // The index comes back from bits 24 and up, e.g. 2 from 0x2000000 | pathCode while
            // pathCode stays below 1 << 24. It is the list position at request time, so the
            // component must still sit there. The full pathCode, index bits included, is handed to
            // it.
            int compIndex = pathCode >> 24;
            mComponentList.get(compIndex).onActivityResult(pathCode, requestCodeHigh, 
                    resultCode, data);
        }
    }
    
    /**
     * Permission requests use a second packing. A 0 to 15 prefix keys the pathCode in mPathCodeMap
     * as for activity results, and the code sent to Android is prefix | (wrapper << 4) with a 0 to
     * 15 wrapper counter, so it is at most 255. Example: prefix 3 and wrapper 5 give 3 | 80 = 83,
     * and mPermRequestCodeMap[83] holds the caller's requestCode.
     */
    public void requestPermissions(RDCloudComponent comp,
            String[] permissions, int requestCode, int pathCode) {
    	if (requestCode > 0x7ff) {
    		throw new IllegalArgumentException("requestCode must be <= 0x7ff.");
    	}
    	
    	int prefix = RDCloudContainer.getRequestPermCodePrefix();
        int compIndex = mComponentList.indexOf(comp);
        compIndex <<= 24;
        mPathCodeMap.put(prefix, (pathCode | compIndex) >> 0);
        
    	int wrapperCode = RDCloudContainer.getRequestPermWrapperCode();
    	wrapperCode = prefix | (wrapperCode << 4);
    	mPermRequestCodeMap.put(wrapperCode, requestCode);
    	ActivityCompat.requestPermissions(mActivity, permissions, wrapperCode);
    }
    
    /**
     * Only wrapper codes issued by requestPermissions are handled. The caller's code comes from
     * mPermRequestCodeMap and the prefix from the low four bits, e.g. 83 & 0xf = 3. Both map
     * entries are removed, and the component at the index stored in pathCode bits 24 and up gets
     * the result.
     */
    public void onRequestPermissionsResult(int wrapperCode,
            String[] permissions, int[] grantResults) {
        if (mPermRequestCodeMap.containsKey(wrapperCode)) {
            int requestCode = mPermRequestCodeMap.remove(wrapperCode);
            int prefix = wrapperCode & 0xf;
            if (mPathCodeMap.containsKey(prefix)) {
                int pathCode = mPathCodeMap.remove(prefix);
                int compIndex = pathCode >> 24;
                mComponentList.get(compIndex).onRequestPermissionsResult(pathCode, requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Returns the live list itself, so changes made by a caller change the stack.
     */
    public LinkedList<RDCloudComponent> getComponentList() {
        return mComponentList;
    }

    /**
     * Edge swipe back. It acts only with at least two components, a top component holding at most
     * one window, and no slide helper that reports running. A down event within 10 dp of the left
     * edge (30 px at density 3) starts a SlideBackHelper over the top view and the one below it.
     * Move events drive the helper; up or cancel end it and clear mHelper. Returns true when the
     * gesture took the event.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean isDone = false;
        if (mComponentList.size() > 1
                && mComponentList.peekLast().getWindowList().size() <= 1
                && (mHelper == null || !mHelper.isRunning())) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:{
                final RDCloudComponent lastComp = mComponentList.peekLast();
                float width = lastComp.getView().getWidth();
                float x = ev.getX();
                if (x <= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, mActivity.getResources().getDisplayMetrics())) {
                    RDCloudComponent last2Comp = mComponentList.get(mComponentList.size() - 2);
                    // Both component views must implement SlideBackHelper.Slideable, or the cast
                    // fails. The end listener removes the top component with animType -1, so
                    // removeComponent sets no fragment animations.
                    mHelper = new SlideBackHelper((SlideBackHelper.Slideable) lastComp.getView(),
                            (SlideBackHelper.Slideable) last2Comp.getView(), width);
                    mHelper.setEndListener(new Runnable() {
					
                        @Override
                        public void run() {
                            removeComponent(lastComp, -1);
                        }
                    });
                    mHelper.begin(ev);
                    isDone = true;
                }
            }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mHelper != null) {
                    mHelper.end();
                    mHelper = null;
                    isDone = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mHelper != null) {
                    mHelper.move(ev);
                    isDone = true;
                }
                break;
            }
        }
        return isDone;
    }
    
    /**
     * Returns the current value and then advances it. Once the counter passes 31 it restarts at 0,
     * so prefixes run 30, 31, 0, 1 … 31, 0, and a prefix is reused after 32 requests.
     */
    private static int getRequestCodePrefix() {
    	if (mInteger.get() > 31){
    		mInteger.set(0);
    	}
    	return mInteger.getAndIncrement();
    }
    
    /**
     * The same rotation over 0 to 15, starting from 0; the value fills bits 4 to 7 of the wrapper
     * code.
     */
    private static int getRequestPermWrapperCode() {
    	if (mPermWrapperInteger.get() > 15) {
    		mPermWrapperInteger.set(0);
    	}
    	return mPermWrapperInteger.getAndIncrement();
    }
    
    /**
     * The same 0 to 15 rotation; this value is the low four bits that onRequestPermissionsResult
     * reads back.
     */
    private static int getRequestPermCodePrefix() {
    	if (mPermInteger.get() > 15) {
    		mPermInteger.set(0);
    	}
    	return mPermInteger.getAndIncrement();
    }
    
    /**
     * Runs the module update check only when app info exists, autoUpdate is on and the isNoPrompt
     * preference in IncrementUpdate is not true.
     */
    private void checkVersion() {
        RDApplicationInfo appInfo = App.getInstance().getRDCloudAppInfo();
        if (appInfo != null) {
            SharedPreferences mSp = App.getInstance().getSharedPreferences("IncrementUpdate", Context.MODE_PRIVATE);
            boolean isNoPrompt = false;
            if (mSp != null) {
                isNoPrompt = mSp.getBoolean("isNoPrompt", false);
            }
            if (appInfo.autoUpdate && !isNoPrompt) {
                ModuleUpdate.getInstance().checkVersion(null, null);
            }
        }
    }
}
