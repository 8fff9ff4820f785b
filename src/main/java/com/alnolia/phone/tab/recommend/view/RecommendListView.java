/*
 * A ListView that, when headerViewsScrollable is false, stops intercepting touches that land on a
 * header view. That lets the header's own children keep the gesture. isEventInHeader compares the
 * touch's y position with the bottom of the last header row while that row is on screen.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class RecommendListView extends ListView {
 
    private boolean headerViewsScrollable = true;
 
    public RecommendListView(Context context) {
        super(context);
    }

    public RecommendListView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public RecommendListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeaderViewsScrollable(boolean scrollable){
        headerViewsScrollable = scrollable;
    }

    /**
     * 重写触摸事件分发规则
     * @see android.widget.AbsListView#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // It returns false only when header scrolling is off and the touch is inside a header, so
        // the list never claims that gesture.
        if (headerViewsScrollable || (!headerViewsScrollable && !isEventInHeader(ev))) {
            return super.onInterceptTouchEvent(ev);
        }
        return false;
    }

    private boolean isEventInHeader(MotionEvent ev) {
        //是否在列头上
        boolean isInHeader = false;
        //列头索引
        final int headerCount = getHeaderViewsCount() - 1;
        //列表数据第一个item索引
        final int footerStartIndex = getFirstVisiblePosition();
        //列表数据最后一个item索引
        final int footerEndIndex = getLastVisiblePosition();
        // The first visible row is past the last header, so every header has scrolled away. For
        // example, with 2 headers (index 1) and the first visible row at 3, this returns false.
        if (footerStartIndex > headerCount) {
            return false;
        }
        // The last header lies below the last visible row, so headers fill the whole screen and
        // any touch counts.
        if (headerCount > footerEndIndex) {
            return true;
        }
        //判断事件的位置，是否在列头上
        View headerView = getChildAt(headerCount-footerStartIndex);
        final int bHeight = headerView.getBottom();
        if(ev.getY() < bHeight){
            isInHeader = true;
        }
        return isInHeader;
    }

}
