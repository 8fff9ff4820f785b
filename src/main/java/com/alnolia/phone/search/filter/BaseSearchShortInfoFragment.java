/*
 * Shows short-video search results in a two-column grid and switches between a loading page, an
 * empty or failure notice and the grid as a load moves through its states. A caller sets the URL
 * and category with setArguments and then calls startLoadingContent. Both rely on onCreateView
 * having already built the views and the controller. The controller reports back through mHandler,
 * which sets the shown state and turns scroll paging back on. Scrolling to the last item requests
 * the next page, and tapping an item opens its detail screen.
 */
package com.alnolia.phone.search.filter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.alnolia.common.ToastUtil;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.KankanActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.search.SearchMovieShortData;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.search.SearchShortMovieAdapter;
import com.alnolia.phone.search.filter.data.SearchShortCategory;
import com.alnolia.phone.tab.channel.MoviePlayLauncher;
import com.alnolia.phone.widget.CommonEmptyView;
import com.quavelio.kankan.R;

public class BaseSearchShortInfoFragment extends Fragment implements View.OnClickListener
{
	private GridView mGridView;
	private CommonEmptyView mEmptyView;
	private View mLoadMoreView;
	private SearchShortMovieAdapter mShortMovieAdapter = null;
	/**
	 * Built in setupViews with the adapter and mHandler; its results come back as messages to
	 * mHandler, and onDestroy cancels its task.
	 */
	private SearchShortMovieController mMovieInfoControler = null;

	// 当前显示的子面板状态，刚进入时为未知
	private int mLoadState;
	/**
	 * States for showFocusLayout, numbered 0 to 4 in declared order; mLoadState holds the one
	 * shown last, and showLoadMoreView shows the footer only in LOAD_SUCCESS.
	 */
	public static final int UNKNOWN_STATE = 0;
	public static final int LOADING = UNKNOWN_STATE + 1;
	public static final int LOAD_FAILED = LOADING + 1;
	public static final int LOAD_SUCCESS = LOAD_FAILED + 1;
	public static final int NOT_FOUND_MOVIE = LOAD_SUCCESS + 1;

	/**
	 * 1-based page to request next; setArguments resets it to 1, and scrolling raises it one step
	 * at a time up to the controller's total page count.
	 */
	private int mPageIndex;
	// 上一次滚动停止时最后可见的位置，加载失败时重置为0
	private int mLastVisiblePosition = 0;
	/**
	 * Starts false, so scroll paging stays off until the handler has processed the first result;
	 * it is cleared again while each further page loads.
	 */
	private boolean mIsLoadingCompleted;
	/**
	 * Set by onScroll when the last adapter item is on screen; decides whether the load-more
	 * footer appears when scrolling stops.
	 */
	private boolean mIsBottom;
	private boolean isStartLoaded = false;
	/**
	 * Set by every setArguments call so that the next startLoadingContent reloads with the new URL
	 * and category.
	 */
	private boolean isSelectedFilterChanged = false;
	private boolean isFilter = false;
	private String mCategoryURL;
	protected SearchShortCategory mSelectedCategory;

	/**
	 * Handles messages from the controller: what 0 means the adapter data is ready and the grid is
	 * shown, and what 1 with arg1 102 or 101 leads to the failure or not-found handling below.
	 * Whatever arrives, the footer is hidden first and paging is re-enabled at the end.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			showLoadMoreView(false);

			if (msg.what == 0)
			{
				mMovieInfoControler.updateMovieInfoList();
				showFocusLayout(LOAD_SUCCESS);
			}
			else if (1 == msg.what)
			{
				// With items already listed, a failed page keeps the grid and shows a toast. The
				// index steps back so the next bottom reach asks for the same page again: a failed
				// page 3 returns the index to 2, and the next scroll retries 3. With an empty
				// list, the failure notice replaces the grid instead.
				if (102 == msg.arg1)
				{
					if (mShortMovieAdapter.getCount() > 0)
					{
						ToastUtil.showTextWithGravity(getActivity(), getResources()
								.getString(R.string.channel_failed_to_get_movies), Toast.LENGTH_SHORT);
						if (mPageIndex > 1)
						{
							mPageIndex--;
						}

						// Resetting to 0 makes the same last position count as new at the next
						// scroll stop, which is what lets the retry fire.
						mLastVisiblePosition = 0;
					}
					else
					{
						showFocusLayout(LOAD_FAILED);
					}
				}
				else if (101 == msg.arg1)
				{
					showFocusLayout(NOT_FOUND_MOVIE);
				}
			}

			mIsLoadingCompleted = true;
		}
	};
	



	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_tab_chanel_content, container, false);
		initViews(v);
		setupViews();
		return v;
	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();
		mMovieInfoControler.cancelTask();
		MoviePlayLauncher.cancelPlay();
		mHandler = null;
	}

	private void initViews(View view)
	{
		mGridView = (GridView) view.findViewById(R.id.gv_channel_list);
		
		mEmptyView = (CommonEmptyView) view.findViewById(R.id.empty_view);
		mEmptyView.showLoadingPage();
		mEmptyView.setRefreshBtnOnClickListener(this);
		
		mLoadMoreView = (View) view.findViewById(R.id.channel_loading_more_layout);
	}

	/**
	 * An overload with its own parameters that leaves the Fragment argument bundle untouched; it
	 * resets paging to page 1 and marks the filter as changed so the next startLoadingContent
	 * reloads.
	 */
	public void setArguments(String url,SearchShortCategory category , boolean isFilter)
	{
		mCategoryURL = url;
		mSelectedCategory = category;
		mPageIndex = 1;
		mLoadState = UNKNOWN_STATE;
		isSelectedFilterChanged = true;
		this.isFilter = isFilter;
	}

	
	/**
	 * Loads at most once per setArguments call. A changed filter scrolls to the top and reloads
	 * using isFilter, and a first call with no change loads unfiltered through switchContent. Any
	 * later call does nothing.
	 */
	public void startLoadingContent()
	{
		if (!isStartLoaded || isSelectedFilterChanged)
		{
			if (isSelectedFilterChanged)
			{
				backToTop();
				loadMovieInfo(true, isFilter);
			}
			else if (!isStartLoaded)
			{
				switchContent();
			}
			isStartLoaded = true;
			isSelectedFilterChanged = false;
		}
	}
	
