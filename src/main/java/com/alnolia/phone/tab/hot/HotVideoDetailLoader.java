/*
 * Loads one hot video's details on a background AsyncTask and reports to a LoadCallback: onStart
 * runs on the main thread before the fetch, and onSuccess receives the fetched Movie after it.
 */
package com.alnolia.phone.tab.hot;

import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;

public class HotVideoDetailLoader {
	public static HotVideoDetailLoader instance;
	/**
	 * Every task shares this field, and each loadDetail call replaces it, so a task started by an
	 * earlier call reports to the newest callback.
	 */
	private LoadCallback callback;

	public static HotVideoDetailLoader getInstance() {
		if (instance == null)
			instance = new HotVideoDetailLoader();
		return instance;
	}

	public void loadDetail(int id, LoadCallback callback) {
		this.callback = callback;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			new DetailTask().execute(id);
		else
			new DetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					id);
	}
	
	private class DetailTask extends AsyncTask<Integer, Void, Movie> {

		@Override
		protected void onPreExecute() {
			if (callback != null)
				callback.onStart();
		}

		@Override
		protected Movie doInBackground(Integer... params) {
			return fetchMovie(params);
		}

		@Override
		protected void onPostExecute(Movie data) {
			deliver(data);
		}

		protected Movie fetchMovie(Integer... params) {
			int id = params[0];
			return DataProxy.getInstance().getHotVideoDetail(id);
		}

		protected void deliver(Movie movie) {
			// A cancelled task delivers nothing; otherwise onSuccess gets whatever the data proxy
			// returned, with no null check here.
			if (!isCancelled() && callback != null)
				callback.onSuccess(movie);
		}
	}

	public interface LoadCallback {
		
		void onStart();

		void onSuccess(Movie movie);
	}
}
