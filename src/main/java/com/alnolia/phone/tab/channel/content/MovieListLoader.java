/*
 * Loads one page of movies for a list adapter in a background AsyncTask and reports the outcome
 * through the caller's Handler. loadMovies clears the pending batch (and, on a first load, the
 * adapter) and starts a task, cancelling any task still running. When the task finishes without
 * being cancelled, onMovieListLoaded stores the result, fills the batch and sends message 0 for a
 * non-empty page. Otherwise it sends message 1 with arg1 set to 101 for an empty page or 102 for
 * no result. notifyAdapter then appends the batch on the handler's thread. Call setPageIndex and
 * setChannelType first, because the task reads both from fields.
 */
package com.alnolia.phone.tab.channel.content;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.alnolia.phone.data.Category;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.alnolia.phone.player.PlayerDataMapper;
import com.alnolia.phone.tab.channel.MovieListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MovieListLoader {
	private BaseAdapter adapter;
	private Handler handler;
	private MovieLoadTask loadTask;
	private int pageIndex;
	/**
	 * Each request asks for 12 movies.
	 */
	private int pageSize = 12;
	private boolean refreshFlag;
	private MovieList movieList;
	private List<Movie> movies;
	private int totalCount;
	private String channelType;

	public MovieListLoader(BaseAdapter adapter, Handler handler) {
		this.adapter = adapter;
		this.handler = handler;
		movies = new ArrayList<Movie>();
		totalCount = 0;
	}

	public int getTotalPages() {
		if (movieList == null) {
			return 0;
		}
		return movieList.totalPages;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void loadMovies(String url, Category category, int pageIndex,
			boolean first, boolean isForceRefreh, boolean firstLoad) {
		refreshFlag = isForceRefreh;
		movies.clear();

		if (first) {
			((MovieListAdapter) adapter).clearMovies();
			totalCount = 0;

			startTask(url, category);
		} else {
			startTask(url, category);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startTask(String url, Category category) {

		cancelTask();
		loadTask = new MovieLoadTask();
		// On API 11 and later, executeOnExecutor with the thread pool lets this task run alongside
		// other AsyncTasks instead of queuing behind them on the default serial executor.
		if (Build.VERSION.SDK_INT < 11) {
			loadTask.execute(url, category);
		} else {
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url,
					category);
		}

	}

	public void cancelTask() {
		if (loadTask != null) {
			// cancel(true) also interrupts the worker thread. onResult checks isCancelled, so a
			// late result is dropped.
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	public void release() {
		cancelTask();
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
	}

	public void notifyAdapter(final String channel) {
		// An empty batch posts nothing.
		if (movies.size() == 0) {
			return;
		}
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					if (adapter != null) {
						((MovieListAdapter) adapter).appendMovies(movies,
								channel);

					}
				}
			});
		}

	}

	private void onMovieListLoaded(MovieList movieList) {
		this.movieList = movieList;
		int loadMovie = 102; // 无效结果

		if (this.movieList != null) {
			// A response with no total is treated as a single page holding every returned item.
			// With 7 items that gives totalItems 7, itemsPerPage 7 and totalPages 1. If items is
			// null here, this step is skipped.
			if (this.movieList.totalItems == 0 && this.movieList.items != null) {
				this.movieList.totalItems = this.movieList.items.length;
				this.movieList.itemsPerPage = this.movieList.totalItems;
				this.movieList.pageIndex = 1;
				this.movieList.totalPages = 1;
			}

			totalCount = this.movieList.totalItems;

			if (this.movieList.items != null) {
				List<Movie> datas = Arrays.asList(this.movieList.items);

				movies.addAll(datas);

				if (this.movieList.items.length == 0) {
					loadMovie = 101; // 成功但无数据
				} else {
					loadMovie = 100; // 成功且有数据
				}

			}

		}

		if (handler != null) {
			if (loadMovie == 100) {
				handler.sendEmptyMessage(0);

			} else {
				Message msg = handler.obtainMessage(1, loadMovie, -1);
				handler.sendMessage(msg);
			}
		}
	}

	private class MovieLoadTask extends AsyncTask<Object, Integer, MovieList> {

		@Override
		protected MovieList doInBackground(Object... params) {

			return fetchMovies(params);
		}

		protected MovieList fetchMovies(Object... params) {
			String url = (String) params[0];

			Category category = (Category) params[1];
			if (!(channelType != null && channelType.equals("add_custom"))) {// 非用户自定义
				// Outside add_custom, a null URL or a pageIndex below 1 makes the background work
				// throw.
				if (url == null || pageIndex <= 0) {
					throw new IllegalArgumentException(
							"category is xxxnull or mPageIndex is out of bounds.");
				}
			}

			MovieList movieList;
			// vip goes through the vip request, and PlayerDataMapper turns its result into a
			// MovieList for this page index and size.
			if ("vip".equals(channelType)) {

				return PlayerDataMapper.toMovieList(DataProxy
						.getInstance()
						.getVipMovies(url, category, pageIndex, pageSize,
								refreshFlag), pageIndex, pageSize);
			} else {

				movieList = DataProxy.getInstance().getMovies(url, category,
						pageIndex, pageSize, channelType, refreshFlag);
			}

			return movieList;
		}

		protected void onResult(MovieList movieList) {

			if (isCancelled()) {
				return;
			}

			onMovieListLoaded(movieList);
		}

		@Override
		protected void onPostExecute(MovieList result) {

			onResult(result);
		}
	}

	public void setChannelType(String channelType) {
		this.channelType = channelType;
	}

}
