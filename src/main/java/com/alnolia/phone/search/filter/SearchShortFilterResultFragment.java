/*
 * Shows a results list for a chosen filter category, with each non-default selection as a
 * removable item above it. The URL and category come from the arguments that
 * openChannelFilterResultFragment packs. Removing an item clears that filter's selection and
 * reloads the list with the same category object. When too few items remain, or when re-filter is
 * tapped, the activity finishes with result 10001.
 */
package com.alnolia.phone.search.filter;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuInflater;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.search.filter.data.SearchShortCategory;
import com.alnolia.phone.search.filter.data.SearchShortFilter;
import com.alnolia.phone.widget.PredicateLayout;
import com.quavelio.kankan.R;

public class SearchShortFilterResultFragment extends CustomActionBarFragment {

    public static final String  INTENT_FILTER_CATEGORY = "intent_filter_category";

    private View                reFilterTv;  // 重新筛选
    private PredicateLayout     filterItemsLayout;
    /**
     * Looked up in initViews, so initData must run after initViews.
     */
    private BaseSearchShortInfoFragment fragment; // 视频列表fragment

    private String              mCategoryURL;
    private SearchShortCategory mSelectedCategory;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle("", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.search_short_fragment_channel_filter_result, container, false);
        initViews(v);
        initData();
        return v;
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addSearchMenu(menu);
    }

    private void initViews(View rootView) {
        reFilterTv = rootView.findViewById(R.id.search_filter_result_refilter_tv);
        reFilterTv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 10001 is also the request code used when opening this screen.
                getActivity().setResult(10001);
                getActivity().finish();
            }
        });
        filterItemsLayout = (PredicateLayout) rootView.findViewById(R.id.search_filter_result_filter_items_layout);
        fragment = (BaseSearchShortInfoFragment) getFragmentManager().findFragmentById(R.id.search_filter_result_movieinfo_fragments);
    }

    private void initData() {
        // An exception from missing arguments or the list fragment is caught and ignored, leaving
        // the list unloaded.
        try {
            mCategoryURL = getArguments().getString("URL");
            mSelectedCategory = (SearchShortCategory) getArguments().getSerializable(INTENT_FILTER_CATEGORY);

            initFiltersView();

            fragment.setArguments(mCategoryURL, mSelectedCategory, true);
            fragment.startLoadingContent();

        } catch (Exception e) {
        }

    }

    // 添加筛选项到筛选项Layout
    private void initFiltersView() {
        if (mSelectedCategory != null) {
            if (mSelectedCategory.orders != null) {
                addFilterItemView(mSelectedCategory.orders);
            }

            if (mSelectedCategory.filter != null) {
                SearchShortFilter[] filters = mSelectedCategory.filter;
                for (SearchShortFilter filter : filters) {
                    addFilterItemView(filter);
                }
            }
        }
    }

    // 添加单个筛选项
    private void addFilterItemView(final SearchShortFilter filter) {
        // 没选择，不进行处理
        if (!filter.getSelectedValue().defaults && filter.canSelected) {
            final TextView btnFilterField = (TextView) View.inflate(getActivity(), R.layout.channel_filter_button_item, null);

            btnFilterField.setText(filter.getSelectedValue().label);
            btnFilterField.setTag(filter);

            btnFilterField.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    filterItemsLayout.removeView(btnFilterField);
                    // When the layout has one child or fewer after the removal, the screen
                    // finishes through the re-filter click instead of reloading.
                    if (filterItemsLayout.getChildCount() <= 1) {
                        reFilterTv.performClick();
                    }
                    else {

                        SearchShortFilter filter = (SearchShortFilter) v.getTag();
                        // Clearing the selection changes the shared mSelectedCategory, so the
                        // reload below uses the remaining filters.
                        filter.setSelectedValue(null);

                        fragment.setArguments(mCategoryURL, mSelectedCategory, true);
                        fragment.startLoadingContent();
                    }
                }
            });
            filterItemsLayout.addView(btnFilterField);
        }
    }

    /**
     * The keys must match the ones initData reads, and the category must be Serializable to go
     * into the Bundle.
     */
    public static void openChannelFilterResultFragment(Activity activity, String url, SearchShortCategory filter) {
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putSerializable(INTENT_FILTER_CATEGORY, filter);
        FragmentActivity.startFragmentActivityForResult(activity, SearchShortFilterResultFragment.class, args, 10001);
    }

}