	private void setupViews()
	{
		mShortMovieAdapter = new SearchShortMovieAdapter(PhoneKankanApplication.appContext.getApplicationContext());
		mMovieInfoControler = new SearchShortMovieController(mShortMovieAdapter, mHandler);

		mGridView.setNumColumns(2);
		mGridView.setAdapter(mShortMovieAdapter);
		mGridView.setOnItemClickListener(mMovieListItemListener);
		mGridView.setOnScrollListener(mOnScrollListener);
	}
	
	
	private void switchContent()
	{
		backToTop();
		showFocusLayout(LOADING);
		loadMovieInfo(true, false);
	}
	

	private void loadMovieInfo(boolean needClear, boolean filter, boolean forceLoading)
	{
		// Raises the loading page when needClear or forceLoading is set. With no category set
		// nothing is requested, so the loading page stays until something else changes the state.
		if (needClear || forceLoading)
		{
			showFocusLayout(LOADING);
		}
		if (mSelectedCategory != null)
		{
			mMovieInfoControler.setPageIndex(mPageIndex);
			mMovieInfoControler.loadMovieInfo(mCategoryURL , mSelectedCategory, needClear, filter);
		}
	}

	private void loadMovieInfo(boolean needClear, boolean filter)
	{
		loadMovieInfo(needClear, filter, false);
	}

	/**
	 * 根据状态显示不同的面板
	 * 
	 * @param loadState
	 */
	private void showFocusLayout(int loadState)
	{
		// Hides the footer before every switch. LOADING shows the empty view over the grid without
		// hiding it. LOAD_FAILED and UNKNOWN_STATE show the same notice with a refresh button, and
		// NOT_FOUND_MOVIE shows its own text without one.
		showLoadMoreView(false);
		mLoadState = loadState;
		switch (mLoadState)
		{
			case UNKNOWN_STATE:
				mGridView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.resetViews();
				mEmptyView.showEmptyNotice();
				mEmptyView.showRefreshButton();
				mEmptyView.setTopText(R.string.common_top_empty_notice);
				mEmptyView.setBottomText(R.string.common_bottom_empty_notice);
				break;
			case LOADING:
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.resetViews();
				mEmptyView.showLoadingPage();
				break;
			case LOAD_FAILED:
				mGridView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.resetViews();
				mEmptyView.showEmptyNotice();
				mEmptyView.showRefreshButton();
				mEmptyView.setTopText(R.string.common_top_empty_notice);
				mEmptyView.setBottomText(R.string.common_bottom_empty_notice);
				break;
			case LOAD_SUCCESS:
				mGridView.setVisibility(View.VISIBLE);
				mEmptyView.hideLoadingIndicator();
				mEmptyView.setVisibility(View.GONE);
				break;
			case NOT_FOUND_MOVIE:
				mGridView.setVisibility(View.GONE);
				mEmptyView.setVisibility(View.VISIBLE);
				mEmptyView.resetViews();
				mEmptyView.showEmptyNotice();
				mEmptyView.setTopText(R.string.search_filter_none_top_notice);
				mEmptyView.setBottomText(R.string.search_filter_none_bottom_notice);
				break;
		}
	}

