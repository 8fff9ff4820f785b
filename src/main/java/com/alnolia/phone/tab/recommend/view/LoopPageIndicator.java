/*
 * Holds the page-tracking state shared by the loop indicators. setViewPager installs the indicator
 * as the pager's page change listener. The three callbacks record position, offset and scroll
 * state, redraw, and forward each event to the outer listener. Subclasses read these fields in
 * onDraw.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base for the indicators of a looping pager: follows the pager's page changes, passes them on to
 * the listener set here and counts the real items (CusomPagerAdapter.getRealCount()). Subclasses
 * draw the current page at currentPage modulo the real count.
 */
public abstract class LoopPageIndicator extends View implements CustomPageIndicator {
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    protected int currentPage;
    protected float positionOffset;
    protected int scrollState;

    public LoopPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        // This replaces any page change listener already on the pager, so other code must register
        // through setOnPageChangeListener here to keep getting page events.
        viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    public void setCurrentItem(int item) {
        // setViewPager must be called first, because viewPager is null until then.
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    protected int getRealCount() {
        if (viewPager == null) {
            // Zero when there is no pager or adapter, so subclasses can skip drawing. Adapters
            // that do not loop report their plain count.
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        if (adapter instanceof CusomPagerAdapter) {
            return ((CusomPagerAdapter) adapter).getRealCount();
        }
        return adapter.getCount();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Stores the raw pager position, not reduced by the real count.
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    /**
     * Subclasses move the current page first where they follow the selection.
     */
    @Override
    public void onPageSelected(int position) {
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }
}
