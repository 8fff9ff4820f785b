/*
 * Reports a single tap on the pager as a callback carrying the current pager position. Both
 * constructors create a GestureDetector, but the pager never feeds it itself. The owner must pass
 * touch events to getGestureDetector(), or no tap is reported.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * ViewPager that reports a single tap on the current page. The position reported is the pager
 * position, which for a looping adapter can exceed the real item count.
 */
public class CustomClickViewPager extends ViewPager {

    public interface OnViewPagerItemClickListener {
        void onViewPagerItemClick(int index);
    }

    private OnViewPagerItemClickListener singleClickListener;
    private GestureDetector gestureDetector;

    public CustomClickViewPager(Context context) {
        super(context);
        initGestureDetector(context);
    }

    public CustomClickViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestureDetector(context);
    }

    private void initGestureDetector(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Without a listener the tap is ignored.
                if (singleClickListener != null) {
                    singleClickListener.onViewPagerItemClick(getCurrentItem());
                }
                // Returning false marks the tap as not consumed, so the detector's onTouchEvent
                // returns false for it.
                return false;
            }
        });
    }

    /**
     * The owner feeds touch events to this detector (see RecommendPosterView_line).
     */
    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    public void setOnSingleClickListener(OnViewPagerItemClickListener listener) {
        this.singleClickListener = listener;
    }
}