	/**
	 * 更多视频面板显示或隐藏
	 * 
	 * @param show
	 */
	private void showLoadMoreView(boolean show)
	{
		// The footer appears only while results are shown; in any other state it is hidden even
		// when show is true.
		if (show && mLoadState == LOAD_SUCCESS)
		{
			mLoadMoreView.setVisibility(View.VISIBLE);
		}
		else
		{
			mLoadMoreView.setVisibility(View.GONE);
		}
	}


	/**
	 * Acts only when the grid is scrolled away from the first item; switching stackFromBottom on
	 * and back off makes the grid lay out again from the top.
	 */
	private void backToTop()
	{
		if (null != mGridView)
		{
			if (mGridView.getFirstVisiblePosition() != 0)
			{
				if (!mGridView.isStackFromBottom())
				{
					mGridView.setStackFromBottom(true);
				}
				mGridView.setStackFromBottom(false);
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.common_empty_view_bottom_refresh_btn:
				// Refresh retries the current page using the stored filter flag and forces the
				// loading page; the page index is not reset.
				loadMovieInfo(true, isFilter, true);
				break;
			default:
				break;
		}
	}

	
	private AdapterView.OnItemClickListener mMovieListItemListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			SearchMovieShortData movieBriefInfo = null;
			// The position is checked against the adapter count before reading, so taps beyond the
			// data open nothing.
			if (position < mShortMovieAdapter.getCount())
			{
				movieBriefInfo = mShortMovieAdapter.getItem(position);
			}

			if (movieBriefInfo != null)
			{
				// Without NEON support a notice dialog appears instead of the detail screen;
				// otherwise id, type and title go to DetailActivity as intent extras.
				if (!AppUtils.hasNeonSupport())
				{
					showNotSupportDialog();
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putInt("id", movieBriefInfo.movieid);
					bundle.putInt("type", movieBriefInfo.type);
					bundle.putString("title", movieBriefInfo.title);
					openActivity(DetailActivity.class, bundle);
				}
			}
		}
	};

	private AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener()
	{

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			// Runs only between loads, so a scroll stop during a page request neither moves the
			// footer nor asks for another page.
			if (mIsLoadingCompleted)
			{
				int totalPage = mMovieInfoControler.getTotalPage();
				if (mIsBottom && mPageIndex != totalPage)
				{
					showLoadMoreView(true);
				}
				else
				{
					showLoadMoreView(false);
				}

				int lastVisiblePosition = view.getLastVisiblePosition();
				// 到了底部
				if (view.getCount() - 1 == lastVisiblePosition)
				{
					// Requests a page only when the last visible position changed since the
					// previous stop, so stopping twice at the same bottom does not load twice.
					// With 3 pages, index 3 becomes 4, exceeds the total, is set back to 3 and the
					// end toast shows; with a single page the toast is skipped.
					if (mLastVisiblePosition != lastVisiblePosition)
					{
						mPageIndex += 1;

						if (mPageIndex <= totalPage)
						{
							// Cleared here and set again by the handler, blocking further requests
							// until this page answers.
							mIsLoadingCompleted = false;
							loadMovieInfo(false, isFilter);
						}
						else
						{
							mPageIndex = totalPage;

							if (mPageIndex != 1)
							{
								ToastUtil.showTextWithGravity(getActivity(), getResources()
										.getString(R.string.channel_has_reached_end), Toast.LENGTH_SHORT);
							}
						}
					}
				}

				mLastVisiblePosition = lastVisiblePosition;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			// True when the last item is at least partly visible: for example, first item 8 plus 6
			// visible items equals a total of 14.
			if ((firstVisibleItem + visibleItemCount) == totalItemCount)
			{
				mIsBottom = true;
			}
			else
			{
				mIsBottom = false;
			}
		}
	};


	/**
	 * Extras are added only for a non-null bundle, and the target must extend KankanActivity.
	 */
	protected void openActivity(Class<? extends KankanActivity> activity, Bundle bundle)
	{
		Intent intent = new Intent(getActivity(), activity);
		if (bundle != null)
		{
			intent.putExtras(bundle);
		}
		startActivity(intent);
	}
	
	/**
	 * Built once on first use and reused afterwards; the title and message are set again on every
	 * show.
	 */
	private AlertDialog mUnSurportDialog;
	private void showNotSupportDialog()
	{
		if (mUnSurportDialog == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});
			mUnSurportDialog = builder.create();
		}

		mUnSurportDialog.setTitle(R.string.tip);
		mUnSurportDialog.setMessage(getString(R.string.tips_unsurport_for_pay));
		mUnSurportDialog.show();
	}

	public String getCategoryUrl() {
		return mCategoryURL;
	}

}
