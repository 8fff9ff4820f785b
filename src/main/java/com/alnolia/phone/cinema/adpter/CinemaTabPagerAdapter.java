/*
 * Pages a fixed list of fragments through the support FragmentPagerAdapter, one page per list
 * entry in list order.
 */
package com.alnolia.phone.cinema.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class CinemaTabPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int index) {
        return fragments.get(index);
    }

    /**
     * The list is held as passed, so later changes to it change what the pager sees.
     */
    protected CinemaTabPagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }
}
