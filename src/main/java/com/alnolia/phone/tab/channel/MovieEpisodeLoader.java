/*
 * Loads the episode list for a movie through DataProxy on a background AsyncTask and reports start
 * and result to an EpisodeLoadListener on the UI thread. Only one task is held at a time:
 * loadEpisodes cancels the previous task first, and a cancelled task delivers nothing.
 */
package com.alnolia.phone.tab.channel;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.logging.Logger;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;

public class MovieEpisodeLoader {
    private static Logger logger = Logger.getLogger(MovieEpisodeLoader.class);

    private Context context;
    private EpisodeLoadTask loadTask;
    private EpisodeLoadListener listener;

    public MovieEpisodeLoader(Context context, EpisodeLoadListener listener) {
        this.context = context;
        this.listener = listener;
    }


    /**
     * 根据电影ID加载剧集列表
     */
    @TargetApi(11)
    public void loadEpisodes(int movieId, int clanId) {
        // Cancelling first stops an earlier, slower request from reporting after a newer one;
        // cancel(true) also interrupts its running thread.
        cancelLoad();
        loadTask = new EpisodeLoadTask();
        if (Build.VERSION.SDK_INT < 11) {
            // movieId and clanId are passed in this order, and loadInBackground reads them back as
            // params[0] and params[1].
            loadTask.execute(movieId, clanId);
        } else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, movieId, clanId);
        }
    }

    public void cancelLoad() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * 电影剧集加载回调
     */
    public interface EpisodeLoadListener {
        /**
         * 开始加载时回调
         */
        public void onLoadStart();

        /**
         * 加载完成后回调
         */
        public void onLoadFinish(EpisodeList episodes);
    }

    private class EpisodeLoadTask extends AsyncTask<Integer, Void, EpisodeList> {

        @Override
        protected EpisodeList doInBackground(Integer... params) {
            return loadInBackground(params);
        }

        @Override
        protected void onPostExecute(EpisodeList episodes) {
            deliverEpisodes(episodes);
        }

        @Override
        protected void onPreExecute() {
            if (listener != null) {
                listener.onLoadStart();
            }
        }

        protected EpisodeList loadInBackground(Integer... params) {
            int movieId = params[0];
            int clanId = params[1];
            return DataProxy.getInstance().getMovieEpisodes(movieId, clanId, false);
        }

        protected void deliverEpisodes(EpisodeList episodes) {
            // A result that arrives after cancelLoad is dropped. A null listener is allowed and
            // just skips the callbacks.
            if (!isCancelled()) {
                if(listener != null){
                    listener.onLoadFinish(episodes);
                }
            }
        }

    }
}
