/*
 * Shows an episode list as pages of numbered buttons, with at most 30 per page in a five-column
 * grid, under a scrollable row of range tabs above a ViewPager. The EpisodeList comes from the
 * fragment arguments or, failing that, from ObjectSpUtil, and setupPages builds every tab and grid
 * up front when the view is created. Tab clicks and pager swipes both go through selectPage, which
 * tracks currentPage, keeps the radio buttons in step and scrolls the tab strip. Tapping a number
 * puts the chosen Episode and its zero-based index in the activity result and finishes the
 * activity.
 */
package com.alnolia.phone.tab.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.settings.ObjectSpUtil;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.List;

public class EpisodeGridFragment extends CustomActionBarFragment {

    /**
     * Episodes per page, and also the size of each tab's range, such as 1-30 and 31-60.
     */
    private static final int EPISODE_MAX = 30;
    private static final int NUM_COLUMNS = 5;

    private HorizontalScrollView tabScrollView;
    private LinearLayout tabRadioGroup;
    private ViewPager viewPager;

    private List<List<Episode>> episodeGroups;
    private List<GridView> gridViews;

    private EpisodeList episodeList;

    private List<RadioButton> radioButtons;
    /**
     * Index of the page shown. It starts at 0 and changes only in selectPage, which also uses it
     * to find the tab view by id.
     */
    private int currentPage;
    private GridPagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The arguments are checked first, and the stored copy below is used only when they
            // are absent or hold no EpisodeList.
            episodeList = (EpisodeList) args.getSerializable("episode_detail");
        }
        if (episodeList == null) {
            episodeList = (EpisodeList) ObjectSpUtil.loadObject("EpisodeList");
        }
        Log.d("EpisodeGridFragment", "arguments != null : " + (args != null));
        Log.d("EpisodeGridFragment", "mEpisodeList != null : " + (episodeList != null));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is set on every resume, and is skipped when no EpisodeList could be loaded.
        if (episodeList != null) {
            setTitle(true, episodeList.title, null, null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_episode_grid, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void bindViews(View rootView) {
        tabScrollView = (HorizontalScrollView) rootView.findViewById(R.id.episode_tab_hsv);
        tabRadioGroup = (LinearLayout) rootView.findViewById(R.id.episode_tab_raddio_group);
        viewPager = (ViewPager) rootView.findViewById(R.id.episode_view_pager);
        // Pages are built as soon as the views are found, so episodeList must be non-null by now,
        // and the pager and tab row are filled before onCreateView returns.
        setupPages();
    }

    private void setupPages() {
        int totalCount = episodeList.episodes.length;

        episodeGroups = new ArrayList<List<Episode>>();
        radioButtons = new ArrayList<RadioButton>();
        gridViews = new ArrayList<GridView>();

        // 先以EPISODE_MAX个剧集做单位，生成N组episodes
        int numGroups = totalCount / EPISODE_MAX;
        List<Episode> list = new ArrayList<Episode>();
        // Each full group i covers episodes i*30 to i*30+29 and gets a tab labelled with one-based
        // numbers, so group 1 shows 31-60.
        for (int i=0; i<numGroups; i++) {
            list.clear();
            for (int j=0; j<EPISODE_MAX; j++) {
                list.add(episodeList.episodes[i*EPISODE_MAX+j]);
            }
            episodeGroups.add(list);

            // 添加分页的TAB
            addTab(i, (i*EPISODE_MAX+1) + "-" + (i*EPISODE_MAX+EPISODE_MAX));

            // The grid gets the group's first index as its offset, so its buttons can map their
            // positions back to the whole episodes array.
            GridView gridView = createGridView(EPISODE_MAX, i*EPISODE_MAX);
            gridViews.add(gridView);
        }

        // 剩余的零散剧集再做一组
        if (totalCount % EPISODE_MAX > 0) {
            // Worked example: 65 episodes give numGroups 2 (tabs 1-30 and 31-60) and remain 5, so
            // the last grid has five buttons and its tab reads 61-65.
            int remain = totalCount % EPISODE_MAX;
            list.clear();
            for (int i=0; i<remain; i++) {
                list.add(episodeList.episodes[numGroups*EPISODE_MAX+i]);
            }
            episodeGroups.add(list);
            // When only one episode is left over the tab shows a single number: with 61 episodes,
            // 2*30+1 equals 61 and the tab reads just 61.
            if (numGroups*EPISODE_MAX+1 == totalCount) {
                addTab(numGroups, totalCount + "");
            } else {
                addTab(numGroups, (numGroups*EPISODE_MAX+1) + "-" + totalCount);
            }

            GridView gridView = createGridView(remain, numGroups*EPISODE_MAX);
            gridViews.add(gridView);
        }

        // Click listeners are attached only after all tabs exist, because bindTabClicks walks the
        // children of the tab row.
        bindTabClicks();

        pagerAdapter = new GridPagerAdapter(gridViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new PageChangeListener());
        pagerAdapter.notifyDataSetChanged();
        // Keeps up to two pages on each side of the current one attached, so nearby grids are not
        // detached and re-added while swiping.
        viewPager.setOffscreenPageLimit(2);
        // currentPage is still 0 here, so the first tab is checked and the pager ends on the first
        // page.
        viewPager.setCurrentItem(currentPage);
        checkTab(currentPage);
        viewPager.setCurrentItem(0);
    }

    /**
     * Builds one page: a five-column grid whose adapter shows count buttons for episodes offset to
     * offset+count-1.
     */
    private GridView createGridView(int count, int offset) {
        GridView gridView = new GridView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        gridView.setLayoutParams(params);
        gridView.setNumColumns(NUM_COLUMNS);
        gridView.setVerticalScrollBarEnabled(false);
        gridView.setGravity(Gravity.CENTER);
        // A transparent selector means that tapping a cell shows no highlight. The spacing values
        // are in pixels.
        gridView.setSelector(new ColorDrawable(0));
        gridView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        gridView.setHorizontalSpacing(20);
        gridView.setVerticalSpacing(30);
        // This later call replaces the CENTER gravity set above.
        gridView.setGravity(Gravity.CENTER_HORIZONTAL);
        gridView.setAdapter(new EpisodeNumberAdapter(count, offset));
        return gridView;
    }

    /**
     * index is used both as the tab view's id, which selectPage later finds with findViewById, and
     * as its position in radioButtons. get(index) works only because tabs are added in order 0, 1,
     * 2 and so on.
     */
    private void addTab(int index, String title) {
        View tabView = View.inflate(getActivity(), R.layout.fragment_episode_grid_radiobutton, null);
        RadioButton radio = (RadioButton) tabView.findViewById(R.id.tab_hot_radio);
        int height = (int) getResources().getDimension(R.dimen.tab_radio_height);
        tabView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, height));
        tabView.setId(index);
        tabRadioGroup.addView(tabView);

        radioButtons.add(radio);
        radioButtons.get(index).setText(title);
    }

    private void bindTabClicks() {
        // The tag mirrors the index, while the click listener reads the view id set in addTab;
        // both equal the tab's position.
        for (int i=0; i<tabRadioGroup.getChildCount(); i++) {
            RelativeLayout tabView = (RelativeLayout) tabRadioGroup.getChildAt(i);
            tabView.setTag(i);
            tabView.setOnClickListener(tabClickListener);
        }
    }

    /**
     * Checks the radio at tab and unchecks the rest. A tab outside the list unchecks all of them.
     */
    private void checkTab(int tab) {
        for (int i=0; i<radioButtons.size(); i++) {
            if (i == tab) {
                radioButtons.get(i).setChecked(true);
            } else {
                radioButtons.get(i).setChecked(false);
            }
        }
    }

    /**
     * Does nothing when page is already current, so a second call for the same page does no extra
     * work. moveViewPager is true for tab clicks, which move the pager, and false for swipes,
     * where the pager has already moved and only the radio needs checking.
     */
    private void selectPage(int page, boolean moveViewPager) {
        if (currentPage != page) {
            currentPage = page;
            RelativeLayout tabView = (RelativeLayout) tabRadioGroup.findViewById(currentPage);
            if (moveViewPager) {
                viewPager.setCurrentItem(currentPage);
            } else {
                ((RadioButton) tabView.findViewById(R.id.tab_hot_radio)).setChecked(true);
            }
            // Scrolls the tab strip so the chosen tab's left edge sits tab_radio_width from the
            // visible left edge. With left 600, scrollX 200 and width 100, tLeftReal is 400 and
            // the strip scrolls by 300 to scrollX 500, which puts the tab at 100.
            final int scrollX = tabScrollView.getScrollX();
            final int left = tabView.getLeft();
            final int tLeftReal = left - scrollX;
            int paddingSize = (int) getResources().getDimension(R.dimen.tab_radio_width);
            System.out.println("scrollX----->" + scrollX + ", left: " + left +", tLeftReal: " + tLeftReal);
            tabScrollView.smoothScrollBy(tLeftReal - paddingSize, 0);
        }
    }

    /**
     * The clicked view is the tab layout whose id is its page index.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            selectPage(v.getId(), true);
            // When the tab is already current, selectPage returns early and this call leaves the
            // pager on that same page.
            viewPager.setCurrentItem(currentPage);
        }
    };

    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int position) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // Runs when the pager settles on a new page, whether by swipe or by setCurrentItem.
            // checkTab then unchecks the radio of the previous page.
            selectPage(position, false);
            checkTab(currentPage);
        }
    }

    /**
     * Serves the grids built in setupPages and creates no page itself: the same GridView is
     * attached when it is shown and detached when it is dropped.
     */
    private class GridPagerAdapter extends PagerAdapter {
        private List<GridView> pages;

        public GridPagerAdapter(List<GridView> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself, so identity is the match test.
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GridView child = pages.get(position);
            ((ViewPager) container).addView(child);
            return child;
        }
    }

    /**
     * Numbers one page of episodes, where position p stands for episode offset+p in the whole
     * list.
     */
    private class EpisodeNumberAdapter extends BaseAdapter {
        private int count;
        private int offset;

        public EpisodeNumberAdapter(int count, int offset) {
            this.count = count;
            this.offset = offset;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.episode_grid_item, null);
            TextView index = (TextView) view.findViewById(R.id.episode_num_tv);
            final ImageView vipIcon = (ImageView) view.findViewById(R.id.episode_vip_iv);
            final int episodeIndex = offset + position;
            // The VIP icon is shown or hidden per episode, looked up by its index in the whole
            // list.
            if (episodeList.getEpisodeByIndex(episodeIndex).only_vip) {
                vipIcon.setVisibility(View.VISIBLE);
            } else {
                vipIcon.setVisibility(View.GONE);
            }

            // An advance value of exactly "false" shows the one-based number (offset 30 and
            // position 4 give 35). Any other value shows a fixed label instead.
            if (episodeList.getEpisodeByIndex(episodeIndex).advance.equals("false")) {
                index.setText("" + (offset + position + 1));
            } else {
                index.setText("预告");
            }

            index.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The result carries the episode and its zero-based index in the whole list,
                    // such as 34 for the button labelled 35, and then closes the activity.
                    Intent data = new Intent()
                        .putExtra("episode", episodeList.getEpisodeByIndex(episodeIndex))
                        .putExtra("position", episodeIndex);
                    getActivity().setResult(Activity.RESULT_OK, data);
                    getActivity().finish();
                }
            });

            return view;
        }
    }

}
