/*
 * AsyncTask that downloads the file of every NET item of one Advertisement in the background
 * through AdvertisementDownloader. Afterwards, on the main thread, it passes the movie id to the
 * callback unless the task was cancelled. setup must run before start, so that the id and callback
 * are set when the task finishes.
 */
package com.alnolia.phone.advertisement.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.logging.Logger;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.advertisement.Advertisement.AdvertisementUrlType;
import com.alnolia.phone.data.advertisement.Advertisement.Item;

public class DownloadAdvertisementTask extends
		AsyncTask<Advertisement, Void, Void> {

	private Logger logger = Logger
			.getLogger(DownloadAdvertisementTask.class);

	private String movieId;

	private DownloadCallback callback;

	@Override
	protected Void doInBackground(Advertisement... params) {
		return downloadItems(params);
	}

	@Override
	protected void onPostExecute(Void result) {
		onDownloadFinished(result);
	}

	public void setup(String movieId, DownloadCallback callback) {
		this.movieId = movieId;
		this.callback = callback;
	}

	protected Void downloadItems(Advertisement... params) {
		if (null != params && null != params[0] && params.length > 0) {
			Advertisement adv = params[0];
			Item[] advertisItems = adv.items;
			if (advertisItems != null) {
				// The try wraps the whole loop, so the first failing download skips all remaining
				// items.
				try {
					for (int i = 0, len = advertisItems.length; i < len; i++) {
						Item item = advertisItems[i];
						if (item.urlType == AdvertisementUrlType.NET) {
							AdvertisementDownloader.getInstance().downloadFile(
									item.fileUrl);
						}
					}
				} catch (Exception e) {
	
				}
			}
		}
		return null;
	}

	protected void onDownloadFinished(Void params) {
		if (!isCancelled() && callback != null) {
			callback.onTaskFinished(movieId);
		}
	}

	@TargetApi(11)
	public void start(Advertisement adv) {
		// Below API 11 plain execute is used; from 11 on, the thread pool executor is named so
		// that tasks run in parallel rather than one at a time.
		if (Build.VERSION.SDK_INT < 11) {
			execute(adv);
		} else {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, adv);
		}
	}

	public interface DownloadCallback {
		void onTaskFinished(String id);
	}

	public enum REQEUST_TYPE {
		DOWN, CLICK, START, END
	}
}
