/*
 * Decides with one flag whether the pager handles touches at all. When the flag is off, both touch
 * callbacks return false, so the pager neither takes over a drag nor consumes it. The flag starts
 * true, which gives normal paging.
 */
package com.zenviria.ligg.download;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose swiping can be switched off; pages can then still be changed in code with
 * setCurrentItem.
 */
public class MyViewPager extends ViewPager {
    private boolean enableScroll = true;

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * When false, swipes no longer turn pages and touches pass to the page's own views.
     */
    public void setEnableScroll(boolean enableScroll) {
        this.enableScroll = enableScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && stops the call to super while scrolling is off, so ViewPager never starts
        // tracking a drag.
        return enableScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return enableScroll && super.onTouchEvent(ev);
    }
}
