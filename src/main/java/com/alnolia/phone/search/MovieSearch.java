/*
 * Drives a MovieSearchView. Typed text shows matching suggestions from SearchHistory; when history
 * has none, a LoadSearchTipsTask fetches them, stores them in history and redisplays them from
 * there. Submitting or tapping a suggestion goes through search, which records the query and opens
 * SearchResultActivity. setSearchView must come before any method that touches the view, and
 * setOnLoadListener before loadSearchResultInfo.
 */
package com.alnolia.phone.search;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.MovieSearchView;
import com.alnolia.phone.SearchResultActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MovieSearch {

	public static final String SEARCH_URL_PREFIX = "search_url";

	public static final String SEARCH_URL_ROOT = "";
	public static final String SEARCH_TIP_URL_ROOT = "http://pad.search.example/Ipad_word_relate?key=";
	public static final String SEARCH_TIP_URL_OS_PARAM = "";
	public static final String SEARCH_TIP_URL_PEERID_PARAM = "&peerid=";
	public static final String SEARCH_URL_SUFFIX = "";

	public static final String SEARCH_KEYWORD = "search_keyword";

	/**
	 * Cap on the suggestion rows kept from a network result.
	 */
	public static final int ITEM_MAX_NUM = 5;

	private MenuItem mMenuItem;

	private MovieSearchView mSearchView;

	private LoadSearchTipsTask mLoadSearchTipsTask;

	private LoadSearchResult mLoadSearchResultTask;

	private SearchDropdownAdapter mCursorAdapter;

	private SearchHistory mSearchHistory;

	private LoadSearchResult.OnLoadListener mOnLoadSearchResultListener;

	private Context mContext;

	/**
	 * Blocks repeat submits; it is cleared by a text change, by regaining focus or by setSubmit.
	 */
	private boolean mQueryTextSubmit;

	/**
	 * False while changeLocalData is swapping adapters, so a re-entrant call skips the work.
	 */
	private boolean mIsChangeCursorComplete;

	private String mSearchKey;

	/**
	 * Set by the expand methods so that the next focus change is ignored, once.
	 */
	private boolean mIsExpandSearchView;

	private int mSearchTextLen;

	private Search[] mSearchHots;
	
	private boolean mSearchSuccess;
	
	/**
	 * Untrimmed current text, or the key of the last finished tips task; each new adapter gets it
	 * as its cursor key.
	 */
	private String mCurrentKey;
	
	private final MovieSearchView.OnQueryTextListener mOnQueryTextListener = new MovieSearchView.OnQueryTextListener() {

		@Override
		public boolean onQueryTextSubmit(String query) {

			// Only the first submit after a change is acted on; a blank query is dropped but still
			// sets the flag.
			if (!mQueryTextSubmit) {

				query = query.trim();
				if (query.length() > 0) {
					search(query);
				}
				mQueryTextSubmit = true;
			}

			return true;
		}

		@Override
		public boolean onQueryTextChange(String newText) {
			
			mCurrentKey = newText;
			
			newText = newText.trim(); // 去掉首尾空白
			int preSearchTextLen = newText.length();

			boolean isSearchTextLen0 = false;
			if (newText == null || (!(newText.length() > 0))) {
				isSearchTextLen0 = true;
			}
			
			// 判断是否需要进行获取网络的提示
			boolean isGetNet = false;
			if (!isSearchTextLen0) {

				// No history entry means a network fetch, and so does an entry whose local lookup
				// finds no rows; that lookup reads the view's text, not newText.
				boolean isHisKeyExit = mSearchHistory.keyExist(newText);

				// 本地没有记录或本地提示为空时才去取网络提示
				if (!isHisKeyExit) {
					isGetNet = true;
				} else {
					isGetNet = !(getLocalSearchTips());
				}
			}

			// Empty text clears the list; a fetch clears it first, so older rows are not shown
			// while loading.
			if (isGetNet) {
				clearAdapterData();
				loadSearchTips(newText);
			} else if (isSearchTextLen0) {
				clearAdapterData();
			}

			mQueryTextSubmit = false;

			mSearchTextLen = preSearchTextLen;

			return true;
		}
	};

	private final View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			boolean focus = hasFocus;
			// The focus gained right after expanding counts as no focus.
			if (mIsExpandSearchView) {
				focus = false;
				mIsExpandSearchView = false;
			}

			if (focus) {

				// The list is refreshed from history only if the last text change had content.
				if (mSearchTextLen != 0) { // 拿本地数据
					getLocalSearchTips();
				}

				setQuery(getQuery());

				mQueryTextSubmit = false;
			}
		}
	};

	private final MovieSearchView.OnSuggestionListener mOnSuggestionListener = new MovieSearchView.OnSuggestionListener() {

		@Override
		public boolean onSuggestionSelect(int position) {
			return false;
		}

		@Override
		public boolean onSuggestionClick(int position) {
			if (!(mCursorAdapter.isNoData())) {

				String query = "";

				// The last row is handled apart: outside record mode it searches the adapter's
				// cursor key, and in record mode the view's text. Other rows read the "content" or
				// "record" column.
				if (position == mCursorAdapter.getCount() - 1) {
					if (!mCursorAdapter.isRecord()) {
						query = mCursorAdapter.getCursorKey();
					} else {
						query = getQuery();
					}
				} else {
					Cursor selectedCursor = (Cursor) mCursorAdapter.getItem(position);
					int index = selectedCursor.getColumnIndex(!mCursorAdapter.isRecord() ? "content"
							: "record");
					query = selectedCursor.getString(index);
				}

				search(query);
			}
			// The click is always consumed, even when the adapter has no data.
			return true;
		}
	};

	public MovieSearch(Context context) {
		mContext = context;
		mSearchHistory = new SearchHistory();

		String[] recentSuggestionsColumns = { "_id" };
		MatrixCursor cursor = new MatrixCursor(recentSuggestionsColumns);
		mCursorAdapter = newSearchDropdownAdapter(cursor);

		mQueryTextSubmit = false;
		mIsChangeCursorComplete = true;
		mSearchKey = "";
		mIsExpandSearchView = false;
		mSearchTextLen = 0;
		mSearchSuccess = false;
	}

	private SearchDropdownAdapter newSearchDropdownAdapter(Cursor cursor) {
		return new SearchDropdownAdapter(mContext, R.layout.search_tip_item, cursor);
	}

	public void setSearchView(MovieSearchView searchView) {
		mSearchView = searchView;
		if (mSearchView != null)
			configSearchView();
	}

	public void setDefaultHotSearchWord(String word) {
		if (mSearchView != null) {
			mSearchView.setDefaultHotSearchWord(word);
		}
	}

	public void setMenuItem(MenuItem viewItem) {
		mMenuItem = viewItem;
	}

	public void collapseSearchView() {
		if (mMenuItem != null)
			mMenuItem.collapseActionView();
	}

	public void expandSearchView() {
		// Requires setMenuItem first; unlike collapseSearchView, this method does not check for
		// null.
		mMenuItem.expandActionView();
		clearFocus();
		mIsExpandSearchView = true;
	}

	public void expandMovieSearchView() {
		clearFocus();
		mIsExpandSearchView = true;
	}

	public void setQuery(String value) {
		mSearchView.setQuery(value, false);
	}
	
	public void setSearchKey(String searchKey) {
		this.mSearchKey = searchKey;
	}

	public void setSearchHots(Search[] searchHots) {
		this.mSearchHots = searchHots;
	}

	public void setSubmit(boolean submit) {
		this.mQueryTextSubmit = submit;
	}
	
	public void setSearchSuccess(boolean searchSuccess) {
		this.mSearchSuccess = searchSuccess;
	}

	public void clearFocus() {
		mSearchView.clearFocus();
	}

	public String getQuery() {
		return mSearchView.getQuery().toString().trim();
	}

	public boolean isSearchViewReady() {
		return mSearchView != null;
	}

	private void search(String query) {
		
		// Pending tips are cancelled so a late result cannot replace the list after the search.
		cancelSearchTips();

		mSearchHistory.addRecord(query);

		// 替换掉
		setQuery(query);

		clearFocus();

		// A new activity starts unless the query equals the last key, ignoring case, and that
		// search succeeded: with key "Abc" and success true, "abc" opens nothing.
		if (!query.equalsIgnoreCase(mSearchKey) || !mSearchSuccess) {

			mSearchKey = query;
			
			Intent intent = new Intent(mContext, SearchResultActivity.class);
			intent.putExtra(SEARCH_KEYWORD, query);
			// Search is Serializable, so the array travels as a serializable extra.
			intent.putExtra("mSearchHots", mSearchHots);
			mContext.startActivity(intent);
		}
		
	}

	private void configSearchView() {
		mSearchView.setSuggestionsAdapter(mCursorAdapter);
		mSearchView.setQueryHint("");
		mSearchView.setOnQueryTextListener(mOnQueryTextListener);
		mSearchView.setOnQueryTextFocusChangeListener(mOnFocusChangeListener);
		mSearchView.setOnSuggestionListener(mOnSuggestionListener);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadSearchTips(String key) {
		// Only the task for the newest key may post results.
		cancelSearchTips();
		mLoadSearchTipsTask = new LoadSearchTipsTask();
		// From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor is
		// named to run them in parallel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mLoadSearchTipsTask.execute(key);
		} else {
			mLoadSearchTipsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, key);
		}
	}

	private boolean getLocalSearchTips() {
		return changeLocalData();
	}

	private boolean changeLocalData() {

		boolean result = false;
		// When a swap is already running, true is returned so the caller does not start a network
		// fetch.
		if (mIsChangeCursorComplete) {
			mIsChangeCursorComplete = false;
			Cursor c = null;
			// History is looked up by the view's current trimmed text, not by the caller's key.
			String newKey = mSearchView.getQuery().toString().trim();

			c = mSearchHistory.getHistoryByKey(newKey);

			if (c != null && c.getCount() > 0) {
				result = true;
				boolean isRecord = false;
				changeAdapterData(c, false, isRecord);
			} else {
				result = false;
				clearAdapterData();
			}

			mIsChangeCursorComplete = true;
		} else {
			// 因为当前正在处理数据，避免被多次执行
			result = true;
		}

		return result;
	}

	private void changeAdapterData(Cursor c, boolean isNoData, boolean isRecord) {
		SearchDropdownAdapter newAdapter;
		// A null cursor becomes an empty cursor with only an _id column; this is how
		// clearAdapterData empties the list.
		if (c == null) {
			String[] columns = { "_id" };
			MatrixCursor defaultCursor = new MatrixCursor(columns);
			newAdapter = newSearchDropdownAdapter(defaultCursor);
		} else {
			newAdapter = newSearchDropdownAdapter(c);
		}
		// The suggestion listener and closeAdapterCursor both read mCursorAdapter, so it must
		// track the installed adapter.
		mCursorAdapter = newAdapter;

		newAdapter.setNoData(isNoData);
		newAdapter.setIsRecord(isRecord);
		newAdapter.SetCursorKey(mCurrentKey);
		mSearchView.setSuggestionsAdapter(newAdapter);
	}

	private void clearAdapterData() {
		changeAdapterData(null, false, false);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void loadSearchResultInfo(String key) {
		cancelLoadSearchResultTask();
		// The listener is read now, so a later setOnLoadListener does not affect this task.
		mLoadSearchResultTask = new LoadSearchResult(key, mOnLoadSearchResultListener);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mLoadSearchResultTask.execute();
		} else {
			mLoadSearchResultTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	public void cancelLoadSearchResultTask() {
		if (mLoadSearchResultTask != null) {
			mLoadSearchResultTask.cancel(true);
			mLoadSearchResultTask = null;
		}
	}

	public void closeAdapterCursor() {
		Cursor c = mCursorAdapter.getCursor();
		if (c != null && !(c.isClosed())) {
			c.close();
		}
	}

	public void setOnLoadListener(LoadSearchResult.OnLoadListener l) {
		mOnLoadSearchResultListener = l;
	}

	private class LoadSearchTipsTask extends AsyncTask<String, Void, List<Movie>> {

		@Override
		protected void onPreExecute() {
		}

		String[] params;

		void setParams(String... key) {
			params = key;
		}

		@Override
		protected List<Movie> doInBackground(String... key) {
			// Saved so that onPostExecute knows which key this task fetched.
			setParams(key);
			MovieList movieList = DataProxy.getInstance().getSuggestions(key[0]);
			return movieList == null ? null : Arrays.asList(movieList.items);
		}

		@Override
		protected void onPostExecute(List<Movie> result) {
			if (!isCancelled()) {
				mCurrentKey = params[0];
				List<Movie> currentList = result;
				// A blank Movie is appended after the results, and more than five results are cut
				// to the first five. Three results give four items, eight give five, and no
				// results give the blank Movie alone.
				if (result != null && result.size() > 0) {
					List<Movie> copyList = new ArrayList<Movie>(result);
					int len = copyList.size();
					copyList.add(new Movie());
					if (len > ITEM_MAX_NUM) {
						currentList = copyList.subList(0, ITEM_MAX_NUM);
					}
				} else {
					currentList = new ArrayList<Movie>();
					currentList.add(new Movie());
				}

				// Results are stored under the view's current text, which may differ from the key
				// that was fetched.
				String newKey = mSearchView.getQuery().toString().trim();
				mSearchHistory.addHistory(newKey, currentList);

				// Redisplays from history, so the new entry shows up through the same path as
				// local tips.
				changeLocalData();
				setQuery(getQuery());
			}
		}
	}

	private void cancelSearchTips() {
		if (mLoadSearchTipsTask != null) {
			mLoadSearchTipsTask.cancel(true);
			mLoadSearchTipsTask = null;
		}
	}
}
