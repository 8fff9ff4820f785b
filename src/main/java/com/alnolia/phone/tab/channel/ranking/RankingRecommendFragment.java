/*
 * Shows the ranking screen: a row of radio-button tabs above a ViewPager whose pages are
 * RankListFragments, one per ranking type, with an empty view for the loading and failure states.
 * bindViews starts loadData as soon as the layout is inflated. The manager's callback first shows
 * the loading view. On success it builds tabs and pages in setupTabs; on a null result it shows
 * the failure notice, whose refresh button calls loadData again. Tab clicks and page swipes both
 * update currentPosition, keeping the checked tab and the visible page in step. onStop cancels a
 * running load and marks it, and onResume starts it again.
 */
package com.alnolia.phone.tab.channel.ranking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.ranking.RankingInfo;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

//排行
public class RankingRecommendFragment extends CustomActionBarFragment {
    /**
     * UNKNOWN_STATE and LOAD_FAILED draw the same notice. NOT_FOUND_MOVIE has no refresh button.
     * Here only LOADING, LOAD_FAILED and LOAD_SUCCESS are ever passed.
     */
    public enum EmptyStatus {
        UNKNOWN_STATE,
        LOADING,
        LOAD_FAILED,
        LOAD_SUCCESS,
        NOT_FOUND_MOVIE, // 筛选时无法找到符合条件的电影
    }

    private RadioGroup tabLayout;
    private CommonEmptyView emptyView;

    private RankingPagerAdapter pagerAdapter;
    private ViewPager viewPager;

    private List<RadioButton> tabButtons;
    private List<Fragment> fragments;

    /**
     * Index of the selected tab and its page.
     */
    private int currentPosition;

