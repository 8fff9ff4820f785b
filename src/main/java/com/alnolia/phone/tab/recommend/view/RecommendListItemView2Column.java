/*
 * Two-column row for bindItem positions 3 and 4: it adds two children to listLayout, with a
 * horizontal gap after the first child only.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;

import com.alnolia.phone.MainActivity;
import com.quavelio.kankan.R;

public class RecommendListItemView2Column extends RecommendListItemView {

    public RecommendListItemView2Column(Context context, MainActivity.HomeTabCallback callback) {
        super(context, callback);
    }

    @Override
    protected void initViews() {
        super.initViews();
        LayoutParams childParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels as a float, so it is rounded; for example, 7.5px becomes 8.
        // The second child gets separate params with no margin, so the row ends flush.
        childParams.rightMargin = Math.round(context.getResources().getDimension(
            R.dimen.tab_hot_listview_hspace));
        LayoutParams lastChildParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        firstChildView = new RecommendListItemViewChild(context);
        secondChildView = new RecommendListItemViewChild(context);
        listLayout.addView(firstChildView, childParams);
        listLayout.addView(secondChildView, lastChildParams);
    }

}
