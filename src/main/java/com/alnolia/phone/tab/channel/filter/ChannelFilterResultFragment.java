/*
 * Shows the movies for a channel filtered by every condition the user picked, with one button per
 * chosen condition above the list. The channel type, list URL and Category arrive as arguments
 * packed by startFilterResult; onCreateView reads them, adds the condition buttons and loads a
 * child movie list fragment. Tapping a condition button clears that condition in the shared
 * Category and reloads; removing the last ones, or tapping refilter, returns result 10001 and
 * finishes so the caller can reopen its filter. The Category object is mutated in place, so every
 * reload sees the conditions that remain.
 */
package com.alnolia.phone.tab.channel.filter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.Filter;
import com.alnolia.phone.tab.channel.content.BaseChannelMovieInfoFragment;
import com.alnolia.phone.widget.PredicateLayout;
import com.quavelio.kankan.R;

/**
 * 频道筛选结果：按所选的全部筛选条件显示影片列表，可去掉单个条件或重新筛选
 */
public class ChannelFilterResultFragment extends CustomActionBarFragment {

    /**
     * Argument keys, written by startFilterResult and read back in initData.
     */
    public static final String INTENT_CHANNEL_TYPE = "intent_channel_type";
    public static final String INTENT_FILTER_CATEGORY = "intent_filter_category";

    private View reFilterTv; // 重新筛选
    private PredicateLayout filterItemsLayout;
    /**
     * Child fragment that loads and shows the movies; created in initViews and reused for each
     * reload.
     */
    private BaseChannelMovieInfoFragment fragment; // 影片列表fragment

    private String channelType;
    private String listUrl;
    /**
     * Filter state, mutated by condition removals and passed again on each load.
     */
    private Category selectedCategory;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // channelType is already set, because onCreateView, which calls initData, runs before
        // onActivityCreated.
        setTitle(ChannelType.getName(channelType), true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_channel_filter_result, container, false);
        // initViews must run first: initData adds buttons to filterItemsLayout and loads through
        // the fragment field, both created there.
        initViews(v);
        initData();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addSearchMenu(menu);
    }

    private void initViews(View rootView) {
        reFilterTv = rootView.findViewById(R.id.channel_filter_result_refilter_tv);
        reFilterTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 10001 让频道页重新打开筛选框
                getActivity().setResult(10001);
                // Finishing returns the 10001 result to the activity that started this screen.
                getActivity().finish();
            }
        });
        filterItemsLayout = (PredicateLayout) rootView.findViewById(R.id.channel_filter_result_filter_items_layout);
        fragment = new BaseChannelMovieInfoFragment();
        // commit is asynchronous, so the child is attached later, while setChannel and
        // loadIfNeeded are called on the instance right away.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.channel_filter_result_movieinfo_fragment, fragment).commit();
    }

    private void initData() {
        channelType = getArguments().getString(INTENT_CHANNEL_TYPE);
        // The plain "URL" key matches the one written in startFilterResult.
        listUrl = getArguments().getString("URL");
        selectedCategory = (Category) getArguments().getSerializable(INTENT_FILTER_CATEGORY);

        initFiltersView();
        loadMovies();
    }

    // 按全部筛选条件加载
    private void loadMovies() {
        // Called once at start and again after each removal, always with the same Category object.
        fragment.setChannel(channelType, listUrl, selectedCategory, true);
        fragment.loadIfNeeded();
    }

    // 添加筛选项到筛选项Layout
    private void initFiltersView() {
        if (selectedCategory != null) {
            // The sort order is treated like a filter and gets its button first, before the
            // filters in their list order.
            if (selectedCategory.orders != null) {
                addFilterItemView(selectedCategory.orders);
            }
            if (selectedCategory.filters != null) {
                for (Filter filter : selectedCategory.filters) {
                    addFilterItemView(filter);
                }
            }
        }
    }

    // 添加单个筛选项，点击去掉该条件
    private void addFilterItemView(final Filter filter) {
        // 没选择，不进行处理
        if (filter.getSelectedValue() != null && !filter.getSelectedValue().defaults && filter.canSelected) {
            // The tag holds the Filter so the click handler can clear that exact condition.
            final TextView btnFilterField = (TextView) View.inflate(getActivity(), R.layout.channel_filter_button_item, null);
            btnFilterField.setText(filter.getSelectedValue().label);
            btnFilterField.setTag(filter);
            btnFilterField.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button goes first so the child count reflects the remaining conditions;
                    // e.g. with three buttons, the first removal leaves two and reloads, the
                    // second leaves one and goes back to refiltering.
                    filterItemsLayout.removeView(btnFilterField);
                    if (filterItemsLayout.getChildCount() <= 1) {
                        reFilterTv.performClick();
                    } else {
                        ((Filter) v.getTag()).setSelectedValue(null);
                        loadMovies();
                    }
                }
            });
            filterItemsLayout.addView(btnFilterField);
        }
    }

    /**
     * Packs the arguments under the keys initData reads and starts the screen with request code
     * 10001, the same value the refilter button returns as its result.
     */
    public static void startFilterResult(Activity activity, String channelType, String listUrl, Category category) {
        Bundle args = new Bundle();
        args.putString(INTENT_CHANNEL_TYPE, channelType);
        args.putString("URL", listUrl);
        args.putSerializable(INTENT_FILTER_CATEGORY, category);
        FragmentActivity.startFragmentActivityForResult(activity, ChannelFilterResultFragment.class, args, 10001);
    }
}
