/*
 * Shows search results for one search key as a strip of tabs over a ViewPager, one tab and one
 * BaseSearchShortInfoFragment per filter value. onCreate reads the key, onCreateView builds the
 * views and the adapter, and onActivityCreated starts loadFilterData. A successful load triggers
 * initTabFragments, which builds the tabs and pages from SearchShortDataManager. The page URL is
 * the search URL plus "&t=" and the filter value. Tab clicks and page swipes both go through
 * switchView and setChannelTabChecked, so mCurrentPageIndex, the checked button and the strip's
 * scroll position stay in step. The filter menu item opens a popup whose OK button opens a result
 * screen for the current tab's URL and the chosen category.
 */
package com.alnolia.phone.search.filter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.settings.DisplayUtils;
import com.alnolia.phone.search.filter.data.SearchShortCategory;
import com.alnolia.phone.search.filter.data.SearchShortFilter;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class SearchShortFilterTabFragment extends CustomActionBarFragment {

    /**
     * Argument key for the search text; onCreate calls getString on getArguments() directly, so
     * the fragment must be created with an arguments bundle.
     */
    public static String SEARCH_KEY = "SEARCH_KEY";
    /**
     * Used as both request code and result code in onActivityResult.
     */
    public static final int RESULT_CODE = 10001;

    // 头部Tab View
    private HorizontalScrollView mHSView;
    /**
     * Holds one inflated tab layout per filter value; each layout's view id equals its tab index,
     * which is how switchView and the click listener find a tab.
     */
    private LinearLayout mTabRadioGroup;

    // 分页内容
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPageAdapter;
    /**
     * Index-aligned with tabRadioButtons and the children of mTabRadioGroup; replaced on every
     * successful load and null until the first one.
     */
    private List<Fragment> tabFragments;

    private List<RadioButton> tabRadioButtons;
    /**
     * Shared by tab clicks, page changes and the filter popup, which reads it to pick the current
     * page's fragment.
     */
    private int mCurrentPageIndex;
    private int mScreenWidth;
    private String mSearchKey;
    // 状态页面
    private CommonEmptyView mEmptyView;

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        Bundle bundle = getArguments();
        mSearchKey = bundle.getString(SEARCH_KEY);
        setTitle(true, mSearchKey, null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tab_channel_new, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The load starts only once the activity exists; the tabs are built later, inside the load
        // callback.
        loadFilterData();
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            // The page fragments were added to the activity's fragment manager by
            // ViewPagerAdapter, not to this fragment, so they are handed to removePageFragments
            // before this view goes away.
            removePageFragments(tabFragments);
        }
        super.onDestroyView();
    }

    private void initViews(View view) {
        mHSView = (HorizontalScrollView)view.findViewById(R.id.channel_tab_hsv);
        mTabRadioGroup = (LinearLayout)view.findViewById(R.id.channel_tab_raddio_group);
        // The tab strip stays hidden until initTabFragments finds filter values.
        mHSView.setVisibility(View.GONE);
        mTabRadioGroup.setVisibility(View.GONE);

        mEmptyView = (CommonEmptyView)view.findViewById(R.id.empty_view);

        mViewPager = (ViewPager)view.findViewById(R.id.channel_view_pager);
        mViewPageAdapter = new ViewPagerAdapter();

        mEmptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry reruns the whole filter load, and on success that rebuilds every tab and
                // page.
                loadFilterData();
            }
        });
        mScreenWidth = DisplayUtils.getScreenWidth();
    }

    protected void initTabFragments() {
        // Old tabs are cleared because this runs again after each successful load, including
        // retries from the refresh button.
        mTabRadioGroup.removeAllViews();
        tabFragments = new ArrayList<Fragment>();
        tabRadioButtons = new ArrayList<RadioButton>();
        SearchShortFilter.NamedValue[] filterValues = SearchShortDataManager.getInstance().getFilterValues();
        // A null result leaves both lists empty, so the pager gets zero pages, the strip stays
        // hidden and no child load is posted.
        if (filterValues != null) {
            mHSView.setVisibility(View.VISIBLE);
            mTabRadioGroup.setVisibility(View.VISIBLE);
            for (int i = 0; i < filterValues.length; i++) {
                SearchShortFilter.NamedValue value = filterValues[i];
                // Index i becomes both the tab's view id and its position in the two lists.
                addRadioButon(i, value.value, value.label, filterValues.length);
            }
        }

        setTabOnClick();

        mCurrentPageIndex = 0;
        mViewPageAdapter.setFragments(tabFragments);
        mViewPager.setAdapter(mViewPageAdapter);
        mViewPager.setOnPageChangeListener(new PagerChangeListener());
        mViewPageAdapter.notifyDataSetChanged();
        // Up to two pages on each side of the current one stay attached.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setCurrentItem(mCurrentPageIndex);
        setChannelTabChecked(mCurrentPageIndex);

        // Only the first two pages start loading here; each later page is preloaded by
        // onPageSelected when the page before it is selected.
        if (tabFragments.size() > 0) {
            loadChildFragment(0);
        }
        if (tabFragments.size() > 1) {
            loadChildFragment(1);
        }
    }

    /**
     * Inflates one tab, gives it view id equal to its index and appends it, then creates its page
     * fragment. For example, filter "a" yields the search URL followed by "&t=a"; a null or empty
     * filter leaves the URL unfiltered.
     */
    private void addRadioButon(int id, String filter, String label, int size) {

        View convertView = (ViewGroup)View.inflate(getActivity(), R.layout.fragment_tab_hot_radiobutton, null);
        RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.tab_hot_radio);

        int tab_radio_height = (int)getResources().getDimension(R.dimen.tab_radio_height);
        convertView.setLayoutParams(new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, tab_radio_height));
        convertView.setId(id);
        mTabRadioGroup.addView(convertView);

        int width = mScreenWidth / 4;
        int tab_radio_width = (int)getResources().getDimension(R.dimen.tab_radio_width);
        radioButton.setLayoutParams(new RelativeLayout.LayoutParams(tab_radio_width, ViewGroup.LayoutParams.MATCH_PARENT));
        BaseSearchShortInfoFragment fragment = new BaseSearchShortInfoFragment();

        // Uri.encode escapes the key so spaces and non-ASCII characters survive inside the URL.
        String searchURL = DataProxy.getInstance().getSearchURL(Uri.encode(mSearchKey));
        if (!TextUtils.isEmpty(filter)) {
            searchURL += "&t=" + filter;
        }
        fragment.setArguments(searchURL, SearchShortDataManager.getInstance().getCategory(),false);
        tabRadioButtons.add(radioButton);
        // get(id) is the button just added only because initTabFragments passes ids 0, 1, 2… in
        // order into a freshly created list.
        tabRadioButtons.get(id).setText(label);
        tabFragments.add(fragment);
    }

    private void loadChildFragment(final int position) {
        // The load runs 100 ms later on the pager's message queue and reads tabFragments at that
        // moment, so a list rebuilt in between is the one indexed.
        mViewPager.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (tabFragments != null) {
                    if (tabFragments.get(position) instanceof BaseSearchShortInfoFragment) {
                        ((BaseSearchShortInfoFragment)tabFragments.get(position)).startLoadingContent();
                    }
                }
            }
        },100);
    }

    private void setTabOnClick() {
        for (int i = 0; i < mTabRadioGroup.getChildCount(); i++) {
            // The cast assumes each inflated tab root is a RelativeLayout. The click handler reads
            // the view id, not this tag, but both hold the same index.
            RelativeLayout rl = (RelativeLayout)mTabRadioGroup.getChildAt(i);
            rl.setTag(i);
            rl.setOnClickListener(tabClickListener);
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            // switchView updates mCurrentPageIndex before calling setCurrentItem. The
            // onPageSelected that follows then calls switchView with the same index, which does
            // nothing, and only checks the button and loads the page.
            switchView(v.getId(), true);
            mViewPager.setCurrentItem(mCurrentPageIndex);
        }
    };

    private void setChannelTabChecked(int position) {
        // The buttons sit in separate layouts rather than one RadioGroup, so Android does not
        // uncheck the others; each one is set explicitly.
        for (int index = 0; index < tabRadioButtons.size(); index++) {
            if (index == position) {
                tabRadioButtons.get(index).setChecked(true);
            } else {
                tabRadioButtons.get(index).setChecked(false);
            }
        }

        // The selection is also recorded in the shared data manager.
        SearchShortDataManager.getInstance().setCurrentFilterValueSelect(position);
    }

    private void loadFilterData() {
        SearchShortDataManager.getInstance().loadFilterInfo(mSearchKey,new SearchShortDataManager.LoadCallBack() {

            @Override
            public void onStartLoad() {
                showEmptyView(EmptyStatus.LOADING);
            }

            @Override
            public void onLoadCompleted(SearchShortCategory category) {
                if (category == null) {
                    showEmptyView(EmptyStatus.LOAD_FAILED);
                } else {
                    // The callback can arrive after this fragment is detached; initTabFragments
                    // needs getActivity and getResources, so a detached fragment shows the failed
                    // state instead.
                    if (isAdded() && getActivity()!=null) {
                        showEmptyView(EmptyStatus.LOAD_SUCCESS);
                        initTabFragments();
                    } else {
                        showEmptyView(EmptyStatus.LOAD_FAILED);
                    }
                }

            }
        });
    }

    /**
     * Does nothing when position is already current. Otherwise it scrolls the strip so that the
     * tab's left edge sits one tab width from the visible left edge. For example, scrollX 300, tab
     * left 700 and tab width 120 give tLeftReal 400 and a scroll of 280.
     */
    private void switchView(int position, boolean userTabClick) {
        if (mCurrentPageIndex != position) {

            mCurrentPageIndex = position;
            // Finds the tab by view id, which addRadioButon set to the tab index.
            RelativeLayout l = (RelativeLayout)mTabRadioGroup.findViewById(mCurrentPageIndex);

            if (userTabClick) {
                mViewPager.setCurrentItem(mCurrentPageIndex);
            } else {
                // On a swipe the button is checked here, and the caller's setChannelTabChecked
                // then unchecks the rest.
                RadioButton rb = (RadioButton)l.findViewById(R.id.tab_hot_radio);
                rb.setChecked(true);
            }

            int scrollX = mHSView.getScrollX();
            int left = l.getLeft();
            int tLeftReal = left - scrollX;

            int tab_radio_width = (int)getResources().getDimension(R.dimen.tab_radio_width);
            System.out.println("scrollX----->" + scrollX + ", left: " + left + ", tLeftReal: " + tLeftReal);
            mHSView.smoothScrollBy(tLeftReal - tab_radio_width, 0);
        }
    }

    private void showEmptyView(EmptyStatus status) {
        // LOAD_FAILED and UNKNOWN_STATE render the same notice with a refresh button.
        // NOT_FOUND_MOVIE shows its own text with no refresh button and no bottom text.
        // LOAD_SUCCESS hides the view.
        switch (status) {
        case LOADING:
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.resetViews();
            mEmptyView.showLoadingPage();
            break;
        case LOAD_FAILED:
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.resetViews();
            mEmptyView.showEmptyNotice();
            mEmptyView.showRefreshButton();
            mEmptyView.setTopText(R.string.common_top_empty_notice);
            mEmptyView.setBottomText(R.string.common_bottom_empty_notice);
            break;
        case LOAD_SUCCESS:
            mEmptyView.hideLoadingIndicator();
            mEmptyView.setVisibility(View.GONE);
            break;
        case NOT_FOUND_MOVIE:
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.resetViews();
            mEmptyView.showEmptyNotice();
            mEmptyView.setTopText(R.string.channel_filter_top_empty_notice);
            mEmptyView.setBottomText(null);
            break;
        case UNKNOWN_STATE:
            mEmptyView.setVisibility(View.VISIBLE);
            mEmptyView.resetViews();
            mEmptyView.showEmptyNotice();
            mEmptyView.showRefreshButton();
            mEmptyView.setTopText(R.string.common_top_empty_notice);
            mEmptyView.setBottomText(R.string.common_bottom_empty_notice);
            break;
        }
    }

    public enum EmptyStatus {
        UNKNOWN_STATE, LOADING, LOAD_FAILED, LOAD_SUCCESS, NOT_FOUND_MOVIE
    }

    /**
     * Each page is the root view of a fragment held by the activity's support fragment manager.
     * instantiateItem returns that view as the page key, so isViewFromObject compares by identity.
     */
    private class ViewPagerAdapter extends PagerAdapter {

        private List<Fragment> fragments;
        private FragmentManager fragmentManager;

        public ViewPagerAdapter() {

            // Built from initViews during onCreateView, when getActivity() is already attached.
            fragmentManager = SearchShortFilterTabFragment.this.getActivity().getSupportFragmentManager();
        }

        public List<Fragment> getFragments() {
            return fragments;
        }

        public void setFragments(List<Fragment> fragments) {
            this.fragments = fragments;
        }

        public int getCount() {
            // The pager queries this only after setAdapter, and initTabFragments calls
            // setFragments before that, so the list is set by then.
            return fragments.size();
        }

        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The fragment stays added; only its view is detached. The else branch of
            // instantiateItem later resumes it and reattaches the view.
            fragments.get(position).onPause();
            container.removeView(fragments.get(position).getView());
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = fragments.get(position);
            if (!fragment.isAdded()) { // 如果fragment还没有added
                 FragmentTransaction ft = fragmentManager.beginTransaction();
                // Added without a container, using the class's simple name as tag, so every page
                // carries the same tag.
                ft.add(fragment, fragment.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
                /**
                 * 在用FragmentTransaction.commit()方法提交FragmentTransaction对象后
                 * 会在进程的主线程中，用异步的方式来执行。
                 * 如果想要立即执行这个等待中的操作，就要调用这个方法（只能在主线程中调用）。
                 * 要注意的是，所有的回调和相关的行为都会在这个调用中被执行完成，因此要仔细确认这个方法的调用位置。
                 */
                fragmentManager.executePendingTransactions();
            } else {
                fragment.onResume();
            }
            // A view that already has a parent cannot be added again, so it is only added when
            // detached.
            if (fragment.getView().getParent() == null) {
                container.addView(fragment.getView()); // 为viewpager增加布局
            }
            return fragment.getView();
        }
    }

    private class PagerChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int arg0) {

        }

        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        public void onPageSelected(int position) {
            // Swipe path: the tab is synced, the selected page starts loading, and the next page
            // is preloaded after the delay; the last page has no next.
            switchView(position, false);
            setChannelTabChecked(mCurrentPageIndex);
            if (tabFragments.get(position) instanceof BaseSearchShortInfoFragment) {
                ((BaseSearchShortInfoFragment)tabFragments.get(position)).startLoadingContent();
            }

            if (position+1 < tabFragments.size() ) {
                loadChildFragment(position+1);
            }
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addSearchMenu(menu);
        addFilterMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        switch (id) {
        // 105 is the id addFilterMenu gives the filter item.
        case 105:
            return onFilterMenuClick();
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean onFilterMenuClick() {
        SearchShortFilterPopupWindow window = createPopupWindow();
        if (window != null) {
            window.show(getView());
        }
        // The menu event counts as handled whether or not the popup was created.
        return true;
    }

    private SearchShortFilterPopupWindow createPopupWindow() {
        final SearchShortFilterPopupWindow mPopupWindow = new SearchShortFilterPopupWindow(getActivity().getApplicationContext());
        mPopupWindow.setOnOkClickListener(new SearchShortFilterPopupWindow.OnOkClickListener() {
            @Override
            public void onClick(SearchShortFilterPopupWindow w, SearchShortCategory category) {
                mPopupWindow.dismiss();
                // These checks guard against tabs that were never built and against a stale index
                // before the current page's URL is read.
                if(tabFragments != null && mCurrentPageIndex < tabFragments.size()
                        && tabFragments.get(mCurrentPageIndex) instanceof BaseSearchShortInfoFragment) {
                    BaseSearchShortInfoFragment fragment = (BaseSearchShortInfoFragment)tabFragments.get(mCurrentPageIndex);
                    SearchShortFilterResultFragment.openChannelFilterResultFragment(getActivity(),fragment.getCategoryUrl(),category);
                }
            }
        });
        mPopupWindow.setCategory(SearchShortDataManager.getInstance().getCategory());
        return mPopupWindow;
    }

    private void addFilterMenu(Menu menu) {
        MenuItem item = menu.add(Menu.NONE, 105, 1, "筛选");
        item.setIcon(R.drawable.action_bar_filter).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result whose request and result codes both equal RESULT_CODE reopens the filter popup.
        if (requestCode == RESULT_CODE && resultCode == RESULT_CODE) {
            onFilterMenuClick();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
