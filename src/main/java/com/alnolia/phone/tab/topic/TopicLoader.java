/*
 * Runs a topic fetch off the UI thread and reports to a Callback. execute cancels any task still
 * held, then starts a new AsyncTask. Its onPreExecute fires onLoadStarted, its background step
 * asks DataProxy for the TopicBean, and its onPostExecute passes the result, possibly null, to
 * onLoadFinished unless cancelled.
 */
package com.alnolia.phone.tab.topic;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.logging.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.TopicBean;
import com.alnolia.phone.tab.channel.MovieEpisodeLoader;

public class TopicLoader {
    private static Logger LOG = Logger.getLogger(MovieEpisodeLoader.class);
    private Context context;
    private TopicFetchTask task;

    /**数据请求回调接口*/
    private Callback callback;

    public TopicLoader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /** 开始请求数据 */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void execute() {
        cancel();
        task = new TopicFetchTask();

        // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a single background
        // thread. The thread pool executor lets this fetch run alongside other tasks instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void cancel() {
        if (task != null) {
            // cancel(true) may interrupt the fetch thread. Once a task is cancelled, AsyncTask
            // skips onPostExecute, so the callback never gets that result.
            task.cancel(true);
            task = null;
        }
    }

    /**请求网络数据，返回数据模型*/
    private class TopicFetchTask extends AsyncTask<Void, Void, TopicBean> {
        @Override
        protected void onPreExecute() {
            // Runs on the thread that called execute, before the fetch starts.
            if (callback != null) {
                callback.onLoadStarted();
            }
        }

        @Override
        protected TopicBean doInBackground(Void... params) {
            return DataProxy.getInstance().getTopicInfo();
        }

        @Override
        protected void onPostExecute(TopicBean data) {
            if (!isCancelled() && callback != null) {
                callback.onLoadFinished(data);
            }
        }
    }

    /**请求回调接口*/
    public interface Callback {
        void onLoadStarted();

        void onLoadFinished(TopicBean data);
    }
}