    /**
     * loadInProgress is true from the load request until onLoaded. loadCancelled marks a load cut
     * short by onStop so that onResume repeats it.
     */
    private boolean loadInProgress;
    private boolean loadCancelled;

    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The tag is the button's index, set in bindTabClicks. When the page changes,
            // onPageSelected rechecks the tabs.
            int newPosition = (Integer)v.getTag();
            currentPosition = newPosition;
            viewPager.setCurrentItem(currentPosition);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_ranking, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a load interrupted by onStop is repeated; a finished load is not reloaded on
        // resume.
        if (loadCancelled) {
            loadCancelled = false;
            loadData();
        }
    }

    private void bindViews(View view) {
        tabLayout = (RadioGroup)view.findViewById(R.id.ranking_tab_layout);
        viewPager = (ViewPager)view.findViewById(R.id.channel_ranking_viewpager);
        // The adapter reads the activity's fragment manager in its constructor, so it is built
        // here, after the fragment is attached.
        pagerAdapter = new RankingPagerAdapter();

        emptyView = (CommonEmptyView)view.findViewById(R.id.empty_view);
        emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadData();
            }
        });
        // Loading starts on every view creation, before any tabs exist.
        loadData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancelling clears the manager's callback, so a result that arrives after stop never
        // touches this fragment's views. A load cancelled mid-way is restarted on resume.
        if (loadInProgress) {
            loadCancelled = true;
        }
        cancelRankingLoad();
    }

    @Override
    public void onDestroyView() {
        // The page fragments were added to the activity's fragment manager by RankingPagerAdapter,
        // so they are passed to removePageFragments before this view is destroyed.
        removePageFragments(fragments);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void setupTabs() {
        // Old buttons are removed and fresh lists created, so a repeat load rebuilds every tab and
        // page fragment.
        tabLayout.removeAllViews();
        fragments = new ArrayList<Fragment>();
        tabButtons = new ArrayList<RadioButton>();

        List<RankingDataManager.ChannelItem2> channels = RankingDataManager.getInstance().buildChannels();
        for (int i = 0; i < channels.size(); i++) {
            RankingDataManager.ChannelItem2 channel = channels.get(i);

            // Inflating with tabLayout as root attaches the new button and returns tabLayout
            // itself. Child i is therefore the button just added, which holds because the group
            // was emptied above.
            ViewGroup radioGroup = (ViewGroup)View.inflate(getActivity(), R.layout.fragment_tab_hot_radiobutton, tabLayout);
            View childView = radioGroup.getChildAt(i);

            if (childView != null) {
                RadioButton tabButton = (RadioButton)childView.findViewById(R.id.tab_hot_radio);
                // Button ids equal tab indexes, so the RadioGroup's id-based checking lines up
                // with positions 0 to 3.
                tabButton.setId(i);
                Bundle bundle = new Bundle();
                // The page reads its ranking type from the "type" argument.
                bundle.putString("type", channel.type);
                RankListFragment rankingFragment = new RankListFragment();
                rankingFragment.setArguments(bundle);

                tabButtons.add(tabButton);
                tabButtons.get(i).setText(channel.name);
                fragments.add(rankingFragment);

            }
        }

        bindTabClicks();

        currentPosition = 0;
        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        pagerAdapter.notifyDataSetChanged();
        // With four pages, a limit of 2 keeps the current page and up to two on each side; on page
        // 1, for example, pages 0 to 3 all stay attached.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(currentPosition);
        // Checks the button at position and unchecks all others, so exactly one tab shows as
        // selected.
        selectTab(currentPosition);
    }

    private void bindTabClicks() {
        for (int i = 0; i < tabButtons.size(); i++) {
            RadioButton tabButton = tabButtons.get(i);
            tabButton.setTag(i);
            tabButton.setOnClickListener(tabClickListener);
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabButtons.size(); i++) {
            if (i == position) {
                tabButtons.get(i).setChecked(true);
            } else {
                tabButtons.get(i).setChecked(false);
            }
        }
    }

    /**
     * LOAD_SUCCESS hides the view. Every other state makes it visible and resets it before drawing
     * that state's content.
     */
    private void updateEmptyState(EmptyStatus status) {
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
                break;
            case NOT_FOUND_MOVIE:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.setTopText(R.string.channel_filter_top_empty_notice);
                emptyView.setBottomText(null);
                break;
            default:
                break;
        }
    }

    //加载数据
    public void loadData() {
        // Without a network no task starts and loadInProgress is left unchanged, so the failure
        // notice shows at once.
        if (!NetworkStateManager.getInstance().isNetworkAvailable()) {
            updateEmptyState(EmptyStatus.LOAD_FAILED);
        } else {
            loadInProgress = true;
            // The AsyncTask calls onLoading before the background work and onLoaded after it, both
            // on the main thread, so the view updates here run on the UI thread.
            RankingDataManager.getInstance().load(new RankingDataManager.RankingLoadCallback() {
                @Override
                public void onLoading() {
                    updateEmptyState(EmptyStatus.LOADING);
                }

                @Override
                public void onLoaded(RankingInfo info) {
                    // A null result leaves the tabs unbuilt and shows the refresh button instead.
                    loadInProgress = false;
                    if (info != null) {
                        updateEmptyState(EmptyStatus.LOAD_SUCCESS);
                        setupTabs();
                    } else {
                        updateEmptyState(EmptyStatus.LOAD_FAILED);
                    }
                }
            });
        }
    }

    private void cancelRankingLoad() {
        RankingDataManager.getInstance().cancel();
    }

    /*
     * inner classes
     */

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int position) {

        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Swipes update currentPosition and the checked tab, mirroring the tab-click path.
         */
        public void onPageSelected(int position) {
            currentPosition = position;
            selectTab(currentPosition);
        }
    }

    /**
     * Each page is a fragment's own root view: instantiateItem returns that view, and
     * isViewFromObject compares against it.
     */
    private class RankingPagerAdapter extends PagerAdapter {
        private FragmentManager fragmentManager;
        private List<Fragment> fragments;

        public RankingPagerAdapter() {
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
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A page leaving the kept range is paused by a direct call and its view detached. The
            // fragment stays added, so instantiateItem can attach the same view again later.
            fragments.get(position).onPause();
            container.removeView(fragments.get(position).getView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = fragments.get(position);
            // On first use the fragment is added with no container and the transaction runs at
            // once, so getView below is not null. Later uses call onResume directly instead.
            if (!fragment.isAdded()) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(fragment, fragment.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            } else {
                fragment.onResume();
            }

            // The parent check stops a view that is still attached to the container from being
            // added a second time.
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView());
            }
            return fragment.getView();
        }
    }
}
