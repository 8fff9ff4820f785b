/*
 * Three-column row for bindItem positions 0 to 2: it adds three children to listLayout, separated
 * by the horizontal gap dimension rounded to whole pixels.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;

import com.alnolia.phone.MainActivity;
import com.quavelio.kankan.R;

public class RecommendListItemView3Column extends RecommendListItemView {

    public RecommendListItemView3Column(Context context, MainActivity.HomeTabCallback callback) {
        super(context, callback);
    }

    @Override
    protected void initViews() {
        super.initViews();
        LayoutParams childParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        childParams.rightMargin = Math.round(context.getResources().getDimension(
            R.dimen.tab_hot_listview_hspace));
        LayoutParams lastChildParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT);
        firstChildView = new RecommendListItemViewChild(context);
        secondChildView = new RecommendListItemViewChild(context);
        thirdChildView = new RecommendListItemViewChild(context);
        listLayout.addView(firstChildView, childParams);
        // The first two children share one params object carrying the right margin. Only the third
        // child gets marginless params, so no gap follows the last column.
        listLayout.addView(secondChildView, childParams);
        listLayout.addView(thirdChildView, lastChildParams);
    }

}
