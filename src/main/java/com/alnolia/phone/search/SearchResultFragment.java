/*
 * Shows search results for one keyword, taken from the fragment arguments or, for a search intent,
 * from the intent's query. Once the views exist it asks mMovieSearch to load, and the load
 * listener then switches between a progress bar, a network-error view, a not-found view and the
 * result list. Long titles fill a ListView through SearchLongMovieAdapter. Short videos fill a
 * two-column GridView inside the list's footer, whose bottom bar opens
 * SearchShortFilterTabFragment. A result with no long titles replaces this fragment with
 * SearchShortFilterTabFragment for the same keyword.
 */
package com.alnolia.phone.search;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.SearchActivity;
import com.alnolia.phone.data.search.SearchMovieData;
import com.alnolia.phone.data.search.SearchMovieShortData;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.search.filter.SearchShortFilterTabFragment;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

import java.util.Arrays;

/**
 * Implements onRefreshListItemListener so the long-movie adapter can ask for one row to be rebound
 * in place through onRefreshListItem.
 */
public class SearchResultFragment extends CustomActionBarFragment implements
                SearchLongMovieAdapter.onRefreshListItemListener {
        
        /**
         * View states for showFocusView; each one except UNKNOWN_STATE selects a case there, and
         * any other value falls to the default branch and leaves every view as it is.
         */
        private static final int UNKNOWN_STATE = 0;
        
        private static final int LOADING = 1;
        
        private static final int LOAD_FAILED = 2;
        
        private static final int LOAD_SUCCESS = 3;
        
        private static final int NOT_FOUND_MOVIE = 4;
        
        /**
         * Keyword used for the title, both load calls, the long-movie adapter and the short-video
         * screens; it is set in initData.
         */
        private String mSearchKey = null;
        
        private ListView mListView;
        
        private View mNotFoundView;
        
        private SearchLongMovieAdapter mLongMovieAdapter = null;
        
        private SearchShortMovieAdapter mShortMovieAdapter = null;
        
        private GridView mShortGridView;
        
        private ViewGroup mShortFooterGroup;
        
        private ViewGroup mShortBottomMenuGroup;
        
        private TextView mShortFooterMoreText;
        
        private CommonEmptyView mLayoutNetworkError;
        
        private ProgressBar mProgressBar;
        
        /**
         * Becomes true only at the end of initViews; setupSearchView starts a load only when it is
         * true, so results never arrive before the views they fill are bound.
         */
        private boolean mIsInitView;
        
        /**
         * Built on first use by showNotSupportDialog and reused on later calls.
         */
        private AlertDialog mUnSurportDialog;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                initData();
        }
        
        /**
         * Runs from onCreate, before any view exists, so both adapters are ready when initViews
         * and setupFooterGridViews bind them.
         */
        private void initData() {
                mSearchKey = getArguments().getString("search_keyword");
                
                // A search-intent query overrides the "search_keyword" argument; the long adapter
                // is given the key only after this, so it gets the final keyword.
                if (Intent.ACTION_SEARCH.equals(getActivity().getIntent().getAction())) {
                        mSearchKey = getActivity().getIntent().getStringExtra(SearchManager.QUERY);
                        setSearchKey(mSearchKey);
                }
                
                mLongMovieAdapter = new SearchLongMovieAdapter(getActivity());
                mLongMovieAdapter.setSearchKey(getSearchKey());
                // Registers this fragment so the adapter can call back into onRefreshListItem.
                mLongMovieAdapter.setmOnRefreshListItem(this);
                
                mShortMovieAdapter = new SearchShortMovieAdapter(getActivity());
                
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.fragment_search_result, container, false);
                return view;
        }
        
        @Override
        public void onResume() {
                super.onResume();
                // Runs on every resume, so the title shows the keyword again after returning from
                // another screen.
                setTitle(true, getSearchKey(), null, null);
        }
        
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
                super.onActivityCreated(savedInstanceState);
                // initViews must run first because it sets mIsInitView, which setupSearchView
                // checks before starting a load.
                initViews();
                setupSearchView();
        }
        
        private void setupSearchView() {
                String keyword = getSearchKey();
                // Key and listener are set on mMovieSearch before the load, so onLoadStart and
                // onLoadComplete reach this fragment from the first request.
                mMovieSearch.setSearchKey(keyword);
                mMovieSearch.setOnLoadListener(mOnLoadListener);
                if (mIsInitView)
                        mMovieSearch.loadSearchResultInfo(keyword);
        }
        
        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
                super.onCreateOptionsMenu(menu, inflater);
                // Drops the items with ids 100 and 101 after the superclass has built the menu, so
                // they do not show on this screen.
                menu.removeItem(100);
                menu.removeItem(101);
                
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
                // Any selected item reopens SearchActivity, whatever its id, and the event is
                // always reported as handled.
                openActivity(SearchActivity.class, null);
                return true;
        }
        
        private void initViews() {
                mListView = (ListView)getView().findViewById(R.id.lv_search);
                mNotFoundView = getView().findViewById(R.id.search_result_empty);
                mProgressBar = (ProgressBar)getView().findViewById(R.id.search_loading_progress);
                mProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
                mLayoutNetworkError = (CommonEmptyView)getView().findViewById(R.id.layout_network_error);
                // The error view's refresh button reruns the same search; its onLoadStart then
                // switches back to the progress bar.
                mLayoutNetworkError.setRefreshBtnOnClickListener(OnClickRefreshButtonListener);
                // The footer is added before setAdapter, since ListView on older Android versions
                // does not accept footers once an adapter is set.
                initFooterViews();
                mListView.setAdapter(mLongMovieAdapter);
                mIsInitView = true;
        }
        
        private void initFooterViews() {
                // One footer layout holds the short-video grid, its text and the bar that opens
                // the full short-video list.
                View mFooterLayout = View.inflate(getActivity(), R.layout.search_result_footer_layout, null);
                mShortFooterGroup = (ViewGroup)mFooterLayout.findViewById(R.id.search_result_footer_layout);
                mShortBottomMenuGroup = (ViewGroup)mFooterLayout.findViewById(R.id.search_short_video_bottom_menu);
                mShortBottomMenuGroup.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                                launcherMoreShortVideo();
                        }
                });
                mShortGridView = (GridView)mFooterLayout.findViewById(R.id.search_short_channel_list);
                mShortFooterMoreText = (TextView)mFooterLayout.findViewById(R.id.search_short_video_bottom_menu_text);
                setupFooterGridViews();
                mListView.addFooterView(mFooterLayout);
        }
        
        /**
         * Puts the class name of SearchShortFilterTabFragment under "intent_fragment_name" and the
         * current keyword under its SEARCH_KEY into the extras of a FragmentActivity intent.
         */
        private void launcherMoreShortVideo() {
                Intent intent = new Intent(getActivity(), FragmentActivity.class);
                Bundle args = new Bundle();
                args.putString("intent_fragment_name", SearchShortFilterTabFragment.class.getName());
                args.putString(SearchShortFilterTabFragment.SEARCH_KEY, getSearchKey());
                intent.putExtras(args);
                startActivity(intent);
        }
        
        private void setupFooterGridViews() {
                // Two columns match the two-column cell sizes that SearchShortMovieAdapter
                // computes.
                mShortGridView.setNumColumns(2);
                mShortGridView.setAdapter(mShortMovieAdapter);
                mShortGridView.setOnItemClickListener(mShortMovieListItemListener);
        }
        
        private void setSearchKey(String keyword) {
                mSearchKey = keyword;
        }
        
        private String getSearchKey() {
                return mSearchKey;
        }
        
        /**
         * For LOADING, LOAD_FAILED and LOAD_SUCCESS exactly one of the progress bar, error view
         * and list is visible; NOT_FOUND_MOVIE is the one state that shows two views, the list and
         * the not-found view.
         */
        @SuppressWarnings("deprecation")
        private void showFocusView(int index) {
                switch (index) {
                        case LOADING:
                                mProgressBar.setVisibility(View.VISIBLE);
                                mLayoutNetworkError.setVisibility(View.GONE);
                                mListView.setVisibility(View.GONE);
                                mNotFoundView.setVisibility(View.GONE);
                                break;
                        
                        case LOAD_FAILED:
                                mProgressBar.setVisibility(View.GONE);
                                mLayoutNetworkError.setVisibility(View.VISIBLE);
                                mListView.setVisibility(View.GONE);
                                mNotFoundView.setVisibility(View.GONE);
                                break;
                        
                        case LOAD_SUCCESS:
                                mProgressBar.setVisibility(View.GONE);
                                mLayoutNetworkError.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                                mNotFoundView.setVisibility(View.GONE);
                                // Clearing and setting the adapter again makes the list rebuild
                                // all rows from the data just loaded instead of reusing the
                                // current row views.
                                mListView.setAdapter(null);
                                mListView.setAdapter(mLongMovieAdapter);
                                break;
                        
                        case NOT_FOUND_MOVIE:
                                mProgressBar.setVisibility(View.GONE);
                                mLayoutNetworkError.setVisibility(View.GONE);
                                mListView.setVisibility(View.VISIBLE);
                                mNotFoundView.setVisibility(View.VISIBLE);
                                // With no adapter the list holds no rows.
                                mListView.setAdapter(null);
                                break;
                        default:
                                break;
                }
        }
        
        private void showNotSupportDialog() {
                // The dialog is created once; the title and message are set again on every call
                // before it is shown.
                if (mUnSurportDialog == null) {
                        AlertDialog.Builder itemDialog = new AlertDialog.Builder(getActivity());
                        itemDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                }
                        });
                        mUnSurportDialog = itemDialog.create();
                }
                mUnSurportDialog.setTitle(R.string.tip);
                mUnSurportDialog.setMessage(getString(R.string.tips_unsurport_for_pay));
                mUnSurportDialog.show();
        }
        
        /**
         * Callbacks from mMovieSearch; each one drives showFocusView and updates the flags kept on
         * mMovieSearch.
         */
        private final LoadSearchResult.OnLoadListener mOnLoadListener = new LoadSearchResult.OnLoadListener() {
                
                @Override
                public void onLoadStart() {
                        showFocusView(LOADING);
                        mMovieSearch.setSearchSuccess(false);
                }
                
                @SuppressWarnings("deprecation")
                @Override
                public void onLoadComplete(SearchMovieData result) {
                        if (result != null) {
                                
                                // A result can arrive after the fragment has left its activity;
                                // getString and replaceFragment below need one, so the result is
                                // dropped in that case.
                                if (getActivity() == null) {
                                        return;
                                }
                                // Long titles present: the list shows them and the search is
                                // marked successful. A null or empty itemsLong instead hands the
                                // screen to the short-video filter fragment with the same keyword.
                                if (result.itemsLong != null && result.itemsLong.length > 0) {
                                        mLongMovieAdapter.changeMovieList(Arrays.asList(result.itemsLong));
                                        mMovieSearch.setSearchSuccess(true);
                                        showFocusView(LOAD_SUCCESS);
                                } else {
                                        Bundle args = new Bundle();
                                        args.putString(SearchShortFilterTabFragment.SEARCH_KEY, getSearchKey());
                                        replaceFragment(SearchShortFilterTabFragment.class, args);
                                }
                                
                                // Handled apart from the long-title branch, so the footer grid is
                                // filled even when replaceFragment has just been called.
                                if (result.itemsShort != null && result.itemsShort.length > 0) {
                                        
                                        mShortGridView.setVisibility(View.VISIBLE);
                                        
                                        mShortMovieAdapter.changeShortMovieList(Arrays.asList(result.itemsShort));
                                        // The search_footer_short_more format is filled with
                                        // shortTotal, then passed with the keyword and
                                        // search_keyword_color to AppUtils.highlightText, whose
                                        // builder becomes the footer text.
                                        SpannableStringBuilder strBuilder = AppUtils.highlightText(
                                                        String.format(getString(R.string.search_footer_short_more), result.shortTotal),
                                                        getSearchKey(), R.color.search_keyword_color);
                                        mShortFooterMoreText.setText(strBuilder);
                                        mShortFooterGroup.setVisibility(View.VISIBLE);
                                }
                        } else {
                                // A null result counts as a failed load and shows the error view
                                // with its refresh button.
                                showFocusView(LOAD_FAILED);
                                mMovieSearch.setSearchSuccess(false);
                        }
                }
                
                @SuppressWarnings("deprecation")
                @Override
                public void onError(int error) {
                        // Every error code leads to the same error view; the code itself is not
                        // inspected.
                        showFocusView(LOAD_FAILED);
                        mMovieSearch.setSubmit(false);
                }
        };
        
        private final View.OnClickListener OnClickRefreshButtonListener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                        mMovieSearch.loadSearchResultInfo(getSearchKey());
                }
        };
        
        private AdapterView.OnItemClickListener mShortMovieListItemListener = new AdapterView.OnItemClickListener() {
                
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        SearchMovieShortData listItem = null;
                        // Positions past the end of the adapter's list leave listItem null, and
                        // the click is ignored.
                        if (position < mShortMovieAdapter.getCount()) {
                                listItem = mShortMovieAdapter.getItem(position);
                        }
                        
                        if (listItem != null) {
                                // When AppUtils.hasNeonSupport() is false, a dialog is shown
                                // instead of the detail screen.
                                if (!AppUtils.hasNeonSupport()) {
                                        showNotSupportDialog();
                                } else {
                                        // DetailActivity receives the movie id, type and title
                                        // under "id", "type" and "title".
                                        Bundle args = new Bundle();
                                        args.putInt("id", listItem.movieid);
                                        args.putInt("type", listItem.type);
                                        args.putString("title", listItem.title);
                                        openActivity(DetailActivity.class, args);
                                }
                        }
                }
        };

        // Rebinds the row at the given adapter position into its currently visible view.
        @Override
        public void onRefreshListItem(int position) {
                // Adapter positions map to child indexes by subtracting the first visible
                // position: with rows from 5 onward on screen, position 7 is child 2. A row
                // outside the visible range gives null from getChildAt.
                int visiblePosition = mListView.getFirstVisiblePosition();
                View convertView = mListView.getChildAt(position - visiblePosition);
                // getAdapter() returns the ListView's wrapper around mLongMovieAdapter, since a
                // footer was added; the wrapper passes real row positions through to it.
                mListView.getAdapter().getView(position, convertView, mListView);
        }
        
}
