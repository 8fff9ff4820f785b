/*
 * Search landing screen that puts an expanded search view in the action bar, lists past searches
 * as tappable chips and shows a grid of hot search words fetched in the background. Past searches
 * come from SearchRecordLoader through the loader callbacks. onLoadFinished rebuilds the chip row
 * on every load, including when the delete-all button restarts the loader. Hot words arrive
 * through LoadSearchHotTask, capped at nine, and go both to the grid adapter and to the search
 * view. Each click path here records the keyword in SearchHistory and opens SearchResultActivity
 * with that keyword and the current hot words.
 */
package com.alnolia.phone.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.widget.MovieSearchView;
import com.alnolia.phone.SearchResultActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.widget.NoSlipGridView;
import com.alnolia.phone.widget.PredicateLayout;
import com.quavelio.kankan.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchFragment extends SearchActionBarFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	/**
	 * Holds the record cursor. onLoadFinished iterates its items to build the chips, and
	 * onItemClick reads keywords from it.
	 */
	private SearchRecordAdapter adapter;

	private NoSlipGridView mSearchHotView;

	private View mSearchEmpty;

	private View mSearchTitle;

	private PredicateLayout mSearchHistoryView;

	private SearchHotAdapter mSearchHotAdapter;

	private SearchHistory mSearchHistory;

	/**
	 * Sent as an array with every search intent. It starts empty, so a search made before the
	 * hot-word load finishes carries no hot words.
	 */
	private List<Search> mSearchHots;

	private ImageView mDeleteSearchRecord;

	private LayoutInflater mInflater;
	
	private static final int ITEM_MAX_NUM = 9;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInflater = LayoutInflater.from(getActivity());
		mSearchHistory = new SearchHistory();
		mSearchHotAdapter = new SearchHotAdapter(getActivity());
		mSearchHots = new ArrayList<Search>();
		// Runs in onCreate, before any view exists. The search view is therefore built from the
		// action bar's themed context of the attached activity.
		addSearchMenu();

		Bundle arguments = getArguments();
		if (arguments != null) {
			// An optional hotWord argument becomes the search view's default hot word.
			String hotWord = arguments.getString("hotWord");
			if (hotWord != null) {
				mMovieSearch.setDefaultHotSearchWord(hotWord);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_search, container, false);
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// On finger release, hides the soft keyboard for whatever view has focus.
				// Returning false leaves the event unconsumed.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(Context.INPUT_METHOD_SERVICE);

					if (inputMethodManager != null
							&& inputMethodManager.isActive()
							&& getActivity() != null
							&& getActivity().getCurrentFocus() != null) {
						inputMethodManager.hideSoftInputFromWindow(getActivity()
								.getCurrentFocus().getWindowToken(), 0);
					}
				}
				return false;
			}
		});
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initViews uses getView(), which only exists after onCreateView, so it runs here. Hot
		// words are loaded afterwards because the task fills the grid's adapter.
		initViews();
		loadSearchHots();
	}

	@Override
	public void onBackPressed() {
		getActivity().finish();
	}

	private void initViews() {

		mSearchHistoryView = (PredicateLayout) getView().findViewById(
				R.id.search_history);
		mSearchEmpty = (View) getView().findViewById(R.id.search_record_empty);
		mSearchTitle = (View) getView().findViewById(
				R.id.search_history_title);

		String[] from = new String[] { "record" };
		int[] to = new int[] { R.id.searched_record_title };

		adapter = new SearchRecordAdapter(getActivity(),
				R.layout.search_record_item, null, from, to);

		// Loader 0 is the record loader from onCreateLoader; its cursors arrive in onLoadFinished.
		getLoaderManager().initLoader(0, null, this);

		mDeleteSearchRecord = (ImageView) getView().findViewById(
				R.id.delete_all_searchrecord);
		mDeleteSearchRecord.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
			    // Sets the delete-all flag on the loader class, then restarts loader 0 so the
			    // history list is loaded again through onLoadFinished.
			    SearchRecordLoader.setDeleteAll();
				getLoaderManager().getLoader(0).startLoading();
			}
			
		});

		mSearchHotView = (NoSlipGridView) getView().findViewById(
				R.id.search_hot_list);

		mSearchHotView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Search mSearchHot = mSearchHotAdapter.getItem(position);

						Intent intent = new Intent(getActivity(),
								SearchResultActivity.class);

						intent.putExtra("search_keyword", mSearchHot.title);
						// Hot words travel as a Serializable Search array, the same extra every
						// click path here sends.
						intent.putExtra("mSearchHots",(Serializable)mSearchHots.toArray(new Search[0]));

						// Inserts the tapped word as a search record, or touches the existing one.
						mSearchHistory.addRecord(mSearchHot.title);

						getActivity().startActivity(intent);						
					}
				});

		mSearchHotView.setAdapter(mSearchHotAdapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	protected void addSearchMenu() {

		SearchManager searchManager = (SearchManager) getActivity()
				.getSystemService(Context.SEARCH_SERVICE);
		MovieSearchView searchView = new MovieSearchView(getSherlockActivity()
				.getSupportActionBar().getThemedContext());
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getActivity().getComponentName()));
		setSearchView(searchView);
		mMovieSearch.setSearchView(searchView);
		searchView.onActionViewExpanded();
		mMovieSearch.expandMovieSearchView();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new SearchRecordLoader(getActivity(), mSearchHistory);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		// An empty cursor hides the history title and chips and disables delete-all. INVISIBLE
		// keeps the chip area's space in the layout. The empty view is hidden in both branches.
		if (data.getCount() == 0) {
			
			mSearchEmpty.setVisibility(View.GONE);
			mSearchTitle.setVisibility(View.GONE);
			mSearchHistoryView.setVisibility(View.INVISIBLE);
			mDeleteSearchRecord.setEnabled(false);
		} else {
			mSearchEmpty.setVisibility(View.GONE);	
			mSearchTitle.setVisibility(View.VISIBLE);
			mSearchHistoryView.setVisibility(View.VISIBLE);			
			mDeleteSearchRecord.setEnabled(true);	
		}

		adapter.changeCursor(data);
		adapter.notifyDataSetChanged();
		// Chips are rebuilt from scratch on each load, one inflated item per record. Each chip's
		// click handler captures its own keyword.
		mSearchHistoryView.removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			Cursor cursor = (Cursor) adapter.getItem(i);
			final String keyword = cursor.getString(cursor
					.getColumnIndex("record"));
			View view = mInflater.inflate(R.layout.search_hot_grid_item, null);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(getActivity(),SearchResultActivity.class);
					intent.putExtra("search_keyword", keyword);
					intent.putExtra("mSearchHots",(Serializable)mSearchHots.toArray(new Search[0]));
					mSearchHistory.addRecord(keyword);
					getActivity().startActivity(intent);					
				}
			});

			TextView searchHotContent = (TextView) view
					.findViewById(R.id.search_hot_title);
			searchHotContent.setText(keyword);
			mSearchHistoryView.addView(view);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View itemView, int position,
			long id) {
		Cursor searchCursor = (Cursor) adapter.getItem(position);
		String keyword = searchCursor.getString(searchCursor.getColumnIndex("record"));

		Intent intent = new Intent(getActivity(), SearchResultActivity.class);
		intent.putExtra("search_keyword", keyword);
		intent.putExtra("mSearchHots",(Serializable)mSearchHots.toArray(new Search[0]));
		mSearchHistory.addRecord(keyword);
		getActivity().startActivity(intent);
	}

	private void loadSearchHots() {

		// Any task still running is cancelled first, so only the newest load reaches onPostExecute
		// with its result.
		cancelSearchHots();

		mLoadSearchHotTask = new LoadSearchHotTask();

		// From Honeycomb on, plain execute runs tasks one at a time, so the thread pool is
		// requested explicitly there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mLoadSearchHotTask.execute();
		} else {
			mLoadSearchHotTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private LoadSearchHotTask mLoadSearchHotTask;

	private void cancelSearchHots() {
		if (mLoadSearchHotTask != null) {
			mLoadSearchHotTask.cancel(true);
			mLoadSearchHotTask = null;
		}
	}

	private class LoadSearchHotTask extends AsyncTask<String, Void, List<Search>> {

		@Override
		protected void onPostExecute(List<Search> result) {

			// A cancelled task drops its result.
			if (isCancelled()) {
				return;
			}

			if (mSearchHots != null) {
				mSearchHots.clear();
			} else {
				mSearchHots = new ArrayList<Search>();
			}

			if (result != null && result.size() > 0) {
				mSearchHots.addAll(result);
				// Keeps the first nine, e.g. 12 hot words become 9, by replacing the list with a
				// subList view.
				if (mSearchHots.size() > ITEM_MAX_NUM) {
					mSearchHots = mSearchHots.subList(0, ITEM_MAX_NUM);
				}
			}

			// Also reached with a null or empty result. In that case an empty array goes to the
			// search view, while addSearchHots leaves the grid's previous data in place.
			mMovieSearch.setSearchHots(mSearchHots.toArray(new Search[0]));
			addSearchHots();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<Search> doInBackground(String... params) {

			Search[] h = DataProxy.getInstance().getSearchHot();
			// A null response is passed on as null, which onPostExecute handles like an empty
			// list.
			return h == null ? null : Arrays.asList(h);
		}
	}

	private void addSearchHots() {

		if (mSearchHots == null || mSearchHots.size() == 0)
			return;
		mSearchHotAdapter.setData(mSearchHots);
	}
}
