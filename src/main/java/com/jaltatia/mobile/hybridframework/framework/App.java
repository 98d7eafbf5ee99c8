/*
 * Hosts the hybrid container (RDCloudContainer) inside a slide-menu layout and passes requests to
 * it: opening, closing, stacking and resizing components, windows and popovers. Many of these
 * requests are wrapped in runOnUiThread so callers on other threads reach the UI thread. onCreate
 * builds the container, publishes the instance for getInstance, registers a local force-exit
 * receiver and launches WelcomeActivity. init later reads application.xml for the background color
 * and shows the main component. Back presses and finish go through a double-press exit check timed
 * by a Handler message, and onDestroy tears down managers, pools and statistics and then nulls the
 * container.
 */
package com.jaltatia.mobile.hybridframework.framework;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.jaltatia.mobile.hybridframework.engine.PluginInterceptorManager;
import com.jaltatia.mobile.hybridframework.engine.RDCloudComponent;
import com.jaltatia.mobile.hybridframework.engine.RDCloudContainer;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.engine.ReusedPool;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManager;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;
import com.jaltatia.mobile.hybridframework.util.StatisUtil;
import com.jaltatia.mobile.hybridframework.util.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import slidemenu.BaseSlideMenuActivity;
import slidemenu.SlideMenu;

public class App extends BaseSlideMenuActivity {
    /**
     * Local broadcast action. Any broadcast with it makes mExitReceiver finish the activity at
     * once, without the double-press check.
     */
    public static final String FORCE_EXIT = App.class.getName() + "_force_exit";
    private static final String TAG = App.class.getSimpleName();

    private FrameLayout mParent;
    private RDCloudContainer mContainer;
    private RDApplicationInfo mAppInfo;
    /**
     * Static reference to the live instance. It is set in onCreate and cleared in onDestroy, so
     * getInstance returns null before creation and after destruction.
     */
    private static App mActivity;
    /**
     * Holds whatever window was last passed to setCacheWindow; this class only stores it and
     * returns it.
     */
    private RDCloudWindow mCacheWindow;

    public void setCacheWindow(RDCloudWindow cache) {
        mCacheWindow = cache;
    }

    public RDCloudWindow getCacheWindow() {
        return mCacheWindow;
    }

    public Map<String, String> mSlideMap = new HashMap();
    private static AtomicInteger mInteger = new AtomicInteger();

    /**
     * Empties the ReusedPool at every trim level, not only the severe ones.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        ReusedPool.getInstance().releaseSource();
    }

    /**
     * Re-applies the opaque black navigation bar on each resume on Lollipop and later. The status
     * bar color is set only once, in onCreate.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The background stays transparent until initView sets the configured color.
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
        }
        StatisUtil.initStaticstics(this);
        IntentFilter filter = new IntentFilter(FORCE_EXIT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mExitReceiver, filter);
        // Created before super.onCreate because onContentChanged calls initSlideLayout, which
        // dereferences mContainer, and that can happen while the base class sets content.
        mContainer = new RDCloudContainer(this);
        mActivity = this;
        // WelcomeActivity is started on top of this activity every time it is created.
        startActivity(new Intent(this, WelcomeActivity.class));
        super.onCreate(savedInstanceState);
        // After super.onCreate, which creates the slide menu that holds the area.
        mContainer.setDefaultIgnoreArea();
    }

    /**
     * Set by init and cleared in onDestroy; read through the package-private isInitialized().
     */
    private boolean isInitialized;

    /**
     * initView runs before showMainComponent. If application.xml cannot be read, initView swallows
     * the error, mAppInfo stays as it was (null on first use), and the main component is still
     * shown.
     */
    public void init() {
        isInitialized = true;
        initView(this);
        mContainer.showMainComponent();
    }

    /**
     * Acts only when the private "push" preferences hold a non-empty "push" value. It then reloads
     * the main view of the first window of the first component. A null or empty value at any level
     * makes the whole call a no-op.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SharedPreferences mSp = getSharedPreferences("push", Context.MODE_PRIVATE);
        if (mSp != null) {
            if (mSp.contains("push")) {
                String push = mSp.getString("push", "");
                if (!TextUtils.isEmpty(push)) {
                    RDCloudContainer container = getContainer();
                    if (container != null) {
                        LinkedList<RDCloudComponent> components = container.getComponentList();
                        if (components != null && !components.isEmpty()) {
                            LinkedList<RDCloudWindow> windows = components.peekFirst().getWindowList();
                            if (windows != null && !windows.isEmpty()) {
                                RDCloudView view = windows.peekFirst().getmMainView();
                                if (view != null) {
                                    view.onLoad();
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers three slide roles in order: the main activity_app layout, then the primary and
     * secondary menus. It then caches the SlideMenu, so the slide-pane methods do nothing until
     * content has been set.
     */
    @Override
    public void onContentChanged() {
        super.onContentChanged();
        setSlideRole(RDResourceManager.getInstance().getLayoutId("activity_app"));
        initSlideLayout("layout_primary_menu", "flPrimary");
        initSlideLayout("layout_secondary_menu", "flSecondary");
        mSlideMenu = getSlideMenu();
    }

