/*
 * Shows the saved startup ad now and refreshes it for the next launch. startLoading passes the
 * stored ad, possibly null, to the callback on the calling thread, then fetches a new ad in the
 * background; once its first image is cached, the item is rewritten to the local path and saved.
 * The fresh ad never reaches the callback.
 */
package com.alnolia.phone.advertisement.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.advertisement.Advertisement.AdvertisementUrlType;

import java.io.File;

/**
 * 启动广告：本次启动展示已保存的广告，同时在后台取新广告、缓存图片并保存，留给下次启动
 */
public class StartupAdTask extends AsyncTask<Void, Void, Advertisement> {

	private ResultCallback<Advertisement, String> callback;

	public StartupAdTask(ResultCallback<Advertisement, String> callback) {
		this.callback = callback;
	}

	@TargetApi(11)
	public void startLoading(boolean adEnabled) {
		if (adEnabled && callback != null) {
			callback.onResult(AdStorage.getInstance().getAd());
		}
		if (Build.VERSION.SDK_INT < 11) {
			execute();
		} else {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	protected Advertisement doInBackground(Void... params) {
		Advertisement ad = DataProxy.getInstance().getStartupAdvertisement();
		if (ad != null && ad.items != null && ad.items.length > 0 && ad.items[0] != null) {
			Advertisement.Item item = ad.items[0];
			try {
				StartupCache.getInstance().cacheImage(item.fileUrl);
				String localPath = StartupCache.getInstance().getCachePath(item.fileUrl);
				// If the image is not on disk after the download, the ad is returned unsaved and
				// the stored ad stays as it was.
				if (new File(localPath).exists()) {
					item.fileUrl = localPath;
					item.urlType = AdvertisementUrlType.LOCAL;
					AdStorage.getInstance().saveAd(ad);
					return ad;
				}
			} catch (Exception e) {
				return null;
			}
		} else if (ad != null) {
			// 服务端已无启动广告，下次启动不再展示旧的
			AdStorage.getInstance().clear();
		}
		return ad;
	}

	@Override
	protected void onPostExecute(Advertisement result) {
		// A null result covers both a failed request and an exception while caching.
		if (result == null && callback != null) {
			callback.onError("startup advertisement not loaded");
		}
	}
}
