/*
 * Runs one topic-content fetch at a time on an AsyncTask. load cancels any earlier task and starts
 * a new one, on the shared thread pool where the platform allows it. The callback gets onStart on
 * the UI thread before the fetch, then onResult with whatever DataProxy returned, unless the task
 * was cancelled first.
 */
package com.alnolia.phone.tab.topic.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.logging.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.TopicContentBean;
import com.alnolia.phone.tab.channel.MovieEpisodeLoader;

public class TopicContentLoader {

    private static Logger logger = Logger.getLogger(MovieEpisodeLoader.class);
    
    public interface Callback {
        
        void onStart();
        
        void onResult(TopicContentBean result);        
    }
    
    private Context context;
    private Callback callback;
    
    private FetchTask task;
    
    public TopicContentLoader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void load(String topicId) {
        // Cancelling first keeps a result from an older request from reaching the callback after a
        // newer request has started.
        cancel();
        
        task = new FetchTask();
        // From Honeycomb on, plain execute runs tasks one after another on a single background
        // thread. THREAD_POOL_EXECUTOR lets this fetch run without queuing behind other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(topicId);
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, topicId);
        }
    } 
    
    public void cancel() {
        if (task != null) {
            // cancel(true) may interrupt the background thread. AsyncTask then calls onCancelled
            // instead of onPostExecute.
            task.cancel(true);
            task = null;
        }
    }
    
    private class FetchTask extends AsyncTask<String, Void, TopicContentBean> {
        @Override
        protected TopicContentBean doInBackground(String... params) {
            return fetchTopicContent(params);
        }

        @Override
        protected void onPreExecute() {
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        protected void onPostExecute(TopicContentBean result) {
            deliverResult(result);
        }

        protected TopicContentBean fetchTopicContent(String... params) {
        	// Runs on the background thread; params[0] is the topic id passed to load.
        	TopicContentBean item = DataProxy.getInstance().getTopicContentInfo(params[0]);
            return item;
        }

        protected void deliverResult(TopicContentBean result) {
            // Even if a cancelled task reaches this point, its result is dropped.
            if (!isCancelled() && callback != null) {
                callback.onResult(result);
            }
        }
    }
}
