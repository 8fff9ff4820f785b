/*
 * Shows a scrolling strip of tabs above a ViewPager. Page 0 is a fixed recommendation page, and
 * tab and page i+1 belong to channel i of the loaded list. Each resume, or each time the fragment
 * becomes visible, puts a random hot search word into the action bar (fetching the words in the
 * background when none are held) and reloads the channel list. The load callback rebuilds tabs and
 * pages only when the titles changed. Tab clicks, programmatic scrolling and page swipes all pass
 * through selectTab, which keeps currentIndex, the strip's scroll position and the highlight in
 * step.
 */
package com.alnolia.phone.tab.recommend;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.search.HotSearchWordData;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.alnolia.phone.tab.channel.ChannelListLoader;
import com.alnolia.phone.tab.channel.content.BaseChannelMovieInfoFragment;
import com.alnolia.phone.tab.channel.content.ChannelMixFragment;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RecommendHomeFragment extends CustomActionBarFragment {
    private static String TAG = RecommendHomeFragment.class.getSimpleName();

    /**
     * Pages in tab order. This is the same list object the pager adapter reads, so clearing it
     * here empties the adapter too.
     */
    private List<Fragment> fragments = new ArrayList<Fragment>();
    private HorizontalScrollView tabScrollView;
    private LinearLayout tabRadioGroup;
    /**
     * radioButtons and indicatorViews are parallel lists, indexed the same way as the tab ids.
     */
    private List<RadioButton> radioButtons = new ArrayList<RadioButton>();
    private List<View> indicatorViews = new ArrayList<View>();
    private ViewPager viewPager;
    private RecommendPagerAdapter pagerAdapter;
    /**
     * Index of the selected tab and page, starting at 0. The visibility listener is told that the
     * recommendation page is showing only while this is 0.
     */
    private int currentIndex;
    private RelativeLayout channelBtnLayout;
    private ChannelListLoader channelLoader;
    /**
     * Holds the whole last loaded list, including channels that got no tab. It is compared with
     * the next load to decide whether to rebuild.
     */
    private List<ChannelItem> channelItems = new ArrayList<ChannelItem>();
    private RecommendFragment.VisibilityListener visibilityListener;
    /**
     * Channel behind the last highlighted non-first tab. It is matched by title so a rebuild can
     * reselect it at its new position.
     */
    private ChannelItem selectedChannel = null;
    private HotSearchLoader hotSearchLoader;
    private HotSearchWordData hotSearchWord;

    private ChannelListLoader.ChannelListCallback channelListener = new ChannelListLoader.ChannelListCallback() {
        @Override
        public void onStart() {
        }

        @Override
        public void onLoaded(List<ChannelItem> channelItems) {
            // the tab may have been switched away while the list loaded
            if (!isAdded()) {
                return;
            }
            // Identical titles in the same order leave the tabs and pages untouched, so their
            // state survives repeated resumes.
            if (isChannelListChanged(channelItems, RecommendHomeFragment.this.channelItems)) {
                // The current index is the fallback when the remembered channel has no tab in the
                // new list.
                int selectedIndex = currentIndex;
                // At most 15 channels are considered, so there are at most 16 tabs counting the
                // first.
                int maxSize = channelItems.size() > 15 ? 15 : channelItems.size();
                // clearTabs also empties channelItems and the shared fragments list, so it must
                // run before they are refilled.
                clearTabs();
                RecommendHomeFragment.this.channelItems.addAll(channelItems);
                RecommendFragment recommendFragment = new RecommendFragment();
                visibilityListener = recommendFragment.getVisibilityListener();
                fragments.add(recommendFragment);
                addTabView(0, "推荐");
                channelLoop:
                for (int i = 0; i < maxSize; i++) {
                    ChannelItem channelItem = channelItems.get(i);
                    // tabs end at the first channel of one of these types
                    if (channelItem.channel_type.equals("joke") || channelItem.channel_type.equals("yule")
                            || channelItem.channel_type.equals("beauty") || channelItem.channel_type.equals("video")
                            || channelItem.channel_type.equals("ranking") || channelItem.channel_type.equals("life")) {
                        break;
                    }

                    Log.d(TAG, "channelItem type:" + channelItem.type);

                    // A type outside 0 to 3 has no page, so the tabs end at it as well, keeping
                    // pages in line with their tabs.
                    switch (channelItem.type) {
                        case 0:
                        case 3:
                            ChannelMixFragment mixFragment = new ChannelMixFragment();
                            mixFragment.loadArguments(channelItem.getArguments());
                            fragments.add(mixFragment);
                            break;
                        case 1:
                            RecommendChannelFragment channelFragment = new RecommendChannelFragment();
                             channelFragment.setChannelItem(channelItem);

                            fragments.add(channelFragment);
                            break;
                        case 2:
                            RankingRecommendFragment rankingFragment = new RankingRecommendFragment();
                            fragments.add(rankingFragment);
                            break;

                        default:
                            break channelLoop;
                    }
                    // Tab id i+1 matches the page index because every earlier channel added
                    // exactly one page; the loop ends instead of skipping a channel.
                    addTabView(i + 1, channelItem.title);

                    if (null != selectedChannel) {
                        selectedIndex = selectedChannel.title.equals(channelItem.title) ? i + 1 : selectedIndex;
                    }
                }

                setupPager();
                bindTabClicks();

                // selectTab returns early when selectedIndex equals currentIndex. In that case
                // this call is what marks the tab after the views were recreated.
                updateTabHighlight(selectedIndex);

                selectTab(selectedIndex, true);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once here and reused on every resume.
        channelLoader = new ChannelListLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_recommend_home, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        showHotSearchWord();
        // Runs on every resume, so the channel list is checked again each time the tab comes back.
        channelLoader.loadChannels(channelListener);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (hotSearchLoader != null && !hotSearchLoader.isCancelled()) {
            hotSearchLoader.cancel(true);
            hotSearchLoader = null;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "isVisibleToUser:" + isVisibleToUser);
        // Calls the lifecycle methods directly, so becoming visible inside an outer pager
        // refreshes the search word and the channels as a real resume would.
        if (isVisibleToUser) {
            onResume();
        } else {
            onPause();
        }
        if (null != visibilityListener) {
            // Reports true only when this fragment is visible and the first tab is selected.
            visibilityListener.onVisibilityChanged(isVisibleToUser && this.currentIndex == 0);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        if (AppUtils.isSmartBar()) {
            clearOverFlowMenu(menu);

            clearSmartBarView();
            addSmartBarViewTop(1, R.drawable.action_bar_play_record);
            addSmartBarViewTop(5, R.drawable.action_bar_download);
            invalidateSmartBarArea();
        } else {
            addPlayRecordMenu(menu);
            addDownloadMenu(menu);
        }
    }

    @Override
    public void onSmartTopMenuItemClick(View view, int itemId) {
        super.onSmartTopMenuItemClick(view, itemId);
        switch (itemId) {
            case 5:
                ((MainActivity)getActivity()).handleActionItem(5);
                break;
        }
    }

    public void reset() {
    }

    /**
     * Searches every loaded channel, including ones without a tab. If none of them has a tab view,
     * selectTab returns quietly. When titles repeat, each match is selected in turn and the last
     * one wins.
     */
    public void scrollToChannel(ChannelItem channelItem) {
        if (channelItems != null && channelItems.size() > 0) {
            for (int index = 0; index < channelItems.size(); index++) {
                ChannelItem item = channelItems.get(index);
                if (channelItem.title.equals(item.title)) {
                    selectTab(index + 1, true);
                }
            }
        }
    }

    /**
     * Returns true when the sizes differ or when any position has a different title. Example: [A,
     * B] against [A, C] is true at index 1. A null new list gives false, which keeps the existing
     * tabs.
     */
    private boolean isChannelListChanged(List<ChannelItem> newList, List<ChannelItem> oldList) {
        boolean result = false;
        if (newList != null) {
            if (newList.size() == oldList.size()) {
                for (int i = 0; i < oldList.size(); i++) {
                    ChannelItem newItem = newList.get(i);
                    ChannelItem oldItem = oldList.get(i);
                    if (!newItem.title.equals(oldItem.title)) {
                        return true;
                    }
                }
            } else {
                result = true;
            }
        }
        return result;
    }

    /**
     * The adapter is handed the same list object on every rebuild. An offscreen limit of 2 keeps
     * up to two pages on each side of the current one attached.
     */
    private void setupPager() {
        pagerAdapter.setFragments(fragments);

        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        pagerAdapter.notifyDataSetChanged();

        viewPager.setOffscreenPageLimit(2);
        // Restores the previous index. The tab highlight is then handled by updateTabHighlight and
        // selectTab in the load callback.
        viewPager.setCurrentItem(currentIndex);
    }

    private void bindViews(View view) {
        tabScrollView = (HorizontalScrollView) view.findViewById(R.id.recommend_tab_hsv);
        tabRadioGroup = (LinearLayout) view.findViewById(R.id.recommend_tab_raddio_group);
        viewPager = (ViewPager) view.findViewById(R.id.recommend_home_view_pager);
        channelBtnLayout = (RelativeLayout) view.findViewById(R.id.recommend_channel_btn_layout);
        channelBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).switchToTab(4);
            }
        });

        pagerAdapter = new RecommendPagerAdapter();
    }

    /**
     * index must equal the number of tabs already added, because get(index) reads the button just
     * appended. The view id is set to the index so that selectTab and the click listener can find
     * the tab by it.
     */
    private void addTabView(int index, String title) {
        View tabView = View.inflate(getActivity(), R.layout.fragment_recommend_home_radiobutton, null);
        RadioButton radioButton = (RadioButton) tabView.findViewById(R.id.tab_hot_radio);
        View indicatorView = tabView.findViewById(R.id.tab_line);
        tabView.setId(index);
        
        tabRadioGroup.addView(tabView);
        
        radioButtons.add(radioButton);
        radioButtons.get(index).setText(title);
        indicatorViews.add(indicatorView);
        
    }

    /**
     * removeAll on the list itself empties each list.
     */
    private void clearTabs() {
        tabRadioGroup.removeAllViews();
        radioButtons.removeAll(radioButtons);
        indicatorViews.removeAll(indicatorViews);

        channelItems.removeAll(channelItems);

        fragments.removeAll(fragments);
    }

    /**
     * Must run after every tab view has been added, because only the children present now get the
     * listener.
     */
    private void bindTabClicks() {
        for (int i = 0; i < tabRadioGroup.getChildCount(); i++) {
            RelativeLayout childView = (RelativeLayout) tabRadioGroup.getChildAt(i);
            childView.setTag(i);
            childView.setOnClickListener(tabClickListener);
        }
    }

    /**
     * The view id is the tab index. selectTab moves the pager when the index changes, and the
     * second setCurrentItem also covers the case where selectTab returned early.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            selectTab(v.getId(), true);
            viewPager.setCurrentItem(currentIndex);
        }
    };

    /**
     * Does nothing when the tab is already selected or when no tab view has that id. Pass false
     * when the pager has already moved, as from onPageSelected; in that case only the radio button
     * is checked.
     */
    private void selectTab(int selectedIndex, boolean shouldUpdatePagerCurrentItem) {
        boolean switchPage = currentIndex != selectedIndex;
        if (!switchPage) {
            return;
        }

        RelativeLayout tabView = (RelativeLayout) tabRadioGroup.findViewById(selectedIndex);
        
        if(tabView == null){
        	return;
        }
        currentIndex = selectedIndex;

        if (shouldUpdatePagerCurrentItem) {
            viewPager.setCurrentItem(currentIndex);
        } else {
            RadioButton radioButton = (RadioButton) tabView.findViewById(R.id.tab_hot_radio);
            radioButton.setChecked(true);
        }

        // Scrolls so that the tab's left edge lands one tab width from the strip's visible left
        // edge. Example: scrollX 300, left 700 and width 150 give a visible x of 400, a scroll of
        // 250, and the tab ending at x = 150.
        int scrollX = tabScrollView.getScrollX();
        int tLeft = tabView.getLeft();
        int tLeftReal = tLeft - scrollX;
        int px = (int)getResources().getDimension(R.dimen.tab_radio_width);

        System.out.println("scrollX----->" + scrollX + ", left: " + tLeft + ", tLeftReal: " + tLeftReal);

        int offset = tLeftReal - px;
        tabScrollView.smoothScrollBy(offset, 0);

        updateTabHighlight(selectedIndex);
    }

    /**
     * Checks exactly one button and colours its indicator. The others are cleared.
     */
    private void updateTabHighlight(int selectedIndex) {
        for (int i = 0; i < radioButtons.size(); i++) {
            if (i == selectedIndex) {
                radioButtons.get(i).setChecked(true);
                indicatorViews.get(i).setBackgroundResource(R.color.text_highlight);
            } else {
                radioButtons.get(i).setChecked(false);
                indicatorViews.get(i).setBackgroundResource(R.color.transparent);
            }
        }

        // Tab k belongs to channelItems k-1, which is why the index is shifted by one here.
        if (currentIndex > 0) {
            selectedChannel = channelItems.get(selectedIndex - 1);
        }
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        /**
         * Loads the page that has just been selected, then schedules its right-hand neighbour so
         * that the neighbour is ready before the user swipes to it.
         */
        @Override
        public void onPageSelected(int position) {
            selectTab(position, false);
            updateTabHighlight(currentIndex);
            if (fragments.get(position) instanceof BaseChannelMovieInfoFragment) {
                ((BaseChannelMovieInfoFragment) fragments.get(position)).loadIfNeeded();
            }
            if (position + 1 < fragments.size()) {
                refreshFragmentDelayed(position + 1);
            }
            if (null != visibilityListener) {
                visibilityListener.onVisibilityChanged(position == 0);
            }
        }
    }

    /**
     * Posted to the pager with a 100 ms delay. The caller checks the index bound before
     * scheduling.
     */
    private void refreshFragmentDelayed(final int index) {
        viewPager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragments != null && fragments.get(index) instanceof BaseChannelMovieInfoFragment) {
                    ((BaseChannelMovieInfoFragment) fragments.get(index)).loadIfNeeded();
                }
            }
        }, 100);
    }

    /**
     * Attaches fragments itself through the activity's fragment manager instead of relying on a
     * fragment pager adapter. Each page object is the fragment, and its root view is placed in the
     * pager.
     */
    private class RecommendPagerAdapter extends PagerAdapter {
        private FragmentManager fragmentManager;
        private List<Fragment> fragments;

        public RecommendPagerAdapter() {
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
            // Each page is keyed by the fragment, which is what instantiateItem returns, and is
            // matched through its root view.
            return ((Fragment) object).getView() == view;
        }

        /**
         * The fragment stays added to the manager; only its view is detached and onPause is called
         * directly. instantiateItem later calls onResume and puts the view back.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            fragment.onPause();
            container.removeView(fragment.getView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = fragments.get(position);

            // A fragment is added without a container and tagged with its class name.
            // executePendingTransactions creates its view immediately so that getView is not null
            // below. commitAllowingStateLoss lets this run even after the activity state has been
            // saved.
            if (!fragment.isAdded()) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(fragment, fragment.getClass().getSimpleName());
                transaction.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            } else {
                fragment.onResume();
            }

            // Skips a view that is still attached, which avoids adding the same view twice.
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView());
            }

            return fragment;
        }

    }

    /**
     * Starts a fetch only when none is pending, so repeated picks while loading do not stack up
     * tasks. The thread pool is named explicitly from API 11, as in the ad loader.
     */
    private void startHotSearchLoad() {
        if (hotSearchLoader == null || hotSearchLoader.isCancelled()) {
            hotSearchLoader = new HotSearchLoader();
            if (Build.VERSION.SDK_INT < 11)
                hotSearchLoader.execute();
            else
                hotSearchLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private class HotSearchLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPostExecute(final Void result) {
            onFetched(result);
        }

        /**
         * Clearing the reference lets a later pick start a new fetch. A word is shown only when
         * the list has actually arrived.
         */
        protected void onFetched(final Void result) {
            hotSearchLoader = null;
            if (hotSearchWord != null && hotSearchWord.data != null && hotSearchWord.data.hotwords != null) {
                showHotSearchWord();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchHotSearchWord(params);
        }

        /**
         * A null result keeps whatever data was held before. The field is written on the worker
         * thread and read on the main thread after onPostExecute.
         */
        protected Void fetchHotSearchWord(final Void... params) {
            HotSearchWordData searchWordData = DataProxy.getInstance().getHotSearchWord();
            if (searchWordData != null) {
                hotSearchWord = searchWordData;
            }
            return null;
        }
    }

    /**
     * Returns a random title. When no words are held yet, it starts a fetch and returns null, and
     * onFetched fills the text in later. With an empty list the get throws, the exception is
     * caught, and null is returned.
     */
    protected String pickHotSearchWord() {
        String searchWord = null;

        if (hotSearchWord != null && hotSearchWord.data != null && hotSearchWord.data.hotwords != null) {
            int length = hotSearchWord.data.hotwords.size();
            int index = 0;
            Random radom = new Random();
            // An empty list gives no word.
            if (length > 0) {
                index = radom.nextInt(length);
            }
            try {
                searchWord = hotSearchWord.data.hotwords.get(index).title;
            } catch (Exception ex) {

            }
        } else {
            startHotSearchLoad();
        }

        return searchWord;
    }

    /**
     * Does nothing until the action bar view exists. The chosen word is also stored in a static
     * field of CustomActionBarFragment, where every instance of that class can read it.
     */
    public void showHotSearchWord() {
        if (mActionBarView != null) {
            String searchWord = pickHotSearchWord();
            if (searchWord != null) {
                TextView tvSearch = (TextView) mActionBarView.findViewById(R.id.hot_search_word);
                tvSearch.setText(searchWord);

                CustomActionBarFragment.currSearchWord = searchWord;
            }
        }
    }
}
