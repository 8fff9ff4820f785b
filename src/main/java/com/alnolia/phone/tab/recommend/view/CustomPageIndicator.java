/*
 * Marker type for page indicators that follow ViewPager page changes.
 */
package com.alnolia.phone.tab.recommend.view;

import android.support.v4.view.ViewPager;

public interface CustomPageIndicator extends ViewPager.OnPageChangeListener {

}
