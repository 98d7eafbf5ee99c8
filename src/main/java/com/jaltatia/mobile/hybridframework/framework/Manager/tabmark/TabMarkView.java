/*
 * Builds a tab strip over a paged view from a JSON menu option. findViewById inflates the layout
 * first, then init parses the JSON into MenuInfo entries, makes one radio button per entry and
 * attaches a ViewPagerAdapter that creates or reuses one window per page. Tab clicks and page
 * swipes are kept in step: a selected page clicks its button, and a checked button moves the
 * indicator, scrolls the strip and sets the pager item. The highlighted tab lives in the static
 * oldIndex, which TabViewPager reads to skip drags inside ignored rectangles. As a plugin
 * interceptor it also routes JavaScript to a tab's window by component, window and popover name.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.tabmark;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.jaltatia.mobile.hybridframework.engine.PluginInterceptorManager;
import com.jaltatia.mobile.hybridframework.engine.RDCloudComponent;
import com.jaltatia.mobile.hybridframework.engine.RDCloudView;
import com.jaltatia.mobile.hybridframework.engine.RDCloudWindow;
import com.jaltatia.mobile.hybridframework.engine.RDResourceManager;
import com.jaltatia.mobile.hybridframework.engine.ReusedPool;
import com.jaltatia.mobile.hybridframework.framework.InternalPluginBase;
import com.jaltatia.mobile.hybridframework.framework.Manager.ResManagerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabMarkView extends LinearLayout implements PluginInterceptorManager.Interceptor {

    private LayoutInflater mInflater;
    private LayoutInflater mLayoutInflater;
    private ImageView ivMany;
    private SyncHorizontalScrollView mHsv;
    private RadioGroup rg_nav_content;
    private ImageView iv_nav_left;
    private ImageView iv_nav_right;
    private ImageView iv_nav_indicator;
    private RelativeLayout rl_nav;
    private RelativeLayout rl_tab;
    /**
     * Width in pixels of every tab button and of the indicator bar; setDefaultTab also uses it to
     * estimate a button's left edge before layout.
     */
    private int indicatorWidth;
    /**
     * Start x of the next indicator animation, so each slide begins where the last one ended.
     */
    private int currentIndicatorLeft = 0;
    private TabViewPager mViewPager;
    private ViewPagerAdapter adapter;
    /**
     * 页面集合
     */
    private List<MenuInfo> menuLists;
    /**
     * 1-based index of the tab to show after building; 0 means no jump. JSON "defaultIndex" is
     * read only while this is still 0, so the value set on rotation wins over the JSON.
     */
    private int defaultIndex = 0;
    private RDCloudView view;
    private String mMenuOption;
    private int mWidth;
    private int mHeight;
    private int mTabWidth;
    private int mTabX;
    private int mTabY;
    private Context mContext;
    private TabMark mTabMark;
    /**
     * 0-based index of the highlighted tab. Being static, it is shared by every instance and by
     * TabViewPager, and each constructor resets it to 0.
     */
    private static int oldIndex = 0;
    private int textColor = 0;
    private float textFont = 14f;
    private int titleHighlightColor = 0;
    private float titleHighlightFont = 14f;
    /**
     * Orientation at construction, compared in onConfigurationChanged so that only a real
     * orientation change rebuilds the tabs.
     */
    private int mOrientation = getResources().getConfiguration().orientation;
    /**
     * Ignored touch rectangles keyed by menu title, as passed in by the caller.
     */
    private HashMap<String, List<RectF>> mIgnoreWindowMap = null;
    /**
     * The same rectangle lists re-keyed by tab position, filled while buttons are built and handed
     * to the pager.
     */
    private HashMap<Integer, List<RectF>> mIgnoreTabPostionMap = null;
    /**
     * x and y are kept for the absolute position used after rotation, and width and height are
     * swapped in landscape. findViewById must run before init because init works on the views it
     * looks up.
     */
    public TabMarkView(TabMark tabMark, RDCloudView view, String menuOption, HashMap<String, List<RectF>> ignoreWindowMap, int x, int y, int width, int height) {
        super(view.getContext());
        this.mTabMark = tabMark;
        this.mContext = view.getContext();
        this.view = view;
        this.mMenuOption = menuOption;
        this.mIgnoreWindowMap = ignoreWindowMap;
        this.mWidth = width;
        this.mHeight = height;
        this.mTabWidth = width;
        this.mTabX = x;
        this.mTabY = y;
        oldIndex = 0;
        findViewById();
        init();
    }

    public static int getPosition() {
        return oldIndex;
    }

    /**
     * Each call starts with a new menu list and position map, which is how a rebuild after
     * rotation drops the old entries. initView must fill menuLists before setListener, which may
     * jump to defaultIndex.
     */
    private void init() {
        menuLists = new LinkedList<>();
        mIgnoreTabPostionMap = new HashMap<>();
        initView();
        setListener();
    }

    private void setListener() {
        // 设置页面滑动监听
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            // performClick on the button checks it, which reaches setDefaultTab through
            // onCheckedChanged. The guard skips positions with no button, and the callback
            // receives the position 1-based.
            public void onPageSelected(int position) {

                if (rg_nav_content != null && rg_nav_content.getChildCount() > position) {
                    ((RadioButton) rg_nav_content.getChildAt(position)).performClick();
                    mTabMark.scrollCallback(view,position+1);
                }
            }

            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            public void onPageScrollStateChanged(int arg0) {

            }
        });
        // 设置导航选择监听
        rg_nav_content.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Button ids are set to their positions when built, so checkedId is the 0-based
                // tab index.
                setDefaultTab(checkedId);
            }
        });
        // defaultIndex is 1-based: a value of 3 shows page index 2.
        if (defaultIndex > 0) {
            showContentAtIndex(defaultIndex-1);
        }
    }

    /**
     * 设置选中的tab
     *
     * @param checkedId
     */

    private void setDefaultTab(int checkedId) {
        // Highlights the new button, slides the indicator, moves the pager, scrolls the strip,
        // then resets the style of the button at oldIndex before recording the new index.
        if (rg_nav_content.getChildAt(checkedId) != null) {
            RadioButton rb = (RadioButton) rg_nav_content.getChildAt(checkedId);
            rb.setTextColor(titleHighlightColor);
            rb.setTextSize(titleHighlightFont);
            int left = rb.getLeft();
            // getLeft is 0 until the button has been laid out, so the left edge is estimated from
            // equal widths: width 200 and tab 3 give 600.
            if (checkedId > 0 && left == 0) {
                left = indicatorWidth * checkedId;
            }
            TranslateAnimation animation = new TranslateAnimation(currentIndicatorLeft, left, 0f, 0f);
            animation.setInterpolator(new LinearInterpolator());
            animation.setDuration(100);
            animation.setFillAfter(true);
            // 执行位移动画
            iv_nav_indicator.startAnimation(animation);
            // Moving the pager fires onPageSelected, which clicks this already-checked button
            // again; a checked RadioButton does not toggle, so no second onCheckedChanged follows.
            mViewPager.setCurrentItem(checkedId); // ViewPager 跟随一起 切换
            currentIndicatorLeft = left;
            // 点击滚动条居中
            if (checkedId <= 1) {
                left = 0;
            }
            mHsv.smoothScrollTo(left - indicatorWidth * 2, 0);
            RadioButton rb2 = (RadioButton) rg_nav_content.getChildAt(oldIndex);
            if (rb2 != null) {
                rb2.setTextColor(textColor);
                rb2.setTextSize(textFont);
            }
            // Kept for the next un-highlight and for TabViewPager's drag check.
            oldIndex = checkedId;
        }
    }

    /**
     * setNavAndArrows needs the context to be an Activity. The adapter holds the same list object
     * that initNavigationHSV fills, so it sees every entry.
     */
    private void initView() {
        // 初始化头标
        mHsv.setNavAndArrows(rl_nav, iv_nav_left, iv_nav_right, (Activity) mContext);
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initNavigationHSV();

        RDCloudComponent rdCloudComponent = view.getRDCloudWindow().getRDCloudComponent();
        // Clears pages left over from an earlier init before the new adapter is attached.
        mViewPager.removeAllViews();
        adapter = new ViewPagerAdapter(menuLists, rdCloudComponent);
        mViewPager.setIgnoreTabPostionMap(mIgnoreTabPostionMap);
        mViewPager.setAdapter(adapter);
    }

    /**
     * Reads colours, fonts, sizes and the dataSource array from the menu option, fills menuLists
     * and sizes the strip, then makes one button per entry. With an empty option no entries or
     * buttons are made, and colours stay 0.
     */
    private void initNavigationHSV() {
        rg_nav_content.removeAllViews();
        int naviBgColor = 0;
        int btnHeight = 0;
        if(!TextUtils.isEmpty(mMenuOption)){
            try {
                JSONObject json = new JSONObject(mMenuOption);
                if (json != null) {
                    String strtextColor = json.optString("titleColor", "#5AB0EB");
                    this.textColor = Color.parseColor(strtextColor);
                    this.textFont = (float) json.optDouble("titleFont", 14);
                    String sTitleColor = json.optString("titleHighlightColor", "#5AB0EB");
                    this.titleHighlightColor = Color.parseColor(sTitleColor);
                    this.titleHighlightFont = (float) json.optDouble("titleHighlightFont", 14);
                    String sNaviBgColor = json.optString("naviBgColor", "#F2F2F2");
                    naviBgColor = Color.parseColor(sNaviBgColor);
                    int vernierColor = Color.parseColor(json.optString("vernierColor", "#5AB0EB"));
                    json.optBoolean("interval", true);
                    boolean isShowManyBtn = json.optBoolean("manyBtn", false);
                    boolean isNaviHidden = json.optBoolean("naviHidden", false);
                    String editButtonImg = json.optString("editButtonImg");
                    if(defaultIndex == 0){
                        defaultIndex = json.optInt("defaultIndex",0);
                    }
                    // Button height in pixels, also used as the strip's height; defaults to 50.
                    btnHeight = json.optInt("btnHeight", 50);
                    if (isNaviHidden) {
                        rl_tab.setVisibility(View.GONE);
                    } else {
                        rl_tab.setVisibility(View.VISIBLE);
                    }
                    iv_nav_indicator.setBackgroundColor(vernierColor);
                    // The strip's layout params must be LinearLayout params, as given by its
                    // parent in the inflated layout.
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)mHsv.getLayoutParams();
                    lp.height = btnHeight;
                    lp.width = mTabWidth;
                    mHsv.setLayoutParams(lp);
                    mHsv.setBackgroundColor(naviBgColor);
                    JSONArray array = json.optJSONArray("dataSource");
                    if (array != null) {
                        int dataLength = array.length();
                        int tempWidth = mTabWidth;
                        // Room for the edit button is taken out of the width the tabs share.
                        if (isShowManyBtn) {
                            tempWidth = tempWidth - dip2px(45);
                        }
                        float titleWidth = 0;// 记录标题栏最长的text的width，用来做间隙处理
                        for (int i = 0; i < dataLength; i++) {
                            JSONObject dataJson = array.getJSONObject(i);
                            MenuInfo menuInfo = new MenuInfo();
                            String menu = dataJson.optString("menu", "");
                            // 计算当前text的width
                            Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            mTextPaint.setTextSize(textFont > titleHighlightFont ? textFont : titleHighlightFont);
                            float tempTabWidth = mTextPaint.measureText(menu);
                            if (tempTabWidth > titleWidth) {
                                titleWidth = tempTabWidth;
                            }
                            menuInfo.setMenu(menu);
                            String url = dataJson.optString("url");
                            menuInfo.setType(dataJson.optInt("type", 0));
                            if (!TextUtils.isEmpty(url)) {
                                // The prefix test ignores case; the URL is stored as given. Type 2
                                // is http or https, type 1 is "sdcard/", and 0 is anything else.
                                // The JSON "type" survives only when the URL is empty.
                                String lowerUrl = url.toLowerCase();
                                if (lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://")) {
                                    menuInfo.setType(2);
                                } else if (lowerUrl.startsWith("sdcard/")) {
                                    menuInfo.setType(1);
                                } else {
                                    menuInfo.setType(0);
                                }
                            }
                            menuInfo.setUrl(url);
                            menuInfo.setWindowName(menu);
                            menuInfo.setImg(dataJson.optString("img"));
                            menuLists.add(menuInfo);
                        }
                        // The widest title in pixels is passed through dip2px and scaled by 1.6
                        // for spacing: a 100 px title at density 2 gives 200, then 320.
                        indicatorWidth = (int)(dip2px(titleWidth) * 1.6); // 标题栏间距处理
                        // With the edit button, fewer than 5 tabs share the reduced width, e.g.
                        // 990 px over 3 tabs gives 330. With 5 or more, the text-based width stays
                        // unless the tabs would not fill mWidth, in which case they are spread
                        // over mWidth.
                        if (isShowManyBtn) {
                            if (dataLength < 5) {
                                indicatorWidth = tempWidth / dataLength;
                            } else if (indicatorWidth * dataLength < mWidth) {
                                indicatorWidth = mWidth / dataLength;
                            }
                            // The edit button shows only when an image path is given; clicking it
                            // reports to the TabMark.
                            if (!TextUtils.isEmpty(editButtonImg)) {
                                ivMany.setVisibility(View.VISIBLE);
                                ivMany.setBackgroundColor(naviBgColor);
                                ivMany.setOnClickListener(new OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        mTabMark.editCallback(view);
                                    }
                                });
                                Drawable drawable = getDrawable(editButtonImg);
                                if (drawable != null) {
                                    ivMany.setImageDrawable(drawable);
                                }
                            } else {
                                ivMany.setVisibility(View.GONE);
                            }
                        } else {
                            ivMany.setVisibility(View.GONE);
                            // Without the edit button the text-based width is dropped, the tabs
                            // share the full width equally and the strip is given that width.
                            indicatorWidth = tempWidth / dataLength;
                            lp.width = tempWidth;
                            mHsv.setLayoutParams(lp);
                        }
                        // The indicator is made exactly one tab wide.
                        RelativeLayout.LayoutParams cursor_Params = (RelativeLayout.LayoutParams) iv_nav_indicator.getLayoutParams();
                        cursor_Params.width = indicatorWidth;// 初始化滑动下标的宽
                        iv_nav_indicator.setLayoutParams(cursor_Params);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each button's id is its position, which setDefaultTab relies on. The tab at oldIndex
        // starts highlighted: 0 on first build, the kept selection after rotation.
        int length = menuLists.size();
        for (int i = 0; i < length; i++) {
            RadioButton rb = (RadioButton) mInflater.inflate(RDResourceManager.getInstance().getLayoutId("nav_radiogroup_item"), null);
            rb.setId(i);
            String menu = menuLists.get(i).getMenu();
            rb.setText(menu);
            if (i == oldIndex) {
                rb.setTextColor(titleHighlightColor);
                rb.setTextSize(titleHighlightFont);
            } else {
                rb.setTextColor(textColor);
                rb.setTextSize(textFont);
            }
            rb.setBackgroundColor(naviBgColor);
            rb.setGravity(Gravity.CENTER);
            String imgUrl = menuLists.get(i).getImg();
            Drawable drawable = getDrawable(imgUrl);
            if (drawable != null) {
                // An image replaces the background colour only from API 16, where setBackground
                // exists; older versions keep the colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rb.setBackground(drawable);
                }
            }
            rb.setLayoutParams(new LayoutParams(indicatorWidth, btnHeight));
            rg_nav_content.addView(rb);
            // Tabs whose title has ignore rectangles get them under their position; tabs with the
            // same title share one list.
            if(mIgnoreWindowMap.containsKey(menu)){
                mIgnoreTabPostionMap.put(i, mIgnoreWindowMap.get(menu));
            }
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: 45 dp at density 3.0
     * gives 135.
     */
    public int dip2px(float dipValue) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    /**
     * The path is resolved relative to this view by the resource manager. Returns null for an
     * empty path, a missing file or a file that cannot be opened, and the stream is closed in
     * every case.
     */
    private Drawable getDrawable(String imgUrl) {
        Drawable drawable = null;
        if (!TextUtils.isEmpty(imgUrl)) {
            File picFile = new File(ResManagerFactory.getResManager().getPath(view, imgUrl));
            if (picFile.exists()) {
                FileInputStream fileStream = null;
                try {
                    fileStream = new FileInputStream(picFile);
                    drawable = Drawable.createFromStream(fileStream, null);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (fileStream != null) {
                        try {
                            fileStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return drawable;
    }

    /**
     * Layout and view ids are looked up by name through RDResourceManager. The layout is inflated
     * without a parent and added as this view's only child; the local view shadows the field of
     * the same name.
     */
    private void findViewById() {
        mLayoutInflater = LayoutInflater.from(mContext);
        View view = mLayoutInflater.inflate(RDResourceManager.getInstance().getLayoutId("navigation_tab_main"), null);
        rl_tab = (RelativeLayout) view.findViewById(getResid("rl_tab"));
        rl_nav = (RelativeLayout) view.findViewById(getResid("rl_nav"));
        mHsv = (SyncHorizontalScrollView) view.findViewById(getResid("mHsv"));
        rg_nav_content = (RadioGroup) view.findViewById(getResid("rg_nav_content"));
        iv_nav_indicator = (ImageView) view.findViewById(getResid("iv_nav_indicator"));
        iv_nav_left = (ImageView) view.findViewById(getResid("iv_nav_left"));
        iv_nav_right = (ImageView) view.findViewById(getResid("iv_nav_right"));
        ivMany = (ImageView) view.findViewById(getResid("ivMany"));
        mViewPager = (TabViewPager) view.findViewById(getResid("mViewPager"));
        addView(view);
    }

    private int getResid(String name) {
        return RDResourceManager.getInstance().getId(name);
    }

    /**
     * The index is 0-based; indexes at or past the tab count are ignored.
     */
    public void showContentAtIndex(int index) {
        if (mViewPager != null) {
            int length = menuLists.size();
            if (index < length) {
                mViewPager.setCurrentItem(index);
            }
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // On a real change the view is resized and rebuilt. Landscape swaps the stored size, so
        // 1080 by 1920 becomes 1920 by 1080 with a tab strip 1920 wide. The new params are
        // AbsoluteLayout params at the original x and y, so the parent must accept them.
        if(newConfig.orientation != mOrientation){
            mOrientation = newConfig.orientation;
            ViewGroup.LayoutParams vlp = null;
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                vlp = new ViewGroup.LayoutParams(mHeight, mWidth);
                mTabWidth = mHeight;
            }else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                vlp = new ViewGroup.LayoutParams(mWidth, mHeight);
                mTabWidth = mWidth;
            }
            AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(vlp);
            lp.x = mTabX;
            lp.y = mTabY;
            this.setLayoutParams(lp);
            // The current tab is stored 1-based, matching defaultIndex, so init() shows it again.
            defaultIndex = oldIndex+1;
            init();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Steps each created window back with -1, destroys its main view and releases it; an exception
     * is logged and the loop moves on to the next window.
     */
    void releaseResource() {
        for (MenuInfo menuInfo : menuLists) {
            if (menuInfo.getView() != null) {
                try {
                    menuInfo.getView().back(-1);
                    menuInfo.getView().getmMainView().destroy();
                    menuInfo.getView().releaseResource();
                } catch (Exception e) {
                    Log.e("xxx--->", menuInfo.getView().getName() + "back failed.", e);
                }
            }
        }
    }

    @Override
    public boolean post(RDCloudView view, InternalPluginBase plugin, String methodName, String[] params) {
        return false;
    }

    @Override
    public boolean pre(RDCloudView view, InternalPluginBase plugin, String methodName, String[] params) {
        return evaluateJavascript(view, params);
    }

    /**
     * Params are read by count: [js], [pop, js], [win, pop, js] or [comp, win, pop, js]. An empty
     * component means this tab set's own component and then an empty window means the calling
     * view's window; a named component needs a named window or false is returned. Delivery happens
     * only when the component is this one and a tab window has that name. Any other count leaves
     * everything null and returns false.
     */
    private boolean evaluateJavascript(RDCloudView curView, String[] params){
        String componentName = null;
        String winName = null;
        String popName = null;
        String js = null;
        RDCloudComponent comp = view.getRDCloudWindow().getRDCloudComponent();
        if(params.length > 0){
            if(params.length == 1){
                componentName = comp.getName();
                winName = curView.getWindowName();
                js = params[0];
            }else if(params.length == 2){
                componentName = comp.getName();
                winName = curView.getWindowName();
                popName = params[0];
                js = params[1];
            }else if(params.length == 3){
                componentName = comp.getName();
                winName = params[0];
                if(TextUtils.isEmpty(winName)){
                    winName = curView.getWindowName();
                }
                popName = params[1];
                js = params[2];
            }else if(params.length == 4){
                componentName = params[0];
                winName = params[1];
                if(TextUtils.isEmpty(componentName)){
                    componentName = comp.getName();
                    if(TextUtils.isEmpty(winName)){
                        winName = curView.getWindowName();
                    }
                }else{
                    if(TextUtils.isEmpty(winName)){
                        return false;
                    }
                }
                popName = params[2];
                js = params[3];
            }
            if(comp.getName().equals(componentName) && !TextUtils.isEmpty(winName)){
                for (MenuInfo menuInfo : menuLists) {
                    RDCloudWindow window = menuInfo.getView();
                    if(window != null && window.getName().equals(winName)){
                        // No popover name runs the JavaScript in the window itself.
                        if(TextUtils.isEmpty(popName)){
                            window.evalutateJavascript(js);
                        }else{
                            window.evaluatePopJavascript(popName, js);
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Pages are the windows stored in MenuInfo; the list is shared with the outer view, so it must
     * not change while the pager shows it.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        List<MenuInfo> menuLists;
        RDCloudComponent rdCloudComponent;

        public ViewPagerAdapter(List<MenuInfo> lists, RDCloudComponent rdCloudComponent) {
            this.menuLists = lists;
            this.rdCloudComponent = rdCloudComponent;
        }

        @Override
        public int getCount() {
            return menuLists.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the window itself, so the page key and its view are one
            // object.
            return view == object;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Tears the window down, returns it to the shared pool and clears it from MenuInfo, so
            // the next instantiateItem for this position takes or builds another.
            MenuInfo menuInfo = menuLists.get(position);
            if (menuInfo.getView() != null) {

                menuInfo.getView().closeAllPopovers();
                menuInfo.getView().getmMainView().onBackground();
                menuInfo.getView().getmMainView().onDestroy();
                menuInfo.getView().getmMainView().destroy();
                ReusedPool.getInstance().addWindowToPool(menuInfo.getView());
                ((ViewPager) container).removeView(menuInfo.getView());
                menuInfo.setView(null);
            }
        }

        @Override
        public Object instantiateItem(View container, int position) {
            MenuInfo menuInfo = menuLists.get(position);
            if (menuInfo.getView() == null) {
                // A pooled window is re-initialised with this menu's name, type and URL when
                // available; otherwise a new one is built from them.
                RDCloudWindow window = ReusedPool.getInstance().takeWindow();
                if (window == null) {
                    window = new RDCloudWindow(rdCloudComponent, menuInfo.getWindowName(), menuInfo.getType(), menuInfo.getUrl());
                } else {
                    window.init(rdCloudComponent, menuInfo.getWindowName(), menuInfo.getType(), menuInfo.getUrl());
                }
                menuInfo.setView(window);
            }
            ((ViewPager) container).addView(menuInfo.getView());
            return menuInfo.getView();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }
}
