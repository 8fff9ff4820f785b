/*
 * Fetches two advertisements on a background thread and hands them to a single registered
 * callback. Calling load stores the callback and starts a new AsyncTask after cancelling any task
 * still running. The task calls onLoadStarted before the fetch and onLoadFinished afterwards, both
 * on the main thread. The two ads are written into the loader's fields on the worker thread and
 * then read back when they are delivered.
 */
package com.alnolia.phone.tab.recommend;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.logging.Log2;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.advertisement.Advertisement;

public class AdLoader {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AdLoader instance;

    private Advertisement poster6Ad = null;
    private Advertisement poster10Ad = null;
    /**
     * Replaced on every load call. Because the previous task is cancelled first, only the latest
     * caller hears a result.
     */
    private AdLoadCallback listener;
    private AdLoadTask loadTask = null;

    private AdLoader() {
    }

    public static AdLoader getInstance() {
        if (instance == null) {
            instance = new AdLoader();
        }
        return instance;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startLoading() {
        Log2.debug("start load ad data.");
        // An AsyncTask that is cancelled runs onCancelled instead of onPostExecute, so at most one
        // task delivers ads.
        stopLoading();
        loadTask = new AdLoadTask();
        // From API 11, execute runs tasks one at a time on a shared serial executor. The thread
        // pool is therefore named explicitly so this fetch does not queue behind other tasks.
        if (Build.VERSION.SDK_INT < 11) {
            loadTask.execute();
        } else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void stopLoading() {
        if (loadTask != null && !loadTask.isCancelled()) {
            Log2.debug("stop load ad data.");
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    public void load(AdLoadCallback callback) {
        listener = callback;
        startLoading();
    }

    private class AdLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... ps) {
            return fetchAds(ps);
        }

        @Override
        protected void onPostExecute(Void result) {
            deliverAds(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (listener != null) {
                listener.onLoadStarted();
            }
        }

        protected Void fetchAds(final Void... params) {

            // Runs on a worker thread. The results stay in the loader's fields, which outlive the
            // task, so deliverAds reads them on the main thread.
            poster6Ad = DataProxy.getInstance().getPoster6Ad();
            poster10Ad = DataProxy.getInstance().getPoster10Ad();
            return null;
        }

        protected void deliverAds(final Void result) {
            if (listener != null) {
                listener.onLoadFinished(poster6Ad, poster10Ad);
            }
        }
    }

    public interface AdLoadCallback {
        void onLoadStarted();

        void onLoadFinished(Advertisement poster6Ad, Advertisement poster10Ad);
    }
}
