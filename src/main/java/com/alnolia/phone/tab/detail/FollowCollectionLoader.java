/*
 * Loads a movie's follow record or collection record from local storage off the main thread and
 * hands it to a caller's callback. A request first stores its callback in the shared field for its
 * kind, then creates a task whose field initializer copies that callback. The task therefore keeps
 * its own caller even when a later request replaces the field. Each task calls onLoadStart before
 * the query and onLoadFinished with the record afterwards, both on the main thread, as AsyncTask
 * does.
 */
package com.alnolia.phone.tab.detail;

import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.data.local.BaseInfo;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.data.local.VideoFollowDao;

public class FollowCollectionLoader {
    private static FollowCollectionLoader instance;
    /**
     * The callback of the latest request per kind, which its task takes when it is made, so each
     * result goes to the caller that asked for it.
     */
    private LoadCallback followCallback;
    private LoadCallback collectionCallback;
    
    /**
     * Creates the single loader on the first call and returns that same instance on every later
     * call.
     */
    public static FollowCollectionLoader getInstance() {
        if (instance == null) {
            instance = new FollowCollectionLoader();
        }
        return instance;
    }
    

    /**
     * The callback is stored before the task is created because the task reads followCallback when
     * it is constructed; swapping the two steps would give the task the previous request's
     * callback.
     */
    public void requestFollow(int movieId,LoadCallback callback) {
        this.followCallback = callback;
        if (Build.VERSION.SDK_INT < 11) {
            new FollowTask().execute(new Integer[]{movieId});
        } else {
            // From API 11, plain execute runs tasks one at a time, so the thread pool executor
            // lets follow and collection queries run side by side.
            new FollowTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{movieId});
        }
    }
    
    public void requestCollection(int movieId, LoadCallback callback) {
        this.collectionCallback = callback;
        if (Build.VERSION.SDK_INT < 11) {
            new CollectionTask().execute(new Integer[]{movieId});
        } else {
            new CollectionTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{movieId});
        }
    }
    
    public class FollowTask extends AsyncTask {
        /**
         * Read from the outer loader once, when requestFollow creates this task.
         */
        private final LoadCallback callback = followCallback;

        @Override
        protected Object doInBackground(Object... params) {
            // The Integer[] passed to execute arrives as the varargs array itself, so the cast
            // holds; only its first element, the movie id, is used.
            return queryFollow((Integer[]) params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            notifyFollow((BaseInfo) result);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onLoadStart();
            }
        }
        
        /**
         * Runs on the worker thread with a fresh DAO for each query; movieId must hold at least
         * one element.
         */
        protected BaseInfo queryFollow(Integer... movieId) {
            VideoFollowDao followDao = new VideoFollowDao();
            BaseInfo movieInfo = followDao.getVideoFollow(movieId[0]);
            return movieInfo;
        }

        /**
         * The task's own callback fires once, so a newer request's result still reaches its
         * caller.
         */
        protected void notifyFollow(BaseInfo result) {
            if (!isCancelled() && callback != null) {
                callback.onLoadFinished(result);
                followCallback = null;
            }
        }
    }
    
    public class CollectionTask extends AsyncTask {
        /**
         * Taken from collectionCallback when requestCollection creates this task, by the same rule
         * as FollowTask.
         */
        private final LoadCallback callback = collectionCallback;

        @Override
        protected Object doInBackground(Object... params) {
            return queryCollection((Integer[]) params);
        }
        
        @Override
        protected void onPostExecute(Object result) {
            notifyCollection((BaseInfo) result);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (callback != null) {
                callback.onLoadStart();
            }
        }
        
        protected BaseInfo queryCollection(Integer... movieId) {
            VideoCollectionDao collectionDao = new VideoCollectionDao();
            BaseInfo movieInfo = collectionDao.getVideoCollection(movieId[0]);
            return movieInfo;
        }

        /**
         * Same rule as for follow results.
         */
        protected void notifyCollection(BaseInfo result) {
            if (!isCancelled() && callback != null) {
                callback.onLoadFinished(result);
                collectionCallback = null;
            }
        }
    }
    
    /**
     * Implemented by callers; onLoadStart runs before the lookup and onLoadFinished receives the
     * record, both on the main thread.
     */
    public interface LoadCallback {
        void onLoadStart();
        void onLoadFinished(BaseInfo baseInfo);
    }
}
