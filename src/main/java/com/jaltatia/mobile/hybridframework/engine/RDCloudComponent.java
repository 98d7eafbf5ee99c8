/*
 * Hosts a stack of RDCloudWindow views inside a fragment, with the last entry of mWindowList as
 * the visible top window. Windows are pushed by openWindow, which queues the view, waits for a
 * load-finished local broadcast or an 800 ms timer, and then calls beginWindow to animate it in.
 * They are popped by removeWindow, by backTo, or by an edge swipe in SlideBackFrameLayout, and
 * each popped window is returned to ReusedPool. Pops are retried every 500 ms while
 * mWindowOpenningList is non-empty, so a removal never overlaps an opening. Fragment lifecycle
 * callbacks are forwarded as numbered local broadcasts scoped to this instance's hashCode, and
 * activity results and permission results are routed back to windows through an index packed into
 * a path code.
 */
package com.jaltatia.mobile.hybridframework.engine;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.jaltatia.mobile.hybridframework.engine.core.RDCloudOriginalView;
import com.jaltatia.mobile.hybridframework.engine.core.RDCloudViewClientDelegate;
import com.jaltatia.mobile.hybridframework.framework.App;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.PluginManagerBase;
import com.jaltatia.mobile.hybridframework.framework.RDCloudApplication;
import com.jaltatia.mobile.hybridframework.framework.RDComponentInfo;
import com.jaltatia.mobile.hybridframework.util.DrawableUtil;
import com.jaltatia.mobile.hybridframework.util.HackUtil;
import com.jaltatia.mobile.hybridframework.util.ScreenUtil;
import com.jaltatia.mobile.hybridframework.util.SlideBackHelper;
import com.jaltatia.mobile.hybridframework.util.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 管理多个RDCloudWindow对象，窗口可进行入栈出栈操作
 */
public class RDCloudComponent extends Fragment {
    /**
     * Set from outside through setContainer. removeWindow calls removeComponent on it once the
     * last window is popped, and exit and the result/permission requests delegate to it, so it
     * must be set before any of these run.
     */
    private RDCloudContainer mContainer;
    private RDComponentInfo mComponentInfo;
    /**
     * Window stack, with the top window last. The same list object is handed to
     * SlideBackFrameLayout and CoverViewFrameLayout through getWindowList, so every push and pop
     * here is seen by the touch handling too.
     */
    private LinkedList<RDCloudWindow> mWindowList = new LinkedList<>();
    /**
     * Windows that openWindow has added but that have not finished opening. Both removeWindow
     * variants postpone themselves while this list is non-empty. beginWindow's non-animated path
     * clears an entry through removeOpenningWindow.
     */
    private List<RDCloudWindow> mWindowOpenningList = new ArrayList<>();
    private PluginManagerBase mFrameworkManager;

    /**
     * 生命周期事件本地广播中回调序号的key
     */
    public static final String LIFE_CYCLE_TAG_KEY = "LIFE_CYCLE_TAG_KEY";
    /**
     * 生命周期事件本地广播中附带数据的key
     * Bundle类型
     */
    public static final String LIFE_CYCLE_BUNDLE_KEY = "LIFE_CYCLE_BUNDLE_KEY";
    /**
     * 窗口子布局
     */
    private FrameLayout mRootLayout;
    /**
     * Full-size black overlay that sits above the content layout. It starts at alpha 0 and is only
     * changed through CoverViewFrameLayout.setCoverAlpha.
     */
    private View mCoverView;

    /**
     * Argument keys that initView reads from getArguments() to configure the first window.
     * VIEW_TOP, VIEW_LEFT, VIEW_WIDTH and VIEW_HEIGHT are read but not applied to any view.
     */
    public static final String KEY_COMPONENT_INFO = "component_info";
    public static final String VIEW_TOP = "view_top";
    public static final String VIEW_LEFT = "view_left";
    public static final String WINDOW_NAME = "window_name";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA = "data";
    public static final String VIEW_WIDTH = "view_width";
    public static final String VIEW_HEIGHT = "view_height";

    /**
     * Only whether this key is present is checked, never its value. When present, onStop skips
     * backgrounding, onDestroy skips destroying windows and the final broadcast, and new windows
     * are not shifted off-screen.
     */
    public static final String PRE_LOAD = "pre_load";

    /**
     * 动画类型
     * 类型为int类型
     */
    public static final String ANIM_TYPE = "anim_type";

    /**
     * Milliseconds used as the start delay of every open/close animation, and as the wait between
     * the load-finished broadcast and beginWindow.
     */
    private static final long ANIM_DELAY_TIME = 100;
    public static Map<String, LinkedList<String>> listMap = new HashMap<>();
    private static AtomicInteger mInteger = new AtomicInteger();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sendLocalBroadcast(0, savedInstanceState);

        if (mFrameworkManager == null) {

            mFrameworkManager = ((RDCloudApplication) getActivity()
                    .getApplication()).getFrameworkManager();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return initView(RDCloudApplication.getApp());
    }


    /**
     * Returns true only when every permission is granted, and stops at the first denied one. An
     * empty array yields true because the loop never runs.
     */
    public boolean existsPermissions(String[] permissions) {
        boolean result = true;
        for (String permission : permissions) {
            result = result
                    && (ActivityCompat.checkSelfPermission(getActivity(), permission) == PackageManager.PERMISSION_GRANTED);
            if (!result) {
                break;
            }
        }
        return result;
    }

