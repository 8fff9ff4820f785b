/*
 * A ViewPager whose swipe handling stays off until setScrollable(true) is called. While it is off,
 * the pager neither intercepts nor consumes touches, so they go to its children or back up to its
 * parents.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {

    /**
     * Starts false, so swiping between pages is disabled by default; only the touch handlers read
     * this flag.
     */
    private boolean scrollable;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return scrollable ? super.onTouchEvent(event) : false;
    }

    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return scrollable ? super.onInterceptTouchEvent(event) : false;

    }
    
    public void setScrollable(boolean scrollable ){
        this.scrollable = scrollable;
    }

}
