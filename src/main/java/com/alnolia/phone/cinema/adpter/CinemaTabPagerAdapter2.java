/*
 * Pages a fixed list of fragments by placing each fragment's own view straight into the pager.
 * instantiateItem adds the fragment to the manager the first time, without a container, and forces
 * the transaction to run, then attaches its view to the pager. destroyItem only detaches that view
 * and clears the visibility hint, so the fragment stays added and is reused on the next visit.
 * Page objects are the fragment views, matched by identity.
 */
package com.alnolia.phone.cinema.adpter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class CinemaTabPagerAdapter2 extends PagerAdapter{


    private FragmentManager fragmentManager;
    private ArrayList<Fragment> fragments;

    public CinemaTabPagerAdapter2(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The fragment stays added to the manager; only its view leaves the pager, so state kept
        // in the fragment survives paging away.
        fragments.get(position).setUserVisibleHint(false);
        container.removeView(fragments.get(position).getView());
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        Fragment fragment = (Fragment)fragments.get(position);
        // Added without a container id, tagged with the class's simple name, so the pager and not
        // the manager places its view.
        if (!fragment.isAdded()) { // 如果fragment还没有added
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(fragment, fragment.getClass().getSimpleName());
            ft.commit();
            /**
             * 在用FragmentTransaction.commit()方法提交FragmentTransaction对象后
             * 会在进程的主线程中，用异步的方式来执行。 如果想要立即执行这个等待中的操作，就要调用这个方法（只能在主线程中调用）。
             * 要注意的是，所有的回调和相关的行为都会在这个调用中被执行完成，因此要仔细确认这个方法的调用位置。
             */
            fragmentManager.executePendingTransactions();
            // Both branches mark the fragment as shown to the user; only the first visit also adds
            // it.
            fragments.get(position).setUserVisibleHint(true);
        } else {
            fragments.get(position).setUserVisibleHint(true);
        }

        // An attached view still has its parent set; adding it again would throw, so it is added
        // only when it has been detached.
        if (fragment.getView().getParent() == null) {
            container.addView(fragment.getView()); // 为viewpager增加布局
        }
        // Returning the view makes isViewFromObject's identity check match the page.
        return fragment.getView();
    }
}
