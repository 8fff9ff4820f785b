/*
 * Shows one movie channel as a row of scrollable tabs over a ViewPager, with one child fragment
 * per tab. onCreate reads the channel type, title, list URL and an optional hot word whose genre
 * picks the starting tab. onActivityCreated calls loadData, which asks ChannelDataManager for the
 * channel's filter info; on success, setupTabs builds the tabs and fragments from the manager's
 * selected values. Tab clicks and page swipes both go through selectTab and updateTabSelection,
 * which keep selectedIndex, the checked button and the manager's selected filter in step. A title
 * popup leaves for another channel, and a filter popup opens a filtered result screen.
 */
package com.alnolia.phone.tab.channel.content;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.cinema.CinemaHomeFragment;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Filter.NamedValue;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.DisplayUtils;
import com.alnolia.phone.tab.channel.ChannelDataManager;
import com.alnolia.phone.tab.channel.ChannelItem;
import com.alnolia.phone.tab.channel.filter.ChannelFilterResultFragment;
import com.alnolia.phone.tab.channel.ranking.RankingRecommendFragment;
import com.alnolia.phone.tab.recommend.info.InfoHotWords;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 影片频道Fragment
 */
public class ChannelTabFragment extends CustomActionBarFragment implements OnItemClickListener {

    /**
     * Argument key for the bar title; when it is absent the title comes from ChannelType.getName
     * for the channel type.
     */
    public static String channelTitleKey = "channel_title";
    /**
     * Argument key that, when true, makes onActivityCreated open the filter popup 100 ms after
     * loading starts.
     */
    public static String openFilterKey = "isOpenFilter";
    private LinearLayout radioGroup;
    private HorizontalScrollView tabScroller;
    /**
     * List URL from the arguments; only the add_custom tab reads it.
     */
    private String listUrl;
    /**
     * Index of the shown tab and page; the filter popup's confirm handler uses it to find the
     * current fragment.
     */
    private int selectedIndex;

    /**
     * Channel popup opened by tapping the title; it is package-visible so
     * TopPopupShowClickListener can call show on it.
     */
    ChannelTopPopup controller;
    /**
     * Genre value from the hot word target; setupTabs starts on the tab whose value equals it.
     */
    private String genre;
    private String channelType;
    private String title;
    private boolean openFilter;

    /**
     * States of the empty view; showStatus draws UNKNOWN_STATE exactly like LOAD_FAILED.
     */
    public static enum EmptyStatus {
        UNKNOWN_STATE, //初始为未知状态
        LOADING, //正在加载

        LOAD_FAILED, //加载失败
        LOAD_SUCCESS, //加载成功

        NOT_FOUND_MOVIE //没找到影片
    }

    private CommonEmptyView emptyView;
    private ViewPager viewPager;
    private List<RadioButton> radioButtons;
    private ChannelPagerAdapter pagerAdapter;
    /**
     * One fragment per tab, in tab order; the same list goes to the pager adapter, so index i is
     * both button i and page i.
     */
    private List<Fragment> fragments;
    /**
     * Tab to open first; it stays 0 unless a genre matched, and a non-zero value also scrolls the
     * tab strip to that tab.
     */
    private int defaultIndex;
    private int screenWidth;

    private InfoHotWords hotWords;
    private Map<String, String> hotWordParams;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the fragment falls back to the vip channel and leaves the title, list
        // URL, hot word and filter flag unset.
        if (getArguments() == null) {
            this.channelType = "vip";
        } else {
            // The hot word's target is parsed into key/value pairs; only the genre entry is used,
            // to choose the start tab.
            hotWords = (InfoHotWords) getArguments().getSerializable("hot_word");
            if (null != hotWords) {
                hotWordParams = parseTarget(hotWords.target);
                genre = hotWordParams != null ? hotWordParams.get("genre") : null;
            }
            this.channelType = getArguments().getString("channel_tab_info");
            this.listUrl = getArguments().getString("URL");
            this.title = getArguments().getString(channelTitleKey);
            this.openFilter = getArguments().getBoolean(openFilterKey);
        }

        if (title == null) {
            title = ChannelType.getName(channelType);
        }