    /**
     * The "what" value posted to mExitHandler. No code handles it; only whether it is still
     * pending is checked.
     */
    private static final int EXIT_MESSAGE = 0;

    private SlideMenu mSlideMenu;

    /**
     * Framework and plugin managers are destroyed only when the framework manager exists.
     * mActivity is cleared after super.onDestroy, and the receiver is unregistered last.
     */
    @Override
    protected void onDestroy() {
        mContainer.closeSplash();
        if (RDCloudApplication.getApp().getFrameworkManager() != null) {
            RDCloudApplication.getApp().getFrameworkManager().destroy();
            RDCloudApplication.getApp().getPluginManager().destroy();
        }
        /**
         * 当程序销毁时释放所有资源
         */
        ReusedPool.getInstance().releaseSource();
        PluginInterceptorManager.getInstance().close();
        super.onDestroy();
        mActivity = null;
        // From here on getContainer returns null; onRequestPermissionsResult and the splash close
        // that onStart posts check for that.
        mContainer.releaseResource();
        mContainer = null;
        mSlideMenu = null;
        isInitialized = false;
        /**
         * 停止统计
         */
        StatisUtil.quit();
        StatisUtil.close();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExitReceiver);
    }

    /**
     * The color falls back to white when bgcolor is empty or fails to parse. "#FF0000" gives red;
     * a bad value such as "#12" throws, is logged, and white stays. If application.xml cannot be
     * read, the decor stays transparent.
     */
    private void initView(Context ctx) {
        try {
            fetchAppInfo();
            //设置背景颜色
            final View background = getWindow().getDecorView();
            int color = Color.WHITE;
            if (!TextUtils.isEmpty(mAppInfo.bgcolor)) {
                try {
                    color = Color.parseColor(mAppInfo.bgcolor);
                } catch (Exception e) {
                    Log.e(getClass().getSimpleName(), "set background color of application failed. invalid color: "
                            + mAppInfo.bgcolor, e);
                }
            }
            background.setBackgroundColor(color);
        } catch (FileNotFoundException e) {
        }
    }

    /**
     * runOnUiThread runs the block at once when called on the UI thread and posts it otherwise.
     * The same holds for each wrapped method below.
     */
    public void openComponent(final String compName, final String windowName, final int animType, final String bgColor) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.openComponentWindow(compName, windowName, animType, bgColor);
            }
        });
    }

    /**
     * Reloads component info, then restarts the app: it starts the launch intent with CLEAR_TOP
     * and kills its own process.
     */
    public void reload() {
        RDComponentInfoManager.getInstance().reload();
        isModuleUpdate = true;
        Intent i= getBaseContext().getPackageManager() .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent. FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        android.os.Process.killProcess(android.os.Process.myPid()) ;
        System.exit(0);
    }

    public void openWindow(final String windowName, final int type,
                           final String data, final int animType, final String bgColor) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // The page start is recorded under the window name only after the container has
                // opened the window.
                mContainer.openWindow(windowName, type, data, animType, bgColor);
                StatisUtil.startPage(windowName);
            }

        });
    }

    public void openPopWindow(final String compName, final String windowName, final String popName, final Rect rect,
                              final int type, final String data) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.openPopWindow(compName, windowName, popName, rect, type, data);
            }

        });
    }

    /**
     * Areas are keyed by window name. The call is a no-op until onContentChanged has cached the
     * slide menu.
     */
    public void addIgnoreArea(String pWindowName, RectF pRect) {
        if (mSlideMenu != null) {
            mSlideMenu.addIgnoreArea(pWindowName, pRect);
        }
    }

    public void removeIgnoreArea(String pWindowName) {
        if (mSlideMenu != null) {
            mSlideMenu.removeIgnoreArea(pWindowName);
        }
    }

    private boolean isSetRightSlide;
    private boolean isSetLeftSlide;
    private int mLeftWidth, mRightWidth;

    /**
     * layoutId is a layout resource name resolved through RDResourceManager. id names the pane
     * frame, whose width the container starts at 0.
     */
    private void initSlideLayout(String layoutId, String id) {
        setSlideRole(RDResourceManager.getInstance().getLayoutId(layoutId));
        mContainer.setSlideWidth(id, 0);
    }

    public void setSlideLayout(final String compName, final String type, final String leftEdge, final String rightEdge,
                               final String leftPane, final String rightPane) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.setSlideLayout(compName, type, leftEdge, rightEdge, leftPane, rightPane);
            }

        });
    }

    /**
     * Only the exact strings "left" and "right" act; they call open with false and true
     * respectively. Any other value, or a missing menu, does nothing.
     */
    public void openSlidePane(final String pType) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mSlideMenu == null || pType == null) {
                    return;
                }
                if (pType.equals("left")) {
                    mSlideMenu.open(false, true);
                } else if (pType.equals("right")) {
                    mSlideMenu.open(true, true);
                }
            }

        });
    }

    public void closeSlidePane() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mSlideMenu == null) {
                    return;
                }
                mSlideMenu.close(true);
            }

        });
    }

    public void lockSlidePane(final String pType) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mSlideMenu != null) {
                    mSlideMenu.lockSlidePane(pType);
                }
            }
        });
    }

    public void unlockSlidePane(final String pType) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mSlideMenu != null) {
                    mSlideMenu.unlockSlidePane(pType);
                }
            }
        });
    }

    private void fetchAppInfo() throws FileNotFoundException {
        mAppInfo = readApplicationXml();
    }

    /**
     * A path starting with File.separator is read from the file system, and anything else is read
     * from assets. For example, "/data/x/application.xml" is read as a file and
     * "widget/application.xml" as an asset. A null path throws FileNotFoundException.
     */
    private InputStream getInput(String path) throws IOException {
        if (path == null) {
            throw new FileNotFoundException("path is null.");
        }
        if (path.startsWith(File.separator)) {
            return new FileInputStream(new File(path));
        } else {
            return getAssets().open(path);
        }
    }

    /*
     * 读取application.xml配置文件，返回RDApplicationInfo对象
     */
    private RDApplicationInfo readApplicationXml() throws FileNotFoundException {
        // Any failure while resolving the path, opening, parsing or closing is logged and rethrown
        // as FileNotFoundException with the original message. The stream is closed in the inner
        // finally once it has been opened.
        InputStream in = null;
        try {
            String path = ResManagerFactory.getResManager().getPath(ResManager.APP_URI);
            String comXmlPath = path + File.separator + "application.xml";
            in = getInput(comXmlPath);

            try {
                return XmlUtil.readXml(in, RDApplicationInfo.class);
            } finally {
                in.close();
            }

        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "read application xml failed.", e);
            throw new FileNotFoundException(e.getMessage());
        }
    }

    /**
     * 获取Activity的实例
     */
    public static App getInstance() {
        return mActivity;
    }

    public RDCloudContainer getContainer() {
        return mContainer;
    }

    public void back() {
        mContainer.back();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back is always consumed. When the container reports needExit, finish() applies the
        // double-press check; otherwise the container navigates back. Other keys go to the base
        // class.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mContainer.needExit()) {
                finish();
            } else {
                mContainer.back();
            }
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * One-shot flag set by reload. The next finish(boolean) clears it and finishes directly.
     */
    private boolean isModuleUpdate;

    /**
     * Traced with normal presses: a press at 0 s finds no pending message, shows the toast and
     * posts EXIT_MESSAGE for 3000 ms. A press at 2 s finds it pending and finishes. A press at 4 s
     * shows the toast again. A forced quit finishes at once but still posts the message.
     */
    public void finish(boolean isForceQuit) {
        if (isModuleUpdate) {
            isModuleUpdate = false;
            super.finish();
        } else {
            if (mExitHandler.hasMessages(EXIT_MESSAGE)) {
                super.finish();
            } else {
                if (!isForceQuit) {
                    Toast.makeText(
                            this,
                            getString(RDResourceManager.getInstance().getStringId(
                                    "press_again_exit")), Toast.LENGTH_LONG)
                            .show();
                } else {
                    super.finish();
                }
                mExitHandler.sendEmptyMessageDelayed(EXIT_MESSAGE, 3000);
            }
        }
    }

    /**
     * Overridden so every plain finish() call goes through the double-press check; exit() bypasses
     * it.
     */
    @Override
    public void finish() {
        finish(false);
    }

    public final void exit() {
        super.finish();
    }

    public RDComponentInfo getCurrentComponentInfo() {
        return mContainer.getCurrentComponentInfo();
    }

    public String getMainComponentName() {
        return mContainer.getMainComponentName();
    }

    /**
     * Null until application.xml has been read successfully.
     */
    public RDApplicationInfo getRDCloudAppInfo() {
        return mAppInfo;
    }

    public void bringToFront(final String componentName, final String curWindowName, final String popName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainer.bringToFront(componentName, curWindowName, popName);
            }
        });
    }

    public void bringToAbove(final String componentName, final String curWindowName, final String popName,
             final String destPopName) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.bringToAbove(componentName, curWindowName, popName, destPopName);
            }
        });
    }

    public void bringToBelow(final String componentName, final String curWindowName, final String popName,
         final String destPopName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainer.bringToBelow(componentName, curWindowName, popName, destPopName);
            }
        });
    }

    public void setComponentFrame(final String compName, final int x, final int y, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainer.setComponentFrame(compName, x, y, width, height);
            }
        });
    }

    public void setWindowFrame(final String compName, final String winName, final int x, final int y, final int width,
           final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainer.setWindowFrame(compName, winName, x, y, width, height);
            }
        });
    }

    public void setPopFrame(final String compName, final String winName, final String popName, final int x,
            final int y, final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mContainer.setPopFrame(compName, winName, popName, x, y, width, height);
            }
        });
    }

    public void showSoftKeyboard() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);

                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }

        });
    }

    public void setWindowVisible(final String componentName, final String winName, final boolean visible) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.setWindowVisible(componentName, winName, visible);
            }

        });
    }

    public void backToWindow(final String componentName, final String windowName, final int animType) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.backToWindow(componentName, windowName, animType);
            }

        });
    }

    public void openComponentWindow(final String componentName, final String windowName, final int type,
                                    final String data, final int animType) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.openWindowByCompponent(componentName, windowName, type, data, animType);
            }

        });
    }

    public void closeWindow(final String compName, final String windowName, final int animType) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.closeWindow(compName, windowName, animType);
            }

        });
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mContainer.onWindowSizeChanged(newConfig);
            }

        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mContainer.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * This and the methods below call the container on the caller's thread, unlike the wrapped
     * methods above.
     */
    public void evaluateScript(String compName, String winName, String popName, String js) {
        mContainer.evaluateScript(compName, winName, popName, js);
    }

    public void setPopoverVisible(String compName, String windowName, String popName, boolean visible) {
        mContainer.setPopoverVisible(compName, windowName, popName, visible);
    }

    public void bringPopoverToFront(final String componentName, final String curWindowName, final String popName) {
        mContainer.bringPopoverToFront(componentName, curWindowName, popName);
    }

    public void sendPopoverToBack(final String componentName, final String curWindowName, final String popName) {
        mContainer.sendPopoverToBack(componentName, curWindowName, popName);
    }

    public void closeComponent(String compName, int animType) {
        mContainer.closeComponent(compName, animType);
    }

    /**
     * 启动统计标识
     */
    public void startStatistics(String pageName) {
        StatisUtil.start(pageName);
    }

    /**
     * 上报开始的page给统计分析
     */
    public void startPage(String pageName) {
        StatisUtil.startPage(pageName);
    }

    /**
     * 成功启动统计
     */
    public void increate() {
        StatisUtil.increate();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // mContainer is null after onDestroy. Statistics receive the result in every case.
        if (mContainer != null) {
            mContainer.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        StatisUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * 用于上报异常
     */
    public void crash() {
        StatisUtil.crash();
    }

    private BroadcastReceiver mExitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // App.super.finish calls the activity's own finish directly, skipping the overridden
            // double-press logic.
            App.super.finish();
        }
    };

    /**
     * Its queue acts only as a 3-second timer for the exit check; no message is ever handled.
     */
    private Handler mExitHandler = new Handler();

    @Override
    protected void onStart() {
        // Closes the splash 1599 ms after each start. The null check covers destruction before the
        // delay expires.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mContainer != null) {
                    mContainer.closeSplash();
                }
            }
        }, 1599);
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Together with onStart, coming back to the foreground shows the splash and closes it
        // about 1.6 s later. A finishing activity skips the splash.
        if (!isFinishing()) {
            mContainer.showSplash();
        }
        super.onStop();
    }

    boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The container gets the event first. When it returns true, the event never reaches the
        // view hierarchy.
        boolean result = mContainer.dispatchTouchEvent(ev);
        if (!result) {
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }
}
