/*
 * ListView variant that can decline to intercept touches landing on the header area, leaving them
 * to the header's own views. setHeaderViewsScrollable(false) enables this; the default, true,
 * keeps plain XListView interception.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alnolia.phone.widget.xlistview.XListView;

public class XRecommendListView extends XListView {
    private boolean headerScrollable = true;

    public XRecommendListView(Context context) {
        super(context);
    }

    public XRecommendListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XRecommendListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置是否可以滑动到隐藏的HeaderView，默认可以
     */
    public void setHeaderViewsScrollable(boolean scrollable) {
        this.headerScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false only skips interception for this event; child views still receive it.
        if (!headerScrollable && isTouchInHeader(ev)) {
            return false;
        }

        return super.onInterceptTouchEvent(ev);
    }

    /**
     * 判断MotionEvent是否在HeaderView内
     */
    private boolean isTouchInHeader(MotionEvent ev) {
        final int MAX_CHILD = 1;
        boolean isInHeader = true;

        // Position of the last header view. With 2 headers this is 1; if first visible is 0 and
        // last is 8, child 1 is that header, and a touch counts as in the header when its y is
        // above that child's bottom. Once the first visible position passes 1, every header has
        // scrolled off and the result is false.
        int minIndex = getHeaderViewsCount() - MAX_CHILD;
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();

        if (first <= minIndex) {
            if (minIndex <= last) {
                View v = getChildAt(minIndex - first);
                isInHeader = ev.getY() < v.getBottom();
            }
        } else {
            isInHeader = false;
        }

        return isInHeader;
    }


}
