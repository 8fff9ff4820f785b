/*
 * Resolves one ad item to a local file on a pool thread and reports it on the main thread.
 * doInBackground sets the status field as it goes, and onPostExecute hands that status with the
 * path to the listener; an empty string, never null, marks failure.
 */
package com.alnolia.phone.advertisement.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.advertisement.Advertisement.AdvertisementUrlType;

import java.io.File;

/**
 * 把一条广告的文件取到本地，在主线程回调本地路径；路径为空表示失败，status 为失败原因
 */
public class ItemDownloadTask extends AsyncTask<Advertisement.Item, Void, String> {

	public interface ItemDownloadListener {
		void onResult(int status, String localPath);
	}

	public static final int RESULT_OK = 0;
	public static final int RESULT_NO_URL = 1;
	public static final int RESULT_DOWNLOAD_FAILED = 2;

	private ItemDownloadListener listener;
	private int status = RESULT_OK;

	public ItemDownloadTask(ItemDownloadListener listener) {
		this.listener = listener;
	}

	@TargetApi(11)
	public void startDownload(Advertisement.Item item) {
		if (Build.VERSION.SDK_INT < 11) {
			execute(item);
		} else {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item);
		}
	}

	@Override
	protected String doInBackground(Advertisement.Item... params) {
		Advertisement.Item item = params[0];
		if (item == null || TextUtils.isEmpty(item.fileUrl)) {
			status = RESULT_NO_URL;
			return "";
		}
		// A local item, or a fileUrl that is already an existing path, is used without
		// downloading; a local item whose file is gone fails instead of being fetched.
		if (item.urlType == AdvertisementUrlType.LOCAL || new File(item.fileUrl).exists()) {
			return new File(item.fileUrl).exists() ? item.fileUrl : fail();
		}
		try {
			AdvertisementDownloader downloader = AdvertisementDownloader.getInstance();
			downloader.downloadFile(item.fileUrl);
			String localPath = downloader.getCachePath(item.fileUrl);
			// downloadFile swallows its own errors, so success is judged only by the cache file
			// existing afterwards.
			return new File(localPath).exists() ? localPath : fail();
		} catch (Exception e) {
			return fail();
		}
	}

	private String fail() {
		status = RESULT_DOWNLOAD_FAILED;
		return "";
	}

	@Override
	protected void onPostExecute(String localPath) {
		if (listener != null) {
			listener.onResult(status, localPath);
		}
	}
}