    @Override
    public void onActivityCreated(
            Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(
            Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        sendLocalBroadcast(6, outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        sendLocalBroadcast(1, null);
        onForeground();
    }


    @Override
    public void onResume() {
        super.onResume();

        sendLocalBroadcast(2, null);

    }

    @Override
    public void onPause() {
        super.onPause();

        sendLocalBroadcast(3, null);

    }

    @Override
    public void onStop() {
        Bundle bundle = getArguments();
        if (!bundle.containsKey(PRE_LOAD))
            onBackground();

        super.onStop();

        sendLocalBroadcast(4, null);

        LogUtils.w4defualtTag("stop" + hashCode());
    }

    @Override
    public void onDestroy() {
        Bundle bundle = getArguments();
        if (!bundle.containsKey(PRE_LOAD))
            destroyWindows();

        mWindowList.clear();

        mFrameworkManager = null;

        super.onDestroy();
        if (!bundle.containsKey(PRE_LOAD))
            sendLocalBroadcast(5, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * 初始化布局及控件
     */
    private View initView(Context context) {
        Bundle bundle = getArguments();

        if (bundle == null) {
            throw new IllegalArgumentException("bundle is null.");
        }

        mComponentInfo = bundle.getParcelable(KEY_COMPONENT_INFO);
        int top = bundle.getInt(VIEW_TOP);
        int left = bundle.getInt(VIEW_LEFT);
        int width = bundle.getInt(VIEW_WIDTH);
        int height = bundle.getInt(VIEW_HEIGHT);

        String windowName = bundle.getString(WINDOW_NAME);
        String data = bundle.getString(DATA);

        // Defaults to -1 when absent. Throughout this class any negative animType means no
        // animation and any value of 0 or above means animate.
        int animType = bundle.getInt(ANIM_TYPE, -1);

        CoverViewFrameLayout fl = new CoverViewFrameLayout(this);
        mRootLayout = new SlideBackFrameLayout(this);
        fl.addContentView(mRootLayout);
        mCoverView = new View(getContext());
        mCoverView.setBackgroundColor(Color.BLACK);
        mCoverView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fl.addCoverView(mCoverView);
        // An unparsable bgcolor, such as a misspelled colour name, is logged and ignored, leaving
        // the layout without a background colour.
        if (!TextUtils.isEmpty(mComponentInfo.bgcolor)) {
            try {
                int color = Color.parseColor(mComponentInfo.bgcolor);
                mRootLayout.setBackgroundColor(color);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), "set background color of component failed.", e);
            }
        }
        // Gives the content layout the id resolved by RDResourceManager for "id_component_root".
        mRootLayout.setId(RDResourceManager.getInstance().getId("id_component_root"));
        //打开一个窗口占满全屏
        openWindow(windowName, 0, data, animType);
        return fl;
    }

    /**
     * Places a new window one screen width to the right (for example 1080 px on a 1080-wide
     * screen), so an enter animation can slide it in from off-screen. Preloaded components leave
     * it at 0. beginWindow resets it to 0 when no animation runs.
     */
    protected void caculateWindowInitTranslationOffset(RDCloudWindow window) {
        //非预加载时，窗口初始位置右移一个屏幕宽度
        Bundle bundle = getArguments();
        if (!bundle.containsKey(PRE_LOAD)) {
            window.setTranslationX(ScreenUtil.getScreenWidth(getContext()));
        }
    }

    /**
     * True while App holds a cached window. openWindow takes that window instead of building a new
     * one.
     */
    protected boolean isWindowCached() {
        return App.getInstance().getCacheWindow() != null;
    }


    /**
     * Opens a window along one of two paths. Without a cached window it reuses or creates a
     * window, queues it on the layout, marks it as opening, and starts it from either the
     * load-finished broadcast or an 800 ms timer. With a cached window it consumes that window and
     * shows it immediately without animation. The noCache argument is not read.
     */
    public void openWindow(String name, int dataType, String data, boolean noCache,
                           int animType, String bgColor) {

        // Window names are unique within the stack. Opening a name that is already present pops
        // back to that window instead of pushing a duplicate.
        if (!isWindowCached()) {
            for (RDCloudWindow w : mWindowList) {
                if (w.getName().equals(name)) {
                    //若已有相同名称窗口，则执行回退动作，回退到该窗口
                    backTo(w.getName(), animType);
                    return;
                }
            }
            // Pre-reads the window's file into RDDecBufferedInputStream's buffer when it is not
            // cached there. For example, path "comp" and data "index.html" give the key "comp" +
            // File.separator + "index.html".
            String url = getComponentInfo().path + File.separator + data;
            if (!RDDecBufferedInputStream.isInCache(url)) {
                RDDecBufferedInputStream.fillBuffer(url);
            }
            RDCloudWindow window = null;
            // Prefers a pooled window, which must be re-initialised with this component, name,
            // type and data. Windows reach the pool when they are popped.
            if ((window = ReusedPool.getInstance().takeWindow()) == null) {
                window = new RDCloudWindow(this, name, dataType, data);
            } else {
                window.init(this, name, dataType, data);
            }
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // addView posts the attachment to the layout's message queue, so the window is not a
            // child yet when the following lines run.
            addView(window, lp);
            //记录正在打开窗口列表
            mWindowOpenningList.add(window);
            // The flag makes slide-back and backTo ignore the window until the animation code
            // clears it.
            window.setAnimating(animType > -1);
            if (false) {
                beginWindow(window, animType, bgColor);
                return;
            }

            // A pooled window may keep the translation from its previous use, so the offset is set
            // again here for every opened window.
            caculateWindowInitTranslationOffset(window);
            final RDCloudWindow win = window;
            if (!TextUtils.isEmpty(bgColor))
                win.getmMainView().setBackgroundColor1(Color.parseColor(bgColor));
            // Waits for the load-finished broadcast that names this window, unregisters itself on
            // the first match, and starts the window 100 ms later. Broadcasts for other window
            // names are ignored.
            final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(window.getContext());
            IntentFilter intentFilter = new IntentFilter(RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED);
            lbm.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (RDCloudViewClientDelegate.RDCLOUD_LOAD_FINISHED.equals(intent.getAction()) && win.getName().equals(intent.getStringExtra(RDCloudViewClientDelegate.RDCLOUD_WINDOW_NAME))) {
                        lbm.unregisterReceiver(this);
                        win.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                beginWindow(win, animType, bgColor);
                            }
                        }, ANIM_DELAY_TIME);
                    }

                }
            }, intentFilter);
            // Fallback start after 800 ms. beginWindow returns early for a window already in
            // mWindowList, so whichever of the timer and the broadcast fires second does nothing.
            window.postDelayed(new Runnable() {
                @Override
                public void run() {
                    beginWindow(win, animType, bgColor);
                }
            }, 800);
        } else {
            // The cached window is used once: the cache is cleared before use, so the next
            // openWindow builds or reuses a window normally.
            final RDCloudWindow win = App.getInstance().getCacheWindow();
            App.getInstance().setCacheWindow(null);
            win.showSplash();
            win.setParentComponent(this);
            addView(win);
            beginWindow(win, -1, bgColor);
            // Announces "first_load_finished" right after the cached window is begun. The splash
            // stays up for another 800 ms before it is closed.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("first_load_finished"));
            win.postDelayed(new Runnable() {
                @Override
                public void run() {
                    win.closeSplash();
                }
            }, 800);
        }
    }

    /**
     * Shorthand with noCache true and no background colour.
     */
    public void openWindow(String name, int dataType, String data, int animType) {
        openWindow(name, dataType, data, true, animType, "");
    }

    /**
     * Pushes a window onto the stack and plays its transition. Because of the contains check, a
     * second call for the same window has no effect. The previous top window is backgrounded, and
     * its exit animation joins the same AnimatorSet as the new window's enter animation. When
     * either animation is unavailable, the window is settled immediately. The method is
     * synchronized because it is reached from both a delayed runnable and a broadcast receiver.
     */
    protected synchronized void beginWindow(RDCloudWindow window, int animType,
                                            String bgColor) {
        if (!mWindowList.contains(window)) {
            // Windows returned from the pool or the cache may carry an alpha other than 1 from
            // earlier use.
            if (window.getAlpha() != 1.0) window.setAlpha(1);
            AnimatorSet as = new AnimatorSet();
            if (mWindowList.size() > 0) {
                //原顶层窗口转入后台
                RDCloudWindow lastWindow = mWindowList.peekLast();
                lastWindow.onBackground();
                if (animType > -1) {
                    ObjectAnimator oa = lastWindow.getmMainView().getWindowExitAnim(lastWindow);
                    if (oa != null) {
                        as.play(oa);
                    } else {
                        lastWindow.setAnimating(false);
                        changeWindowGoneDelay();
                    }
                } else {
                    lastWindow.setAnimating(false);
                    changeWindowGoneDelay();
                }

            }

            // From here the new window is the top, so back and foreground calls target it.
            mWindowList.addLast(window);

            if (animType > -1) {
                ObjectAnimator oa = window.getmMainView().getWindowEnterAnim(window);
                if (oa != null) {
                    as.play(oa);
                } else {
                    window.setAnimating(false);
                    window.setTranslationX(0);
                }

            } else {
                // The non-animated path snaps the window into place and takes it off the opening
                // list here. The animated path leaves that entry in place.
                window.setAnimating(false);
                window.setTranslationX(0);
                removeOpenningWindow(window);
            }
            // All animations in the set start 100 ms late. An empty set still starts but has
            // nothing to play.
            as.setStartDelay(ANIM_DELAY_TIME);
            as.start();
        }
    }

    /**
     * Delegates to the first window with the given name. Unknown names are ignored.
     */
    public void closeWindow(String name, int animType) {
        for (RDCloudWindow window : mWindowList) {
            if (window.getName().equals(name)) {
                window.closeWindow(name, animType);
                break;
            }
        }
    }

    /**
     * Pops one window with an optional view animation. While any window is still opening, it
     * retries every 500 ms with the same arguments. Animation is forced off when the window is not
     * the top one. Removing the last window removes the whole component from the container.
     * Otherwise the removed window plays exit_out, the window beneath plays exit_in, and teardown
     * happens in exit_out's end listener.
     */
    protected void removeWindow(final RDCloudWindow removedWindow, int animType) {
        if (!mWindowOpenningList.isEmpty()) {
            final int tempAnimType = animType;
            removedWindow.postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeWindow(removedWindow, tempAnimType);
                }
            }, 500);
            return;
        }
        // Only the top window animates out. A window buried in the stack is removed silently, with
        // animType set to -1.
        if (mWindowList.peekLast() != removedWindow) {
            animType = -1;
        }
        mWindowList.remove(removedWindow);
        if (mWindowList.isEmpty()) {
            mContainer.removeComponent(this, animType);
        } else {
            final RDCloudWindow lastWindow = mWindowList.peekLast();
            if (animType > -1) {
                // When HackUtil.needShowSplashWhileOpenWindow() is true, the window's splash
                // covers its content during the animation and hideAllWhileAnimating hides the
                // rest.
                removedWindow.showSplash(HackUtil.needShowSplashWhileOpenWindow());
                removedWindow.setAnimating(true);

                Animation at1 = AnimationUtils.loadAnimation(removedWindow.getContext(), RDResourceManager.getInstance().getAnimId("exit_out"));

                at1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (HackUtil.needShowSplashWhileOpenWindow())
                            removedWindow.hideAllWhileAnimating();
                        removedWindow.setAlpha(1);
                    }

                    // Teardown order: popovers closed, background, destroy, detach, main view
                    // destroyed, resources released, then pooled. Pooling must come last because
                    // openWindow may hand the pooled window out again through init.
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //回退窗口已经打开一个popover，移除掉
                        removedWindow.closeAllPopovers();
                        removedWindow.onBackground();
                        removedWindow.onDestroy();
                        removeView(removedWindow);
                        removedWindow.getmMainView().destroy();
                        removedWindow.releaseResource();
                        ReusedPool.getInstance().addWindowToPool(removedWindow);
                        removedWindow.closeSplash();
                        removedWindow.setAnimating(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                at1.setStartOffset(ANIM_DELAY_TIME);
                removedWindow.startAnimation(at1);
                // When HackUtil.hasFlashWhite() is true, changeWindowGone detaches covered
                // windows, so the window beneath must be re-attached before it can animate in.
                if (HackUtil.hasFlashWhite())
                    mRootLayout.addView(lastWindow);
                if (HackUtil.needShowSplashWhileOpenWindow()) {
                    lastWindow.showAllAfterAnimate();
                    lastWindow.showSplash(true);
                    lastWindow.hideAllWhileAnimating();
                }

                // Marked as animating so edge swipes and backTo are refused until exit_in ends.
                lastWindow.setAnimating(true);

                Animation at = AnimationUtils.loadAnimation(lastWindow.getContext(), RDResourceManager.getInstance().getAnimId("exit_in"));

                at.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        lastWindow.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (HackUtil.needShowSplashWhileOpenWindow())
                            lastWindow.showAllAfterAnimate();
                        lastWindow.onForeground();
                        lastWindow.closeSplash();
                        lastWindow.setAnimating(false);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                at.setStartOffset(ANIM_DELAY_TIME);
                lastWindow.startAnimation(at);

            } else {
                if (HackUtil.needShowSplashWhileOpenWindow())
                    lastWindow.showAllAfterAnimate();
                lastWindow.setVisibility(View.VISIBLE);
                if (lastWindow.getParent() == null) {
                    mRootLayout.addView(lastWindow);
                }
                lastWindow.onForeground();
                removedWindow.closeAllPopovers();
                removedWindow.onBackground();
                removedWindow.onDestroy();
                removeView(removedWindow);
                removedWindow.getmMainView().destroy();
                removedWindow.releaseResource();
                ReusedPool.getInstance().addWindowToPool(removedWindow);
            }

        }
    }

    /**
     * Only acts when at least two windows are stacked, since a single window can never be covered
     * by another.
     */
    public void changeWindowGoneDelay() {
        if (mWindowList.size() > 1)
            changeWindowGone();
    }

    /**
     * Hides windows that cannot be seen. When HackUtil.hasFlashWhite() is true, every window
     * except the top is hidden and detached. Otherwise windows are compared pairwise by their
     * on-screen rectangles and child order, and a window fully covered by a visible, opaque window
     * above it is set to GONE.
     */
    public void changeWindowGone() {
        if (HackUtil.hasFlashWhite()) {
            if (mWindowList.size() > 1) {
                // For a stack of 3 this gives len 1, so indices 1 and 0 are hidden and detached
                // while index 2, the top window, stays.
                int len = mWindowList.size() - 2;
                for (int i = len; i >= 0; i--) {
                    RDCloudWindow lastSecWin = mWindowList.get(i);
                    lastSecWin.setVisibility(View.GONE);
                    mRootLayout.removeView(lastSecWin);
                }
            }
        } else {
            final RDCloudWindow lastWindow = mWindowList.peekLast();

            //各窗口及其所占矩形区域
            List<Pair<RDCloudWindow, RectF>> rectList = new ArrayList<>();

            for (final RDCloudWindow window : mWindowList) {
                rectList.add(new Pair<>(window, new RectF(window.getX(), window.getY(), window.getX() + window.getWidth(), window.getY() + window.getHeight())));
            }

            // The top window is never hidden, but it still acts as pair2, the covering candidate,
            // for every other window.
            for (Pair<RDCloudWindow, RectF> pair1 : rectList) {
                if (lastWindow == pair1.first) {
                    continue;
                }
                RectF rf1 = pair1.second;
                for (Pair<RDCloudWindow, RectF> pair2 : rectList) {
                    RectF rf2 = pair2.second;
                    // Reference inequality only skips comparing a window with itself. Two distinct
                    // windows with equal bounds are handled by the first branch.
                    if (rf1 != rf2) {
                        int index1 = mRootLayout.indexOfChild(pair1.first);
                        int index2 = mRootLayout.indexOfChild(pair2.first);
                        // For identical bounds the window with the higher child index is treated
                        // as in front. The window behind is hidden only when the front one has
                        // alpha exactly 1. Opacity of the background is not checked here.
                        if (rf1.equals(rf2)) {
                            if (index1 > index2) {
                                if (pair1.first.getAlpha() == 1 && pair2.first.getVisibility() != View.GONE)
                                    pair2.first.setVisibility(View.GONE);
                            } else {
                                if (pair2.first.getAlpha() == 1 && pair1.first.getVisibility() != View.GONE)
                                    pair1.first.setVisibility(View.GONE);
                            }
                        } else if (rf1.contains(rf2)) {
                            if (pair1.first.getVisibility() == View.VISIBLE && pair2.first.getVisibility() != View.GONE && isWindowBackgroundOpaque(pair1.first)) {
                                if (index1 > index2) {
                                    pair2.first.setVisibility(View.GONE);
                                }
                            }
                        } else if (rf2.contains(rf1)) {
                            if (pair2.first.getVisibility() == View.VISIBLE && pair1.first.getVisibility() != View.GONE && isWindowBackgroundOpaque(pair2.first)) {
                                if (index2 > index1) {
                                    pair1.first.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Both the window's own background and its main view's self view background must report an
     * alpha of at least 1 through DrawableUtil.getAlphaCompat for the window to count as hiding
     * what lies beneath it.
     */
    private boolean isWindowBackgroundOpaque(RDCloudWindow window) {
        return DrawableUtil.getAlphaCompat(window.getBackground()) >= 1 & DrawableUtil.getAlphaCompat(window.getmMainView().getSelfView().getBackground()) >= 1;
    }

    /**
     * Opens the popover with an empty background colour. Unknown window names are ignored.
     */
    public void openPopWindow(String win, String name, Rect rect, int type, String data) {
        RDCloudWindow window = findWindowByName(win);
        if (window != null) {
            window.openPopover(name, rect, type, data, "");
        }
    }

    /**
     * True only when exactly one window remains and that window itself reports needExit. An empty
     * stack throws IllegalStateException, so callers must only ask while a window exists.
     */
    protected boolean needExit() {
        if (mWindowList.size() == 0) {
            throw new IllegalStateException("component<" + getName()
                    + "> has 0 window. buggy!");
        }
        return mWindowList.size() == 1 && mWindowList.peekLast().needExit();
    }

    protected void exit() {
        mContainer.exit();
    }

    /**
     * Additions are posted to the layout's queue, so the child is attached and the layout
     * invalidated only after the current call stack returns.
     */
    private void addView(final View child, final ViewGroup.LayoutParams lp) {
        mRootLayout.post(new Runnable() {
            @Override
            public void run() {
                mRootLayout.addView(child, lp);
                mRootLayout.invalidate();
            }
        });
    }

    private void addView(final View child) {
        mRootLayout.post(new Runnable() {
            @Override
            public void run() {
                mRootLayout.addView(child);
                mRootLayout.invalidate();
            }
        });
    }

    /**
     * Also posted. A popped window can still be a child for a moment after it has been pooled.
     */
    private void removeView(final View child) {
        mRootLayout.post(new Runnable() {
            @Override
            public void run() {
                mRootLayout.removeView(child);
            }
        });
    }

    private FrameLayout.LayoutParams createLayoutParams(int x, int y, int width, int height) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width,
                height);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;

        return layoutParams;
    }

    public String getName() {
        return mComponentInfo.name;
    }

    public void setContainer(RDCloudContainer container) {
        mContainer = container;
    }

    public RDComponentInfo getComponentInfo() {
        return mComponentInfo;
    }

    /**
     * True while any window is stacked. back uses it as its only check.
     */
    public boolean canBack() {
        return !mWindowList.isEmpty();
    }

    /**
     * Delegates the back action to the top window only.
     */
    public void back() {
        if (canBack()) {
            RDCloudWindow window = mWindowList.peekLast();
            window.back();
        }
    }

    /**
     * Linear search returning the first window with the name, or null. Most name-based calls below
     * route through it and ignore unknown names.
     */
    public RDCloudWindow findWindowByName(String name) {
        for (RDCloudWindow window : mWindowList) {
            if (window.getName().equals(name)) {
                return window;
            }
        }
        return null;
    }

    public void bringToFront(String windowName, String popover) {
        RDCloudWindow window = findWindowByName(windowName);
        if (window != null) {
            window.bringToFront(popover);
        }
    }

    public void bringToAbove(String winName, String popName, String relativePopName) {
        RDCloudWindow window = findWindowByName(winName);
        if (window != null) {
            window.bringPopoverToAbove(popName, relativePopName);
        }
    }

    public void bringToBelow(String winName, String popName, String relativePopName) {
        RDCloudWindow window = findWindowByName(winName);
        if (window != null) {
            window.bringPopoverToBelow(popName, relativePopName);
        }
    }

    /**
     * Only the top window is moved to the background. Windows beneath are assumed to be
     * backgrounded already by beginWindow.
     */
    public void onBackground() {
        if (mWindowList.size() > 0) {
            mWindowList.peekLast().onBackground();
        }
    }

    public void onForeground() {
        if (mWindowList.size() > 0) {
            mWindowList.peekLast().onForeground();
        }
    }

    /**
     * Calls onDestroy on every stacked window. Main views are destroyed only when not preloaded.
     * Windows are not removed from the list here.
     */
    private void destroyWindows() {
        boolean isPreload = getArguments().containsKey(PRE_LOAD);
        for (RDCloudWindow window : mWindowList) {
            window.onDestroy();
            if (!isPreload)
                window.getmMainView().destroy();
        }
    }

    /**
     * 屏幕大小改变
     */
    public void onWindowSizeChanged(Configuration newConfig) {
        for (RDCloudWindow window : mWindowList) {
            window.onWindowSizeChanged(newConfig);
        }
    }

    /**
     * 设置component的位置和大小
     */
    public void setComponentFrame(int x, int y, int width, int height) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mRootLayout.getLayoutParams();
        if (lp == null) {
            lp = new FrameLayout.LayoutParams(width, height);
            lp.leftMargin = x;
            lp.topMargin = y;
        } else {
            lp.width = width;
            lp.height = height;
            lp.leftMargin = x;
            lp.topMargin = y;
        }
        mRootLayout.setLayoutParams(lp);
    }

    public void setWindowFrame(String windowName, int x, int y, int width, int height) {
        RDCloudWindow window = findWindowByName(windowName);
        if (window != null) {
            window.setWindowFrame(x, y, width, height);
        }
    }

    public void setPopFrame(String winName, String popName, int x, int y, int width, int height) {
        RDCloudWindow window = findWindowByName(winName);
        if (window != null) {
            window.setPopFrame(popName, x, y, width, height);
        }
    }

    /**
     * Returns the live list, not a copy. Changes made through it affect the stack directly.
     */
    public LinkedList<RDCloudWindow> getWindowList() {
        return mWindowList;
    }

    /**
     * 回退到对应的window
     */
    public void backTo(String windowName, int animType) {
        removeWindow(mWindowList, windowName, animType);
    }

    /**
     * Pops from the end until the named window is on top. Example: with [A,B,C,D] and windowName
     * "B", index is 1; D (i == 3, the old top) slides out over 500 ms when animated, C (i == 2) is
     * torn down at once, and B slides in from the left. Returns without change when the top window
     * is animating or the name is missing, and retries every 500 ms while any window is opening.
     */
    private void removeWindow(final LinkedList<RDCloudWindow> list, final String windowName, final int animType) {
        if (list.peekLast().isAnimating()) return;
        int index = indexOfWindow(windowName, mWindowList);
        if (index < 0 || index >= list.size()) {
            return;
        }
        if (!mWindowOpenningList.isEmpty()) {
            list.getFirst().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeWindow(list, windowName, animType);
                }
            }, 500);
            return;
        }
        AnimatorSet as = new AnimatorSet();
        int lastIndex = list.size() - 1;
        // Iterates from the end so that each removal by index leaves the lower indices unchanged.
        for (int i = list.size() - 1; i > index; i--) {
            final RDCloudWindow window = list.remove(i);

            // Only the old top window can animate, and never when
            // RDCloudOriginalView.isCrossWalk() is true. The translation runs from 0 to the
            // window's width, moving it off to the right.
            if (i == lastIndex && animType > -1 && !RDCloudOriginalView.isCrossWalk()) {
                window.showSplash(HackUtil.needShowSplashWhileOpenWindow());

                final ObjectAnimator oa = ObjectAnimator.ofFloat(window, "translationX", 0, window.getWidth()).setDuration(500);
                oa.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        window.setVisibility(View.VISIBLE);
                        if (HackUtil.needShowSplashWhileOpenWindow())
                            window.hideAllWhileAnimating();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                        //回退窗口已经打开一个popover，移除掉
                        window.closeAllPopovers();
                        if (HackUtil.needShowSplashWhileOpenWindow())
                            window.showAllAfterAnimate();
                        window.onDestroy();
                        removeView(window);
                        window.getmMainView().destroy();
                        window.releaseResource();
                        ReusedPool.getInstance().addWindowToPool(window);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                as.play(oa);
            } else {
                // Windows hidden by changeWindowGone are made visible again before teardown, and
                // the teardown order matches the animated end listener.
                window.setVisibility(View.VISIBLE);
                //回退窗口已经打开一个popover，移除掉
                window.closeAllPopovers();
                window.showAllAfterAnimate();
                window.onDestroy();
                removeView(window);
                window.getmMainView().destroy();
                window.releaseResource();
                ReusedPool.getInstance().addWindowToPool(window);
            }

        }

        // The index check above guarantees the named window is still stacked, so this branch
        // reveals it. Its enter animation runs from minus its width to 0, sliding in from the
        // left.
        if (!list.isEmpty()) {
            final RDCloudWindow lastWindow = mWindowList.peekLast();
            if (HackUtil.hasFlashWhite())
                mRootLayout.addView(lastWindow);
            if (animType > -1 && !RDCloudOriginalView.isCrossWalk()) {
                lastWindow.showSplash(HackUtil.needShowSplashWhileOpenWindow());

                final ObjectAnimator oa = ObjectAnimator.ofFloat(lastWindow, "translationX", -lastWindow.getWidth(), 0).setDuration(500);
                oa.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        lastWindow.setVisibility(View.VISIBLE);
                        if (HackUtil.needShowSplashWhileOpenWindow())
                            lastWindow.hideAllWhileAnimating();
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        lastWindow.onForeground();
                        if (HackUtil.needShowSplashWhileOpenWindow())
                            lastWindow.showAllAfterAnimate();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                as.play(oa);
            } else {
                lastWindow.setVisibility(View.VISIBLE);
                lastWindow.onForeground();
            }
            // Started even when no animator was added, in which case the set ends at once.
            as.start();
        }
    }

    public void setWindowVisible(String winName, boolean visible) {
        RDCloudWindow window = findWindowByName(winName);
        if (window != null) {
            window.setWindowVisible(visible);
        }
    }

    /**
     * Returns the first index whose window name equals the given name, or -1.
     */
    public int indexOfWindow(String name, List<RDCloudWindow> windowlist) {
        int index = -1;
        for (int i = 0; i < windowlist.size(); i++) {
            RDCloudWindow window = windowlist.get(i);
            if (window.getName().equals(name)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Packs the window's stack index into bits 16 and up of the path code. For example, index 2
     * with pathCode 5 gives 2 << 16 | 5 = 131077. pathCode must fit in the low 16 bits or it will
     * mix with the index.
     */
    public void startActivityForResult(RDCloudWindow window, int viewIndex, Intent intent, int requestCode, int pathCode) {
        int index = mWindowList.indexOf(window);
        if (index > -1) {
            index = index << 16;
            mContainer.startActivityForResult(this, index, viewIndex, intent, requestCode, pathCode | index);
        }
    }

    /**
     * Reverses the packing: (131077 >> 16) & 0xff = 2. Only 8 bits are kept, so the window must
     * still sit at the same index, below 256, when the result arrives.
     */
    public void onActivityResult(int viewPathCode,int requestCode, int resultCode, Intent data) {
        int windowIndex = (viewPathCode >> 16) & 0xff;
        RDCloudWindow window = mWindowList.get(windowIndex);
        window.onActivityResult(viewPathCode, requestCode, resultCode, data);
    }

    /**
     * Uses the same index packing as startActivityForResult, decoded later by
     * onRequestPermissionsResult.
     */
    public void requestPermissions(RDCloudWindow window, String[] permissions, int requestCode, int pathCode) {
        int index = mWindowList.indexOf(window);
        if (index > -1) {
            index = index << 16;
            mContainer.requestPermissions(this, permissions, requestCode, pathCode | index);
        }
    }

    public void onRequestPermissionsResult(int viewPathCode, int requestCode, String[] permissions, int[] grantResults) {
        int windowIndex = (viewPathCode >> 16) & 0xff;
        RDCloudWindow window = mWindowList.get(windowIndex);
        window.onRequestPermissionsResult(viewPathCode, requestCode, permissions, grantResults);
    }

    public void evaluateScript(String winName, String popName, String js) {
        int winIdx = indexOfWindow(winName, mWindowList);
        if (winIdx > -1) {
            final RDCloudWindow window = mWindowList.get(winIdx);

            window.evalutateJavascript(winName, popName, js);
        }
    }

    public void setPopoverVisible(String winName, String popName, boolean visible) {
        int winIdx = indexOfWindow(winName, mWindowList);
        if (winIdx > -1) {
            final RDCloudWindow window = mWindowList.get(winIdx);
            window.setPopoverVisible(popName, visible);
        }
    }

    public void bringPopoverToFront(String curWinName, String popName) {
        RDCloudWindow rdWin = findWindowByName(curWinName);
        if (rdWin != null) {
            rdWin.bringToFront(popName);
        }
    }

    public void sendPopoverToBack(String curWinName, String popName) {
        RDCloudWindow rdWin = findWindowByName(curWinName);
        if (rdWin != null) {
            rdWin.sendPopoverToBack(popName);
        }
    }

    /**
     * Action names carry this fragment's hashCode, so only listeners registered for this instance
     * receive them. Codes are 0 create, 1 start, 2 resume, 3 pause, 4 stop, 5 destroy, 6 save
     * state, and the bundle extra is added only when one is given.
     */
    private void sendLocalBroadcast(int what, Bundle bundle) {

        Intent intent = new Intent(InternalPluginBase.ACTION_LOCAL_SEND + "_" + hashCode());
        intent.putExtra(LIFE_CYCLE_TAG_KEY, what);
        if (bundle != null) {
            intent.putExtra(LIFE_CYCLE_BUNDLE_KEY, bundle);
        }
        LocalBroadcastManager.getInstance(RDCloudApplication.getApp()).sendBroadcast(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Clears the opening mark. Removals wait until this list is empty.
     */
    public void removeOpenningWindow(RDCloudWindow window) {
        mWindowOpenningList.remove(window);
    }

    /**
     * Content layout that turns a drag starting at the left edge into a slide-back that pops the
     * top window. SlideBackHelper moves the top and second windows and reports begin, end and
     * cancel through listeners, and a new helper is built for each drag.
     */
    private static class SlideBackFrameLayout extends FrameLayout {

        private RDCloudComponent mComp;
        private LinkedList<RDCloudWindow> mWindowList;
        private SlideBackHelper mHelper;
        private boolean mEnabled = true;
        private boolean mSlideable;
        /**
         * 10 dp converted to pixels, for example 30 px at a display density of 3. Touches at or
         * left of this x are intercepted.
         */
        private float mSlideBackThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics());
        private FrameLayout mBaseLayout;

        public SlideBackFrameLayout(RDCloudComponent comp) {
            super(comp.getContext());
            // Placed as the first child through super.addView. Windows are attached to this layout
            // itself through mRootLayout.addView.
            mBaseLayout = new FrameLayout(comp.getContext());
            super.addView(mBaseLayout);
            mComp = comp;
            mWindowList = comp.getWindowList();
        }

        @Override
        protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params) {
            return super.addViewInLayout(child, index, params);
        }

        @Override
        protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
            return super.addViewInLayout(child, index, params, preventRequestLayout);
        }

        public boolean isSlideBackEnabled() {
            return mEnabled;
        }

        public void setSlideBackEnabled(boolean enable) {
            mEnabled = enable;
        }

        /**
         * While enabled, any event with x at or below the threshold is taken from the children, so
         * edge drags reach onTouchEvent even over a window's content.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return (!mEnabled || ev.getX() > mSlideBackThreshold) ? super.onInterceptTouchEvent(ev)
                    : true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // At least two windows are needed, since the drag reveals the second-to-top window.
            if (mWindowList.size() <= 1) {
                return super.onTouchEvent(event);
            }
            if (mHelper != null && mHelper.isRunning()) {
                return super.onTouchEvent(event);
            }

            final RDCloudWindow lastWindow = mWindowList.peekLast();
            if (!lastWindow.isSlideBack()) {
                return super.onTouchEvent(event);
            }

            boolean result = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    float x = event.getX();
                    // A drag is armed only when it begins within 10 dp of the left edge and the
                    // top window is not animating.
                    if (x <= TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, getResources().getDisplayMetrics()) && !lastWindow.isAnimating()) {
                        mSlideable = true;
                        result = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mSlideable = false;
                    // Releasing or cancelling hands control to the helper, whose end or cancel
                    // listener later resets mHelper to null.
                    if (mHelper != null) {
                        mHelper.end();
                        result = true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The helper is created once per drag, on the first move after an armed down,
                    // with the top window, the window beneath it and the layout width.
                    if (mSlideable && mHelper == null) {
                        final RDCloudWindow lastLastWindow = mWindowList.get(mWindowList.size() - 2);

                        float width = getWidth();
                        mHelper = new SlideBackHelper(lastWindow, lastLastWindow, width);
                        mHelper.setBeginListener(new Runnable() {
                            @Override
                            public void run() {
                                // The window beneath may have been set to GONE by
                                // changeWindowGone, so it is made visible before the drag exposes
                                // it.
                                if (lastLastWindow.getVisibility() != VISIBLE) {
                                    lastLastWindow.setVisibility(VISIBLE);
                                }
                                if (HackUtil.hasFlashWhite())
                                    mComp.mRootLayout.addView(lastLastWindow, mComp.indexOfWindow(lastWindow.getName(), mWindowList) - 1);
                                if (HackUtil.needShowSplashWhileOpenWindow()) {
                                    lastLastWindow.showAllAfterAnimate();
                                    lastLastWindow.showSplash(true);
                                    lastLastWindow.hideAllWhileAnimating();
                                }
                            }
                        });
                        mHelper.setEndListener(new Runnable() {
                            @Override
                            public void run() {
                                // Completes the pop without animation, since the helper has
                                // already moved the windows. Clearing mHelper afterwards allows
                                // the next drag to build a new helper.
                                mComp.removeWindow(lastWindow, -1);
                                if (HackUtil.needShowSplashWhileOpenWindow()) {
                                    lastLastWindow.showAllAfterAnimate();
                                    lastLastWindow.closeSplash();
                                }
                                mComp.changeWindowGone();
                                mHelper = null;
                            }
                        });
                        mHelper.setCancelListener(new Runnable() {
                            @Override
                            public void run() {
                                // On cancel the top window stays, so covered windows are hidden
                                // again and the revealed window's splash is closed.
                                mComp.changeWindowGone();
                                lastLastWindow.closeSplash();
                                if (HackUtil.hasFlashWhite()) {
                                    lastLastWindow.setVisibility(GONE);
                                    mBaseLayout.removeView(lastLastWindow);
                                }
                                mHelper = null;
                            }
                        });
                        mHelper.begin(event);
                    }
                    if (mHelper != null) {
                        result = true;
                        mHelper.move(event);
                    }
                    break;
            }
            // Events not consumed by the slide logic fall back to normal FrameLayout handling.
            if (!result) {
                result = super.onTouchEvent(event);
            }
            return result;
        }
    }

    /**
     * Outermost view of the fragment. It stacks the content layout under the black cover view and
     * implements SlideBackHelper.Slideable for the whole component, exposing the cover's alpha and
     * a slide-back flag derived from the window list.
     */
    private static class CoverViewFrameLayout extends FrameLayout implements SlideBackHelper.Slideable {

        private RDCloudComponent mComp;
        private View mCoverView;

        public CoverViewFrameLayout(RDCloudComponent comp) {
            super(comp.getContext());
            mComp = comp;
        }

        public void addCoverView(View coverView) {
            mCoverView = coverView;
            // The cover starts fully transparent, so it is invisible until setCoverAlpha raises
            // it.
            mCoverView.setAlpha(0);
            addView(coverView);
        }

        public void addContentView(View contentView) {
            addView(contentView);
        }

        @Override
        protected void onDetachedFromWindow() {
            // Drops the component and cover references when the view leaves the window.
            mComp = null;
            mCoverView = null;
            super.onDetachedFromWindow();
        }

        @Override
        public View getBaseView() {
            return this;
        }

        @Override
        public void setCoverAlpha(float alpha) {
            mCoverView.setAlpha(alpha);
        }

        @Override
        public float getCoverAlpha() {
            return mCoverView.getAlpha();
        }

        /**
         * True only when the component holds exactly one window and that window allows slide-back.
         */
        @Override
        public boolean isSlideBack() {
            LinkedList<RDCloudWindow> windowList = mComp.getWindowList();
            return windowList.size()==1 && windowList.peekLast().isSlideBack();
        }

        /**
         * Ignored, because the flag is derived from the window list in isSlideBack.
         */
        @Override
        public void setSlideBack(boolean slideBack) {
            // Do nothing!
        }

    }

}
