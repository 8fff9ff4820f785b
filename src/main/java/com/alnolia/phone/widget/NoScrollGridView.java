/*
 * A GridView that measures tall enough for all its rows, so it can sit inside a scrolling parent
 * and show every item without scrolling itself.
 */
package com.alnolia.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不带滚动条的Gridview，完全显示在屏幕上
 * 
 */
public class NoScrollGridView extends GridView {
    
    public NoScrollGridView(Context context) {
        this(context, null);
    }
    
    public NoScrollGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public NoScrollGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is a size
        // that still fits. AT_MOST with this very large bound lets GridView take the full height
        // of all its rows.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
