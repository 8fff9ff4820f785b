/*
 * ListView that measures itself to the full height of all its rows, so it can sit inside a
 * scrolling parent without scrolling on its own.
 */
package com.alnolia.phone.tab.detail.comment;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 详情页评论列表：放在详情页的ScrollView里，完全展开显示所有评论（同NoScrollGridView）
 */
public class CommentListView extends ListView {

    public CommentListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps the size in the low 30 bits, so MAX_VALUE shifted right by two is the
        // largest size that fits. With AT_MOST and that size, the list measures every row and
        // takes their total height.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
