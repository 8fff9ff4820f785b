package com.alnolia.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * ListView that can stop intercepting touches that land on its header views.
 */
public class AdvancedListView extends ListView {


    private boolean headerViewsScrollable = true;

    public AdvancedListView(Context context) {
        super(context);
    }

    public AdvancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdvancedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setHeaderViewsScrollable(boolean scrollable) {
        headerViewsScrollable = scrollable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // if header views are not scrollable and we touch them, then ignore event
        // otherwise let ListView process it
        return (headerViewsScrollable || !isTouchOnHeader(ev)) && super.onInterceptTouchEvent(ev);
    }

    /**
     * Returns true when the touch is within or above the bottom edge of the last header.
     */
    private boolean isTouchOnHeader(MotionEvent ev) {
        // index of the last header view
        int headerBottom = getHeaderViewsCount() - 1;
        int firstPos = getFirstVisiblePosition();
        int lastPos = getLastVisiblePosition();

        // if the last header has scrolled off the top (or there is none) return false
        if (firstPos > headerBottom) {
            return false;
        }

        // the last header lies below the visible items, so every touch is on a header
        if (headerBottom > lastPos) {
            return true;
        }

        // get bottom of header
        View header = getChildAt(headerBottom - firstPos);
        int headerBottomCoord = header.getBottom();

        // check if current Y touch coordinates is
        // within (or above) header
        return ev.getY() < headerBottomCoord;
    }
}
