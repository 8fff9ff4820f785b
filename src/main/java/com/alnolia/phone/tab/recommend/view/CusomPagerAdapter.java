package com.alnolia.phone.tab.recommend.view;

import android.support.v4.view.PagerAdapter;

/**
 * Adds page creation by position and a page count to the PagerAdapter contract.
 */
public abstract class CusomPagerAdapter extends PagerAdapter {
    public abstract Object createPage(int position);

    public abstract int getPageCount();
}