        // a tap on the title opens the channel popup
        TopPopupShowClickListener titleListener = new TopPopupShowClickListener();
        // The listener needs this reference because its click reads the controller field of this
        // fragment.
        titleListener.fragment = this;
        setTitle(true, title, null, titleListener);
    }

    /**
     * Strips the list prefix and splits the remainder into "key,value" segments separated by '/'.
     * For example "genre,action/area,us" gives {genre=action, area=us}. A segment without a comma
     * is skipped. An empty target returns null.
     */
    private Map<String, String> parseTarget(String target) {

        HashMap<String, String> targetMap = null;
        if (!TextUtils.isEmpty(target)) {
            String newTarget = target
                    .replace(
                            "http://list.pad.example/common_mobile_list/",
                            "");

            String[] split = newTarget.split("/");
            targetMap = new HashMap<String, String>();
            for (int i = 0; i < split.length; i++) {
                String[] splitWord = split[i].split(",");
                if (splitWord.length < 2) {
                    continue;
                }
                // A later segment with the same key overwrites an earlier one, and any text after
                // a second comma in a segment is dropped.
                targetMap.put(splitWord[0], splitWord[1]);
                Log.d("jdoe", "key:" + splitWord[0] + " value:"
                        + splitWord[1]);
            }
        }
        return targetMap;
    }

    /**
     * The popup is anchored on the fragment's root view, and its item clicks come back to
     * onItemClick here.
     */
    private void setupController(View view) {
        controller = new ChannelTopPopup(getActivity(), view, title);
        controller.setOnItemClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tab_channel_new, container, false);
        // The status-bar background is applied only when hosted by MainActivity.
        if (getActivity() instanceof MainActivity) {
            view.setBackgroundResource(R.color.status_bar_color);
        }
        initViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
        // The popup is posted through the handler so that onDestroy's removeCallbacksAndMessages
        // also cancels it if the fragment goes first.
        if (openFilter) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    showFilter();
                }
            }, 100);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the delayed filter opener and any queued messages so none of them runs after the
        // fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void initViews(View container) {
        tabScroller = (HorizontalScrollView) container.findViewById(R.id.channel_tab_hsv);
        radioGroup = (LinearLayout) container.findViewById(R.id.channel_tab_raddio_group);
        // The tab strip stays hidden until setupTabs has values to show; the add_custom channel
        // never shows it.
        tabScroller.setVisibility(View.GONE);
        radioGroup.setVisibility(View.GONE);
        emptyView = (CommonEmptyView) container.findViewById(R.id.empty_view);

        viewPager = (ViewPager) container.findViewById(R.id.channel_view_pager);

        // The adapter's constructor reads getActivity, so it must be built while the fragment is
        // attached, as it is during onCreateView.
        pagerAdapter = new ChannelPagerAdapter();

        // The refresh button shown on failure retries the whole load.
        emptyView.setRefreshBtnOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });

        screenWidth = DisplayUtils.getScreenWidth();
        setupController(container);
    }

    /**
     * Rebuilds every tab and page from scratch, so it can run again after a retry. add_custom gets
     * one fixed-width tab showing listUrl with the strip hidden. vip gets a home tab at index 0
     * and then one tab per selected value, shifted by one. Any other channel gets one tab per
     * selected value. When getSelectedValues returns null for vip or another channel, no tabs are
     * added and the pager ends up empty.
     */
    protected void setupTabs() {
        // 清空所有tabs，避免重复添加
        this.radioGroup.removeAllViews();
        fragments = new ArrayList<>();
        radioButtons = new ArrayList<>();

        if (channelType.equals("add_custom")) {
            tabScroller.setVisibility(View.GONE);
            //创建tab
            View view = View.inflate(getActivity(), R.layout.fragment_tab_hot_radiobutton, null);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.tab_hot_radio);
            int height = (int) getResources().getDimension(R.dimen.tab_radio_height);
            int width = (int) getResources().getDimension(R.dimen.tab_radio_width);
            LayoutParams layoutParams = new LayoutParams(width, height);
            view.setLayoutParams(layoutParams);
            // Id 0 lets selectTab and the tab click listener find this layout by its index.
            view.setId(0);
            radioGroup.addView(view);

            //创建fragment
            BaseChannelMovieInfoFragment fragment = new BaseChannelMovieInfoFragment();

            // This tab uses the list URL from the arguments and an empty Category, not the
            // manager's current category.
            fragment.setChannel(channelType, listUrl, new Category(), false);

            radioButtons.add(radioButton);
            fragments.add(fragment);
        } else if (channelType.equals("vip")) {
            NamedValue[] vipGenres = ChannelDataManager.getInstance().getSelectedValues();
            if (null != vipGenres) {
                tabScroller.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.VISIBLE);
                //首页
                addTab(0, "", "首页", vipGenres.length);

                for (int i = 0; i < vipGenres.length; i++) {
                    NamedValue namedValue = vipGenres[i];
                    // Genre tabs start at index 1 so the home tab keeps position 0; with three
                    // values, tabs 1 to 3 get vipGenres[0] to vipGenres[2].
                    addTab(i + 1, namedValue.value, namedValue.label, vipGenres.length + 1);
                }
            }
        } else {
            NamedValue[] genres = ChannelDataManager.getInstance().getSelectedValues();
            if (null != genres) {
                tabScroller.setVisibility(View.VISIBLE);
                radioGroup.setVisibility(View.VISIBLE);

                for (int i = 0; i < genres.length; i++) {
                    NamedValue namedValue = genres[i];

                    // If several values equal the genre, the last match wins; with no match
                    // defaultIndex keeps the value it had.
                    if (!TextUtils.isEmpty(genre) && namedValue.value.equals(genre)) {
                        defaultIndex = i;
                    }

                    addTab(i, namedValue.value, namedValue.label, genres.length);
                }

            }
        }
        // Binds after all tabs exist so every child layout gets the shared click listener.
        bindTabClicks();

        if (defaultIndex != 0) {
            selectedIndex = defaultIndex;
            final int tabWidth = (int) getResources().getDimension(R.dimen.tab_radio_width);
            // The scroll is posted so that it runs after layout; with a 200-pixel tab width and
            // defaultIndex 3, the strip scrolls to x = 600.
            tabScroller.post(new Runnable() {
                @Override
                public void run() {
                    tabScroller.scrollTo(tabWidth * defaultIndex, 0);
                }
            });
        } else {
            selectedIndex = 0;
        }

        // The adapter receives the new list before it is attached, so getCount never reads a stale
        // or null list.
        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());

        pagerAdapter.notifyDataSetChanged();

        //一直保持两个fragment
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(selectedIndex);

        // Checks the start button and reports the index to ChannelDataManager as this channel's
        // selected filter.
        updateTabSelection(selectedIndex);
        // The first two pages are asked to load shortly after setup, whatever the start tab is.
        if (fragments.size() > 0) {
            preloadFragment(0);
        }
        if (fragments.size() > 1) {
            preloadFragment(1);
        }

    }

    /**
     * Adds one tab button whose container id is index and creates the page fragment for it. For
     * vip, index 0 is the CinemaHomeFragment and other tabs append "&category=" plus the value to
     * the channel list URL. Other channels append "genre,<value>/", and the 1080 channel also
     * appends "content,<value>/"; the value action gives <channelUrl>genre,action/.
     */
    private void addTab(int index, String tab, String tabName, int length) {
        View view = View.inflate(getActivity(), R.layout.fragment_tab_hot_radiobutton, null);
        RadioButton radioButton = (RadioButton) view.findViewById(R.id.tab_hot_radio);
        int height = (int) getResources().getDimension(R.dimen.tab_radio_height);
        LayoutParams layoutParams = new LayoutParams(-2, height);
        view.setLayoutParams(layoutParams);
        // The id equals the tab index, which selectTab and the click listener both use to locate
        // the tab.
        view.setId(index);

        radioGroup.addView(view);

        int width = screenWidth / 4;
        width = (int) getResources().getDimension(R.dimen.tab_radio_width);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        radioButton.setLayoutParams(lp);

        Fragment tabFragment = null;
        if (channelType.equals("vip")) {
            if (index == 0) {
                tabFragment = new CinemaHomeFragment();
            } else {
                String channelUrl = DataProxy.getCategoryMovieListUrl(channelType);
                tabFragment = new BaseChannelMovieInfoFragment();
                String vipListUrl = channelUrl + "&category=" + tab;
                ((BaseChannelMovieInfoFragment) tabFragment).setChannel(channelType, vipListUrl, ChannelDataManager
                        .getInstance().getCurrentCategory(), false);
            }
        } else {
            String channelUrl = DataProxy.getCategoryMovieListUrl(channelType);
            tabFragment = new BaseChannelMovieInfoFragment();
            String vipListUrl = channelUrl + "genre," + tab + "/";
            if (channelType.equals("1080")) {
                vipListUrl += "content," + tab + "/";
            }
            ((BaseChannelMovieInfoFragment) tabFragment).setChannel(channelType, vipListUrl, ChannelDataManager.getInstance().getCurrentCategory(), false);
        }
        radioButtons.add((RadioButton) view.findViewById(R.id.tab_hot_radio));
        // get(index) finds the button just added only because tabs are added in index order
        // starting at 0.
        RadioButton checkedRadioButton = radioButtons.get(index);
        checkedRadioButton.setText(tabName);
        fragments.add(tabFragment);
    }

    /**
     * Asks the page at position to load after 100 ms on the pager's message queue, and returns
     * early if the fragment list is null. Pages that are not BaseChannelMovieInfoFragment, such as
     * the vip home page, are skipped.
     */
    private void preloadFragment(final int position) {
        viewPager.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (fragments == null) {
                    return;
                }
                if (fragments.get(position) instanceof BaseChannelMovieInfoFragment) {
                    ((BaseChannelMovieInfoFragment) fragments.get(position)).loadIfNeeded();
                }
            }
        }, 100);
    }

    private void bindTabClicks() {
        // The tag holds the child index, while the click listener reads the view id, which addTab
        // set to the same index.
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RelativeLayout childAt = (RelativeLayout) radioGroup.getChildAt(i);
            childAt.setTag(i);
            childAt.setOnClickListener(tabClickListener);
        }
    }

    /**
     * A tab click selects the tab and moves the pager; the resulting page change runs
     * onPageSelected, which checks the button and loads the page.
     */
    private OnClickListener tabClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            selectTab(v.getId(), true);
            viewPager.setCurrentItem(selectedIndex);
        }
    };

    /**
     * Checks only the button at index and unchecks the rest, because each button sits in its own
     * layout and no RadioGroup keeps them exclusive.
     */
    private void updateTabSelection(int index) {
        for (int i = 0; i < radioButtons.size(); i++) {
            if (i == index) {
                radioButtons.get(i).setChecked(true);
            } else {
                radioButtons.get(i).setChecked(false);
            }
        }

        ChannelDataManager.getInstance().selectFilter(channelType, index);
    }

    /**
     * Keeps the tabs in step with swipes: the new page's button is checked, the strip scrolls, the
     * page loads if needed and the next page is preloaded.
     */
    private class PageChangeListener implements OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // contentClicked is false because the pager has already moved, so selectTab only
            // checks the button and scrolls the strip.
            selectTab(arg0, false);
            updateTabSelection(selectedIndex);
            if (fragments.get(arg0) instanceof BaseChannelMovieInfoFragment) {
                ((BaseChannelMovieInfoFragment) fragments.get(arg0)).loadIfNeeded();
            }
            // Only the following page is preloaded; the last page preloads nothing.
            if (arg0 + 1 < fragments.size()) {
                preloadFragment(arg0 + 1);
            }
        }

    }

    /**
     * Within this class the handler is only used to post the delayed filter opener; messages 0, 1
     * and 2 map to loading, success with tab setup, and failure.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showStatus(EmptyStatus.LOADING);
                    break;
                case 1:
                    showStatus(EmptyStatus.LOAD_SUCCESS);
                    setupTabs();
                    break;
                case 2:
                    showStatus(EmptyStatus.LOAD_FAILED);
                    break;
            }
        }
    };

    /**
     * add_custom needs no server data, so it builds its single tab at once. Other channels ask
     * ChannelDataManager for filter info; a null category or a detached fragment ends in the
     * failure view, whose refresh button calls loadData again.
     */
    private void loadData() {
        if (channelType.equals("add_custom")) {
            showStatus(EmptyStatus.LOAD_SUCCESS);
            setupTabs();
        } else {
            ChannelDataManager dataManager = ChannelDataManager.getInstance();
            dataManager.loadFilterInfo(channelType, new ChannelDataManager.ChannelDataListener() {
                @Override
                public void onLoadStart() {
                    showStatus(EmptyStatus.LOADING);
                }

                @Override
                public void onLoadFinished(Category category) {
                    // The attachment check matters because setupTabs inflates views and reads
                    // resources through the activity.
                    if (category == null ||
                            !ChannelTabFragment.this.isAdded() ||
                            getActivity() == null) {
                        showStatus(EmptyStatus.LOAD_FAILED);
                    } else {
                        showStatus(EmptyStatus.LOAD_SUCCESS);
                        setupTabs();
                    }
                }
            });
        }
    }

    /**
     * Does nothing when index is already selected. Otherwise it stores the index, then either
     * moves the pager (tab click) or checks the button (swipe). Finally it scrolls the strip so
     * the tab's left edge sits one tab width from the visible left: with left 800, scrollX 300 and
     * a tab width of 200, the visible left is 500, the scroll is 300 and the tab ends at 200.
     */
    private void selectTab(int index, boolean contentClicked) {

        if (selectedIndex != index) {
            selectedIndex = index;
            // Found by id, which addTab set to the tab index.
            RelativeLayout selectedlayout = (RelativeLayout) radioGroup.findViewById(selectedIndex);

            if (contentClicked) {
                viewPager.setCurrentItem(selectedIndex);
            } else {
                RadioButton radioButton = (RadioButton) selectedlayout.findViewById(R.id.tab_hot_radio);
                radioButton.setChecked(true);
            }

            int scrollX = tabScroller.getScrollX();
            int tLeftReal = selectedlayout.getLeft();
            tLeftReal = tLeftReal - scrollX;
            int tLeftWidth = (int) getResources().getDimension(R.dimen.tab_radio_width);
            System.out.println("scrollX----->" + scrollX + ", left: " + selectedlayout.getLeft() + ", tLeftReal: " +
                    tLeftReal);
            tabScroller.smoothScrollBy(tLeftReal - tLeftWidth, 0);
        }
    }

    /**
     * Every state except success resets the empty view before configuring it; success only hides
     * the loading indicator and the view.
     */
    private void showStatus(EmptyStatus state) {
        switch (state) {
            case LOADING:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showLoadingPage();
                break;
            case LOAD_SUCCESS:
                emptyView.hideLoadingIndicator();
                emptyView.setVisibility(View.GONE);
                break;
            case LOAD_FAILED:
            // UNKNOWN_STATE shares the failure layout, including the refresh button that reloads.
            case UNKNOWN_STATE: {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
            }
            break;
            // No refresh button is shown here, and the bottom text is cleared.
            case NOT_FOUND_MOVIE: {
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.setTopText(R.string.channel_filter_top_empty_notice);
                emptyView.setBottomText(null);
            }
            break;
        }
    }

    /**
     * A filter item is added for every channel except add_custom, and also when there are no
     * arguments; the type is read from the arguments, not from the field.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (getArguments() == null) {
            addFilterMenuItem(menu);
            return;
        }

        String channelType = getArguments().getString("channel_tab_info");

        if (!channelType.equals("add_custom")) {
            addFilterMenuItem(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // 105 is the id that addFilterMenuItem gives the filter item.
        if (id == 105) {
            return showFilter();
        }
        return super.onOptionsItemSelected(item);
    }

    private void addFilterMenuItem(Menu menu) {
        // Order 1; the item appears in the action bar when there is room.
        MenuItem filterItem = menu.add(Menu.NONE, 105, 1, "筛选");
        filterItem.setIcon(R.drawable.action_bar_filter).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    /**
     * Always reports the menu item as handled.
     */
    private boolean showFilter() {
        ChannelFilterPopup filterPopup = createFilterPopup();
        if (filterPopup != null) {
            filterPopup.show(getView());
        }
        return true;
    }

    /**
     * The popup is built on the application context and preset with the channel's current category
     * from ChannelDataManager. On confirm it opens the filter result screen with the selected
     * page's filter key when that page is a BaseChannelMovieInfoFragment, and otherwise, as on the
     * vip home page, with the channel's base list URL.
     */
    private ChannelFilterPopup createFilterPopup() {
        final ChannelFilterPopup filterPopup = new ChannelFilterPopup(getActivity()
                .getApplicationContext());
        filterPopup.setOnConfirmListener(new ChannelFilterPopup.OnConfirmListener() {
            @Override
            public void onConfirm(ChannelFilterPopup popup, Category category) {
                filterPopup.dismiss();
                // The bounds and type checks cover an empty list and pages that have no filter
                // key.
                if (fragments != null && selectedIndex < fragments.size() && fragments.get(selectedIndex) != null &&
                        fragments.get(selectedIndex) instanceof BaseChannelMovieInfoFragment) {
                    BaseChannelMovieInfoFragment fragment = (BaseChannelMovieInfoFragment) fragments.get(selectedIndex);
                    String filterKey = fragment.getFilterKey();
                    ChannelFilterResultFragment.startFilterResult(getActivity(), channelType, filterKey, category);
                } else {
                    String mListUrl = DataProxy.getCategoryMovieListUrl(channelType);
                    ChannelFilterResultFragment.startFilterResult(getActivity(), channelType, mListUrl, category);
                }

            }
        });
        filterPopup.setCategory(channelType, ChannelDataManager.getInstance().getCurrentCategory());
        return filterPopup;
    }

    /**
     * Pages the tab fragments by their root views. Each fragment is added to the activity's
     * fragment manager the first time it is shown; after that only its view is attached and
     * detached.
     */
    private class ChannelPagerAdapter extends PagerAdapter {

        /**
         * Must be set through setFragments before the adapter is attached, because getCount reads
         * it directly.
         */
        private List<Fragment> fragments;

        FragmentManager fragmentManager;

        public ChannelPagerAdapter() {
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
            // instantiateItem returns the fragment's view, so each page's key object is the view
            // itself.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing a page calls onPause directly and detaches the view, but keeps the fragment
            // in the manager so instantiateItem can reuse it.
            fragments.get(position).onPause();
            container.removeView(fragments.get(position).getView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = fragments.get(position);
            if (!fragment.isAdded()) {
                // Added without a container and executed at once, so that the fragment's view
                // exists when it is used below; state loss is allowed so the add still runs after
                // state is saved.
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(fragment, fragment.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
                fragmentManager.executePendingTransactions();
            } else {
                // A reused fragment gets onResume called directly, pairing with the onPause in
                // destroyItem.
                fragment.onResume();
            }

            // The view is attached only when it has no parent, so a page that is still attached is
            // not added twice.
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView());
            }

            return fragment.getView();
        }
    }

    /**
     * Leaves this screen for the chosen item: it dismisses the popup, starts FragmentActivity and
     * finishes the current activity. Types 0 and 1 pass the item's arguments, and a vip item also
     * sets the vip mark in AppPrefs. Type 2 opens RankingRecommendFragment, and any other type
     * starts FragmentActivity with no extras.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int postion,
                            long id) {
        controller.dismiss();
        ChannelItem channelItem = (ChannelItem) adapterView.getItemAtPosition(postion);

        Bundle bundle = channelItem.getArguments();
        Intent intent = new Intent(getActivity(), FragmentActivity.class);
        switch (channelItem.type) {
            case 0:
            case 1:
                if (channelItem.channelType != null && channelItem.channelType.equals("vip")) {
                    AppPrefs.getInstance().setMarkChannelVip(true);
                }
                intent.putExtras(bundle);
                break;
            case 2:
                intent.putExtra("intent_fragment_name", RankingRecommendFragment.class.getName());
                break;
        }
        getActivity().startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The filter popup is shown only when both the request code and the result code are 10001.
        if (requestCode == 10001 && resultCode == 10001) {
            showFilter();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
