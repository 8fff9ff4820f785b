/*
 * Caches ad video files on disk through the inherited BaseFileCache, using the "Video" directory
 * and "cache_" file prefix set in the constructor. download starts a background
 * DownloadAdvertisementTask for a movie. resolveLocalUrls later points items whose file is already
 * cached at the local copy.
 */
package com.alnolia.phone.advertisement.util;

import android.text.TextUtils;

import com.alnolia.logging.Log2;
import com.alnolia.phone.advertisement.util.DownloadAdvertisementTask.DownloadCallback;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.advertisement.Advertisement.AdvertisementUrlType;
import com.alnolia.phone.data.advertisement.Advertisement.Item;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class AdvertisementDownloader extends BaseFileCache {

	private static AdvertisementDownloader instance;

	private DownloadAdvertisementTask downloadTask;

	/**
	 * Ids of movies with a download in progress; an id leaves this list only when taskCallback
	 * reports that its task finished.
	 */
	private List<String> downloadingMovieIds = new ArrayList<String>();

	private DownloadCallback taskCallback = new DownloadCallback() {
		@Override
		public void onTaskFinished(String id) {
			downloadingMovieIds.remove(id);
		}
	};

	private AdvertisementDownloader() {
		dirName = "Video";
		filePrefix = "cache_";
	}

	public static AdvertisementDownloader getInstance() {
		if (null == instance) {
			instance = new AdvertisementDownloader();
		}
		return instance;
	}

	/**
	 * Changes the given object in place: a NET item whose cache file exists becomes LOCAL, with
	 * fileUrl set to the local path. Other items are left as they are.
	 */
	public Advertisement resolveLocalUrls(Advertisement adv) {
		if (null == adv) {
			return null;
		}
		Item[] items = adv.items;
		for (Item item : items) {
			String url = item.fileUrl;
			try {
				if (item.urlType == AdvertisementUrlType.NET) {
					String localUrl = getCachePath(url);
					File file = new File(localUrl);
					if (file.exists()) {
						item.urlType = AdvertisementUrlType.LOCAL;
						item.fileUrl = localUrl;
					}
				}
			} catch (UnsupportedEncodingException uee) {

			}
		}
		return adv;
	}

	public void download(Advertisement adv) {
		Log2.debug("downloadAdvertisement.start");
		if (null != adv) {
			String movieId = adv.movieId;
			// A movie that is already downloading is skipped. Otherwise any running task is
			// cancelled, since only one task is kept at a time.
			if (!TextUtils.isEmpty(movieId)
					&& !downloadingMovieIds.contains(movieId)) {
				downloadingMovieIds.add(movieId);
				if (null != downloadTask) {
					downloadTask.cancel(true);
					downloadTask = null;
				}
				downloadTask = new DownloadAdvertisementTask();
				downloadTask.setup(movieId, taskCallback);
				downloadTask.start(adv);
				Log2.debug("downloadAdvertisement.end");
			}
		}
	}

}
