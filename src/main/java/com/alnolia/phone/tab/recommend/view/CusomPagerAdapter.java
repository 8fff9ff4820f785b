package com.alnolia.phone.tab.recommend.view;

import android.support.v4.view.PagerAdapter;

/**
 * Adds the item at a (looping) pager position and the real item count to the PagerAdapter
 * contract.
 */
public abstract class CusomPagerAdapter extends PagerAdapter {
    public abstract Object getRealItem(int position);

    public abstract int getRealCount();
}
