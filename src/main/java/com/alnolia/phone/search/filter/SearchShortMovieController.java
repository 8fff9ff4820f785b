/*
 * Loads one page of short-movie search results on a background AsyncTask and reports the outcome
 * through the caller's Handler. setPageIndex should come before loadMovieInfo, because the task
 * reads mPageIndex when it runs. loadMovieInfo clears the pending list, optionally clears the
 * adapter and totals, and replaces any running task. When the task finishes, onLoadComplete stores
 * the totals, fills mMovieInfoList and sends MSG_LOAD_COMPLETE or MSG_LOAD_ERROR with an error
 * code in arg1. updateMovieInfoList then pushes the list into the adapter.
 */
package com.alnolia.phone.search.filter;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.search.SearchMovieData;
import com.alnolia.phone.data.search.SearchMovieShortData;
import com.alnolia.phone.search.SearchShortMovieAdapter;
import com.alnolia.phone.search.filter.data.SearchShortCategory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchShortMovieController {
    /**
     * The error codes travel as arg1 of MSG_LOAD_ERROR.
     */
    public static final int ERROR_CODE_NO_ERROR = 100;
    public static final int ERROR_CODE_RESOURCE_NOT_FOUND = 101;
    public static final int ERROR_CODE_NETWORK_ERROR = 102;
    public static final int MSG_LOAD_COMPLETE = 0;
    public static final int MSG_LOAD_ERROR = 1;

    /**
     * Must be a SearchShortMovieAdapter, since loadMovieInfo and updateMovieInfoList cast it to
     * that type.
     */
    private BaseAdapter mAdapter;

    private List<SearchMovieShortData> mMovieInfoList;
    private int mTotalCount;
    private int mTotalPages;
    private LoadSearchShortTask mLoadShortMovieTask;
    private SearchMovieData mMovieLists;
    private Handler mHandler;
    private int mPageIndex;
    private boolean mIsFilter;

    public SearchShortMovieController(BaseAdapter adapter, Handler handler) {

        mAdapter = adapter;
        mHandler = handler;
        mMovieInfoList = new ArrayList<SearchMovieShortData>();
        mTotalCount = 0;
        mTotalPages = 0;
    }

    public int getTotalPage() {
        return mTotalPages;
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public int getLastIndex() {
        int count = mMovieInfoList.size();
        // The list holds only the latest page, so, for example, 10 loaded items give 9 and an
        // empty list gives -1.
        return count == mTotalCount ? mTotalCount - 1 : count - 1;
    }

    public void setPageIndex(int index) {
        mPageIndex = index;
    }

    public void loadMovieInfo(String url, SearchShortCategory category, boolean force,boolean isFilter) {
        mIsFilter = isFilter;
        // Cleared on every call, so the list holds only the next page's items; force also empties
        // the adapter and resets the totals.
        mMovieInfoList.clear();
        if (force) {
            ((SearchShortMovieAdapter)mAdapter).clear();
            mTotalCount = 0;
            mTotalPages = 0;
            runTask(url,category);
        } else {
            runTask(url,category);
        }
    }

    @TargetApi(11)
    private void runTask(String url, SearchShortCategory category) {
        cancelTask();

        mLoadShortMovieTask = new LoadSearchShortTask();
        // From API 11 on, plain execute runs AsyncTasks one at a time, so the thread pool executor
        // is used to let this task run alongside others.
        if (Build.VERSION.SDK_INT < 11) {
            mLoadShortMovieTask.execute(url,category);
        } else {
            mLoadShortMovieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url,category);
        }
    }

    public void cancelTask() {
        if (mLoadShortMovieTask != null) {
            // onPostExecute checks isCancelled, so a replaced task's result is dropped.
            mLoadShortMovieTask.cancel(true);
            mLoadShortMovieTask = null;
        }
    }

    public void updateMovieInfoList() {
        if (mMovieInfoList.size() == 0) {
            return;
        }

        if (mHandler != null) {
            // The adapter is updated on the handler's thread; an empty list posts nothing.
            mHandler.post(new Runnable() {
                @Override
                public void run () {
                    if (mAdapter != null) {
                        ((SearchShortMovieAdapter)mAdapter).addShortMovies(mMovieInfoList);
                    }
                }
            });
        }
    }

    private void onLoadComplete(SearchMovieData data) {
        mMovieLists = data;

        // A null response or null item array stays a network error, an empty array becomes not
        // found, and only a non-empty array counts as success. The totals update whenever the
        // response is non-null.
        int errorCode = ERROR_CODE_NETWORK_ERROR;
        if (mMovieLists != null) {
            mTotalCount = mMovieLists.shortTotal;
            mTotalPages = mMovieLists.totalPages;
            if (mMovieLists.itemsShort != null) {
                if (mMovieLists.itemsShort.length == 0) {
                    errorCode = ERROR_CODE_RESOURCE_NOT_FOUND;
                } else {
                    List<SearchMovieShortData> movies = Arrays.asList(mMovieLists.itemsShort);
                    mMovieInfoList.addAll(movies);
                    errorCode = ERROR_CODE_NO_ERROR;
                }
            }
        }

        if (mHandler != null) {
            if (errorCode == ERROR_CODE_NO_ERROR) {
                mHandler.sendEmptyMessage(MSG_LOAD_COMPLETE);

            } else {
                Message msg = mHandler.obtainMessage(MSG_LOAD_ERROR, errorCode, -1);
                mHandler.sendMessage(msg);
            }
        }
    }

    private class LoadSearchShortTask extends AsyncTask<Object, Void, SearchMovieData> {
        @Override
        protected SearchMovieData doInBackground(Object... params) {
            // mPageIndex and mIsFilter are read on the background thread when the task runs, not
            // when it is created.
            return DataProxy.getInstance().getFilterSearchMovies((String)params[0],(SearchShortCategory)params[1],mPageIndex,mIsFilter);
        }

        @Override
        protected void onPostExecute(SearchMovieData result) {
            if (!this.isCancelled()) {
                onLoadComplete(result);
            }
        }
    }
}
