/*
 * Single-column row: only firstChildView exists, added at wrap-content size with no margin and
 * with its own title hidden. This matches bindItem's position 5, which binds firstChildView alone.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;

import com.alnolia.phone.MainActivity;

public class RecommendListItemView1Column extends RecommendListItemView {

    public RecommendListItemView1Column(Context context, MainActivity.HomeTabCallback callback) {
        super(context, callback);
    }

    @Override
    protected void initViews() {
        super.initViews();
        LayoutParams childParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        firstChildView = new RecommendListItemViewChild(context);
        firstChildView.hideTitle();
        listLayout.addView(firstChildView, childParams);
    }

}
