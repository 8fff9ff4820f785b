/*
 * A GridView that, like NoScrollGridView, measures tall enough for all its rows. It also swallows
 * every ACTION_MOVE, so the grid cannot be dragged, while down and up events still reach it for
 * taps.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class NoSlipGridView extends GridView {

    public NoSlipGridView(Context context) {
        super(context);
    }

    public NoSlipGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoSlipGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true marks the move as handled without passing it to the grid or its children.
        if(ev.getAction() == MotionEvent.ACTION_MOVE){  
            return true;//禁止gridview滑动  
         }  
        return super.dispatchTouchEvent(ev);  
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the same large AT_MOST height as NoScrollGridView, so every row is measured and
        // shown.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

}
