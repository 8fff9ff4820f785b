/*
 * An abstract PagerAdapter that adds no members, so subclasses implement all the pager methods
 * themselves.
 */
package com.alnolia.phone.widget;

import android.support.v4.view.PagerAdapter;

public abstract class CustomFragmentStatePagerAdapter extends PagerAdapter {
}
