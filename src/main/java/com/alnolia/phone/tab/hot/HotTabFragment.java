/*
 * Shows the hot section as a row of radio-button tabs above a pager whose pages are
 * HotVideoFragment lists. initViews builds the views and starts loadTabs, which runs
 * LoadHotTabInfoTask on a background thread and hands its result to onTabInfoLoaded. That method
 * either builds one button and one page fragment per tab in showTabs, or switches the empty view
 * to a notice. Tab clicks move the pager, and TabPageChangeListener keeps the checked button and
 * the active page in step, starting list scrolling on the selected page and stopping it on every
 * other. refreshOnLoad remembers whether the parent last called activateCurrentVideo or
 * deactivateCurrentVideo, so a tab list that arrives later can start the first page.
 */
package com.alnolia.phone.tab.hot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.logging.Log2;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.hot.data.HotTabBean;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.CustomViewPager;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class HotTabFragment extends CustomActionBarFragment {

    private CommonEmptyView emptyView;
    private CustomViewPager viewPager;
    private RadioGroup tabRadioGroup;
    private RelativeLayout contentView;
    private TabPagerAdapter pagerAdapter;

    /**
     * Index of the page last chosen by a tab click or a page change; showTabs resets it to 0.
     */
    private int currentIndex;
    private List<Fragment> fragments;
    private List<RadioButton> radioButtons;
    private LoadHotTabInfoTask loadTabTask;
    /**
     * Set by activateCurrentVideo and cleared by deactivateCurrentVideo; onTabInfoLoaded reads it
     * so that a tab list that finishes loading while the section is active starts the current page
     * at once.
     */
    private boolean refreshOnLoad = false;
    /**
     * Tabs of the last successful load, kept so selectTabByType can match a tab_type to a pager
     * position.
     */
    private List<HotTabBean.HotTab> tabs;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag is the button's position, set by bindTabClicks; the checked state and page
            // activation then follow from TabPageChangeListener.onPageSelected.
            int index = (Integer) v.getTag();
            currentIndex = index;
            viewPager.setCurrentItem(currentIndex);
        }
    };

    public HotTabFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_tab_hot, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // On SmartBar devices the menu is replaced by a custom bar with the title string and a
        // search icon; elsewhere a plain search item is added.
        if (AppUtils.isSmartBar()) {
            clearOverFlowMenu(menu);
            clearSmartBarView();
            resetActionBar(false, false, "热点");
            addSmartBarViewTop(0, R.drawable.action_bar_search);
            invalidateSmartBarArea();
        } else {
            addSearchMenu(menu);
        }
    }

    public void cancelLoadTask() {
        if (loadTabTask != null) {
            loadTabTask.cancel(true);
            loadTabTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the pending tab request keeps its result from reaching a fragment that is
        // gone.
        cancelLoadTask();
    }

    @Override
    public void onDestroyView() {
        // TabPagerAdapter added the page fragments to the activity's fragment manager, not as
        // children of this fragment, so they are handed to removePageFragments before this view is
        // torn down.
        removePageFragments(fragments);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.debug("onResume" + hashCode() + isVisible());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void activateCurrentVideo() {
        // The flag is recorded even when no pages exist yet, so onTabInfoLoaded can call back here
        // once they do. Every entry in fragments is a HotVideoFragment, so the cast holds.
        refreshOnLoad = true;
        if (fragments != null && viewPager != null)
            ((HotVideoFragment) fragments.get(viewPager.getCurrentItem()))
                    .startListScroll();
    }

    public Fragment getCurrentVideoFragment() {
        // Returns null until showTabs has built the pages.
        if (fragments != null && viewPager != null)
            return ((HotVideoFragment) fragments.get(viewPager.getCurrentItem()));
        else
            return null;
    }

    public void deactivateCurrentVideo() {
        refreshOnLoad = false;
        if (fragments != null && viewPager != null)
            ((HotVideoFragment) fragments.get(viewPager.getCurrentItem()))
                    .stopListScroll();
    }

    private void initViews(View root) {
        emptyView = (CommonEmptyView) root.findViewById(R.id.empty_view);
        viewPager = (CustomViewPager) root.findViewById(R.id.view_pager);
        tabRadioGroup = (RadioGroup) root.findViewById(R.id.hot_tab_layout);
        contentView = (RelativeLayout) root.findViewById(R.id.content_view);
        pagerAdapter = new TabPagerAdapter();
        viewPager.setScrollable(false);
        // The refresh button on the failure notice retries the same request.
        emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadTabs();
            }
        });
        // Tabs start loading as soon as the views exist.
        loadTabs();
    }

    private void bindTabClicks() {
        for (int i = 0; i < radioButtons.size(); i++) {
            RadioButton btn = radioButtons.get(i);
            // The position is stored as the tag, which tabClickListener reads back to pick the
            // page.
            btn.setTag(i);
            btn.setOnClickListener(tabClickListener);
        }
    }

    /**
     * 开始获取热点tab列表
     */
    public void loadTabs() {
        // Without a network no task starts, and the notice with a refresh button is shown instead.
        if (NetworkStateManager.getInstance().isNetworkAvailable()) {
            // Cancelling first means only the latest request can reach onTabInfoLoaded.
            cancelLoadTask();
            loadTabTask = new LoadHotTabInfoTask();
            // From API 11 on, execute runs tasks one at a time on a shared serial executor, so the
            // thread pool is named to keep this request from waiting behind other tasks.
            if (Build.VERSION.SDK_INT < 11) {
                loadTabTask.execute();
            } else {
                loadTabTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            showEmptyStatus(EmptyStatus.UNKNOWN_STATE);
        }
    }

    /**
     * 获取到热点tab列表后，显示各个tab
     */
    public void onTabInfoLoaded(HotTabBean tabBean) {
        Log2.debug("HotTabFragment", "onLoadHotTabCompleted");
        // A null bean or a null tab_config is a failure with a refresh button; an empty list shows
        // the no-content notice without one; any tabs build the pager.
        if (tabBean != null && tabBean.tab_config != null) {
            if (tabBean.tab_config.size() > 0) {
                showTabs(tabBean.tab_config);
                // Pages exist only after showTabs, so an activation requested earlier is applied
                // here.
                if (refreshOnLoad)
                    activateCurrentVideo();
                showEmptyStatus(EmptyStatus.LOAD_SUCCESS);
            } else {
                showEmptyStatus(EmptyStatus.NOT_FOUND_MOVIE);
            }
        } else {
            showEmptyStatus(EmptyStatus.LOAD_FAILED);
        }
    }

    /**
     * 显示tab列表
     */
    protected void showTabs(List<HotTabBean.HotTab> tabs) {
        // A null or empty list leaves the current pager, buttons and fragments untouched.
        if (tabs != null && !tabs.isEmpty()) {
            this.tabs = tabs;
            // Clearing the group first keeps the child index of each new row equal to the loop
            // index i below.
            tabRadioGroup.removeAllViews();
            fragments = new ArrayList<Fragment>();
            radioButtons = new ArrayList<RadioButton>();
            // This limit is replaced by 4 further down, before the pager is shown.
            viewPager.setOffscreenPageLimit(tabs.size());

            for (int i = 0; i < tabs.size(); i++) {
                HotTabBean.HotTab tb = tabs.get(i);
                // With a root given, View.inflate attaches the inflated row to tabRadioGroup and
                // returns the group itself, so view2 is the group and child i is the row just
                // added.
                View view = View.inflate(getActivity(),
                        R.layout.fragment_tab_hot_radiobutton, tabRadioGroup);
                ViewGroup view2 = (ViewGroup) view;
                View view3 = view2.getChildAt(i);
                if (view3 != null) {
                    RadioButton rb = (RadioButton) view3.findViewById(R.id.tab_hot_radio);
                    ImageView iv = (ImageView) view3.findViewById(R.id.vertical_separater);
                    // The last tab has no separator after it.
                    if (i == tabs.size() - 1) {
                        iv.setVisibility(View.GONE);
                    }
                    // Ids 0 to n-1 give each button a distinct id inside the RadioGroup.
                    rb.setId(i);
                    HotVideoFragment fragment = new HotVideoFragment();
                    // Each page fetches its own video list from its tab's link.
                    fragment.setVideoListUrl(tb.link);
                    radioButtons.add(rb);
                    radioButtons.get(i).setText(tb.title);
                    fragments.add(fragment);
                }
            }
            bindTabClicks();

            currentIndex = 0;
            pagerAdapter.setFragments(fragments);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(new TabPageChangeListener());
            pagerAdapter.notifyDataSetChanged();
            // Pages within four positions of the current one are kept; with six tabs and page 0
            // showing, pages 0 to 4 are instantiated and page 5 waits until the current page comes
            // within four.
            viewPager.setOffscreenPageLimit(4);
            // The first button is checked directly here rather than through TabPageChangeListener.
            viewPager.setCurrentItem(currentIndex);
            highlightTab(currentIndex);
        }
    }

    public boolean selectTabByType(String tab_type) {
        // Returns false when the type is empty, no tabs have loaded, the view is gone, or no tab
        // matches; the first matching tab wins.
        if (!TextUtils.isEmpty(tab_type) && tabs != null && !tabs.isEmpty() && viewPager != null) {
            Log.d("setHotTab", "tab_type:" + tab_type);
            for (int i = 0; i < tabs.size(); i++) {
                if (tab_type.equals(tabs.get(i).tab_type)) {
                    Log.d("setHotTab", "tab_type:" + tabs.get(i).tab_type + "   i:" + i);
                    viewPager.setCurrentItem(i);
                    highlightTab(i);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 高亮显示TAB
     */
    private void highlightTab(int index) {
        // Every button is set explicitly, so only the one at index ends up checked; an index
        // outside the list leaves none checked.
        for (int i = 0; i < radioButtons.size(); i++) {
            if (i == index) {
                radioButtons.get(i).setChecked(true);
            } else {
                radioButtons.get(i).setChecked(false);
            }
        }
    }

    /**
     * 显示当前页面的状态
     */
    private void showEmptyStatus(EmptyStatus status) {
        // UNKNOWN_STATE and LOAD_FAILED look the same, a notice with a refresh button;
        // NOT_FOUND_MOVIE drops the refresh button and the bottom line; only LOAD_SUCCESS reveals
        // contentView.
        switch (status) {
            case UNKNOWN_STATE:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
                break;
            case LOADING:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showLoadingPage();
                break;
            case LOAD_FAILED:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
                break;
            case LOAD_SUCCESS:
                emptyView.hideLoadingIndicator();
                emptyView.setVisibility(View.GONE);
                contentView.setVisibility(View.VISIBLE);
                break;
            case NOT_FOUND_MOVIE:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.setTopText(R.string.channel_filter_top_empty_notice);
                emptyView.setBottomText(null);
                break;
        }
    }

    /**
     * Pages are keyed by each fragment's root view: instantiateItem returns that view and
     * isViewFromObject compares by identity.
     */
    private class TabPagerAdapter extends PagerAdapter {

        private List<Fragment> fragments;
        private FragmentManager fragmentManager;

        public TabPagerAdapter() {
            // The adapter is built in initViews while the fragment is attached, so getActivity is
            // available; pages go into the activity's fragment manager.
            fragmentManager = getActivity().getSupportFragmentManager();
        }

        public void setFragments(List<Fragment> fragments) {
            this.fragments = fragments;
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            // The fragment stays added until onDestroyView; only its view leaves the pager and its
            // onPause is called directly.
            fragments.get(position).onPause();
            container.removeView(fragments.get(position).getView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Fragment fragment = fragments.get(position);
            // On a first visit the fragment is added without a container under its class name, and
            // the transaction runs at once so its view exists before it is placed in the pager;
            // commitAllowingStateLoss avoids the exception commit throws after state is saved. A
            // later visit only resumes it, matching the onPause in destroyItem.
            if (!fragment.isAdded()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(fragment, fragment.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            } else {
                fragment.onResume();
            }
            // A view that already has a parent is not added again, since addView would throw.
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView());
            }
            return fragment.getView();

        }

    }

    /**
     * Fetches the tab list through DataProxy off the main thread and passes it to onTabInfoLoaded
     * on the main thread.
     */
    private class LoadHotTabInfoTask extends AsyncTask<Void, Void, HotTabBean> {

        @Override
        protected HotTabBean doInBackground(Void... params) {
            return fetchTabInfo(params);
        }

        protected void onPostExecute(HotTabBean tabBean) {
            onTabInfoReady(tabBean);
        }

        protected HotTabBean fetchTabInfo(Void... params) {
            return DataProxy.getInstance().getHotTabInfo();
        }

        protected void onTabInfoReady(HotTabBean tabBean) {
            // A task stopped by cancelLoadTask drops its result here.
            if (isCancelled())
                return;
            Log2.debug("HotTabFragment", "LoadHotTabInfoTask onPostExecute");
            onTabInfoLoaded(tabBean);
        }
    }

    public static enum EmptyStatus {
        /**
         * 未获取到网络连接状态
         */
        UNKNOWN_STATE,

        /**
         * 正在获取频道列表
         */
        LOADING,

        /**
         * 载入失败
         */
        LOAD_FAILED,

        /**
         * 载入成功
         */
        LOAD_SUCCESS,

        /**
         * 频道下没有影片
         */
        NOT_FOUND_MOVIE
    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int index) {
            // Other pages are stopped before the selected one starts, so only the selected page
            // ends with scrolling active.
            currentIndex = index;
            highlightTab(currentIndex);
            for (int i = 0; i < fragments.size(); i++) {
                if (i != index)
                    ((HotVideoFragment) fragments.get(i)).stopListScroll();
            }
            ((HotVideoFragment) fragments.get(index)).startListScroll();
        }
    }

}
