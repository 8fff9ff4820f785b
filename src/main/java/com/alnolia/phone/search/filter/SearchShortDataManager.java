/*
 * Keeps one shared holder for the search filter data: the last loaded category and the values of
 * its filter named "t". loadFilterInfo cancels any earlier request and starts an AsyncTask that
 * builds the search URL from the encoded key and fetches the category through DataProxy. It then
 * stores the result, extracts its "t" values and notifies the caller's callback.
 * setCurrentFilterValueSelect marks one of those values as selected on a background task.
 */
package com.alnolia.phone.search.filter;

import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.search.filter.data.SearchShortCategory;
import com.alnolia.phone.search.filter.data.SearchShortFilter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SearchShortDataManager {

	/**
	 * Created lazily by getInstance and held in a static field, so the category, filter values and
	 * callback outlive any one screen.
	 */
	private static SearchShortDataManager instance;
	private String mSearchKey; //  搜索关键字
	private SearchShortFilter.NamedValue[] filterValues;//当前标签的过滤器
	
	private SearchShortCategory mCategory;

	private AsyncLoadFilterInfo mLoadTask; // 当前的加载任务
	

	public static SearchShortDataManager getInstance() {
		if (instance == null) {
			instance = new SearchShortDataManager();
		}
		return instance;
	}

	private SearchShortDataManager() {
	}

	/**
	 * 加载过滤器信息
	 */
	public void loadFilterInfo(String searchKey, LoadCallBack callBack) {
		mLoadCallBack = callBack;
		mSearchKey = searchKey;  //搜索的关键字
		// cancel(false) lets a running fetch finish, but a cancelled task does not run
		// onPostExecute, so only the newest request updates the category and reaches the callback.
		if (mLoadTask != null) {
			mLoadTask.cancel(false);
		}
		mLoadTask = new AsyncLoadFilterInfo();
		// From API 11 on, plain execute runs tasks one at a time, so the pool executor is named to
		// let this load run beside other AsyncTasks.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			mLoadTask.execute(mSearchKey);
		} else {
			mLoadTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, mSearchKey);
		}
	}

	/**
	 * 加载本地过滤器文件
	 * 
	 * @return
	 */
	private SearchShortCategory loadLocalSearchShortDocument() {
		SearchShortCategory category = null;
		try {
			// Reads the asset into memory in 1024-byte chunks, then parses the whole text as JSON;
			// any exception leaves the result null.
			byte[] localData = new byte[1024];

			AssetManager am = PhoneKankanApplication.appContext.getAssets();
			InputStream in = am.open("search_filter.html");
			ByteArrayOutputStream boa = new ByteArrayOutputStream();
			int readCount = -1;

			while ((readCount = in.read(localData)) != -1) {
				boa.write(localData, 0, readCount);
			}
			boa.flush();

			String localNetResult = boa.toString();
			Gson gson = new Gson();

			if (localNetResult != null) {
				category = gson.fromJson(localNetResult, SearchShortCategory.class);
			} else {
				category = null;
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return category;
	}

	/**
	 * 刷新标签下的过滤条件
	 *
	 * @param category
	 */
	public void filterChannelTab(SearchShortCategory category) {

		// Takes the values of the first filter named "t"; if no filter has that name, the earlier
		// values are kept. For filters named x and t, the second one's values are stored.
		if (category == null || null == category.filter) {
			return;
		}

		for (SearchShortFilter filter : category.filter) {
			if (filter.name.equals("t")) {
				setFilterValues(filter.values);
				return ;
			}
		}
		return ;
	}

	public SearchShortFilter.NamedValue[] getFilterValues() {
		return filterValues;
	}

	private void setFilterValues(SearchShortFilter.NamedValue[] values) {
		this.filterValues = values;
	}

	/**
	 * 设置是否选中
	 * @param position
	 */
	public void setCurrentFilterValueSelect(int position)
	{
		// The position travels as a string and is parsed back inside the task.
		if (android.os.Build.VERSION.SDK_INT < 11) {
			new SetFilterTask().execute(String.valueOf(position));
		} else {
			new SetFilterTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, String.valueOf(position));
		}
	}

	public class SetFilterTask extends AsyncTask<String,Void,Void>{
		@Override
		protected Void doInBackground(String... params) {
			// Runs off the main thread on the shared category, which a finishing load may
			// replace at the same time.
			setFilterValueSelectByIndex(Integer.valueOf(params[0]));
			return null;
		}
	}


	/**
	 * 设置当前频道tab选中
	 * @param position
	 */
	private void setFilterValueSelectByIndex(int position)
	{
		// Nothing changes while no category has loaded; otherwise only the first filter named "t"
		// receives the selection.
		if (mCategory == null || mCategory.filter == null) {
			return ;
		}

		for (int i = 0; i < mCategory.filter.length; i++) {

			SearchShortFilter filter = mCategory.filter[i];

			if (filter.name.equals("t")) {
				filter.setSelectedValue(position);
				return;
			}
		}
		return ;
	}

	public SearchShortCategory getCategory() {
		return mCategory;
	}

	public void setCategory(SearchShortCategory mCategory) {
		this.mCategory = mCategory;
	}

	// call back
	private LoadCallBack mLoadCallBack;

	public interface LoadCallBack
	{
		void onLoadCompleted(SearchShortCategory category);
		void onStartLoad();
	}

	public class AsyncLoadFilterInfo extends
			AsyncTask<String, Void, SearchShortCategory> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// onStartLoad runs on the main thread before the fetch starts.
			if (mLoadCallBack != null) {
				mLoadCallBack.onStartLoad();
			}
		}

		@Override
		protected SearchShortCategory doInBackground(String... params) {

		    // The category is stored and the "t" values updated on the main thread, just before
		    // the callback runs.
		    String searchUrl = DataProxy.getInstance().getSearchURL(Uri.encode(params[0]));

			SearchShortCategory mCategory = DataProxy.getInstance().getSearchCategory(searchUrl);

			return mCategory;
		}

		@Override
		protected void onPostExecute(SearchShortCategory result) {

			if (isCancelled()) {
				return;
			}

			// A null result still replaces the stored category, while filterChannelTab returns
			// early and leaves the earlier "t" values in place.
			setCategory(result);

			filterChannelTab(result);

			if (mLoadCallBack != null) {
				mLoadCallBack.onLoadCompleted(result);
			}
		}
	}
}
