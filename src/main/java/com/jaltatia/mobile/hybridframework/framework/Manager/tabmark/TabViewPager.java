/*
 * A ViewPager that stops taking drags that fall inside rectangles set for the currently selected
 * tab, leaving those moves to the page's own content.
 */
package com.jaltatia.mobile.hybridframework.framework.Manager.tabmark;

import android.content.Context;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.List;

public class TabViewPager extends ViewPager {
    
    private HashMap<Integer, List<RectF>> mIgnoreTabPostionMap = null;
    public TabViewPager(Context context) {
        super(context);
    }
    
    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public void setIgnoreTabPostionMap(HashMap<Integer, List<RectF>> ignoreTabPostionMap){
        this.mIgnoreTabPostionMap = ignoreTabPostionMap;
    }

    /**
     * The tab comes from TabMarkView's static index. Only move events are checked; a point inside
     * any rectangle returns false so children keep the drag, and every other event goes to
     * ViewPager.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(ev.getAction() == MotionEvent.ACTION_MOVE  && mIgnoreTabPostionMap != null){
            int position = TabMarkView.getPosition();
            if(mIgnoreTabPostionMap.containsKey(position)){
                List<RectF> rectList = mIgnoreTabPostionMap.get(position);
                for (RectF rectF : rectList) {
                    float x = ev.getX();
                    float y = ev.getY();
                    if(rectF.contains(x, y)){
                        return false;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }
    
}
