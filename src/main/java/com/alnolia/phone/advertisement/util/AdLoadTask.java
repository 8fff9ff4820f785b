/*
 * Fetches one advertisement off the main thread and hands it to an AdLoadListener on the main
 * thread. A caller builds the task with the request values and then calls startLoad with the ad
 * type. onPreExecute fires onStart, doInBackground picks the source by type, and onPostExecute
 * passes the result, possibly null, to onLoaded. Offline ads come from rows saved at download time
 * or else from the server, and their durations and indexes are normalised before local paths are
 * filled in.
 */
package com.alnolia.phone.advertisement.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.data.local.OfflineAdInfo;
import com.alnolia.data.local.OfflineAdInfoDao;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.advertisement.Advertisement.AdType;

import java.util.List;

/**
 * 后台加载一条广告，开始时和加载完成后在主线程回调。前三个参数依次作为广告请求的
 * movieid、channelid 和影片类型；partId 只用于离线广告。
 */
public class AdLoadTask extends AsyncTask<Void, Void, Advertisement> {

	public interface AdLoadListener {
		void onStart();

		void onLoaded(Advertisement advertisement);
	}

	private String movieId;
	private String channelId;
	private String movieType;
	private int partId;
	private long videoDuration;
	private AdLoadListener listener;
	private AdType adType;

	public AdLoadTask(String movieId, String channelId, String movieType, int partId,
			long videoDuration, AdLoadListener listener) {
		this.movieId = movieId;
		this.channelId = channelId;
		this.movieType = movieType;
		this.partId = partId;
		this.videoDuration = videoDuration;
		this.listener = listener;
	}

	/**
	 * An AsyncTask runs only once, so each load needs a new instance. From API 11 on, the thread
	 * pool lets several ad loads run at once instead of queuing on the default serial executor.
	 */
	@TargetApi(11)
	public void startLoad(AdType adType) {
		this.adType = adType;
		if (Build.VERSION.SDK_INT < 11) {
			execute();
		} else {
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onStart();
		}
	}

	@Override
	protected Advertisement doInBackground(Void... params) {
		AdvertisementManager manager = AdvertisementManager.getInstance();
		switch (adType) {
		case FLASH_AD:
			return manager.getFrontVideoAdWithDuration(movieId, channelId, movieType, videoDuration);
		case OFFLINE_AD:
			return loadOfflineAd();
		case PAUSE_IMG_AD:
			return manager.getPauseVideoAd(movieId, channelId, movieType);
		// Any other type gives null, which still reaches onLoaded.
		default:
			return null;
		}
	}

	@Override
	protected void onPostExecute(Advertisement result) {
		if (listener != null) {
			listener.onLoaded(result);
		}
	}

	/**
	 * 先取下载时保存的离线广告，没有时再向服务器请求；时长换算成毫秒，已缓存的文件换成本地路径
	 */
	private Advertisement loadOfflineAd() {
		Advertisement ad = null;
		List<OfflineAdInfo> infos = new OfflineAdInfoDao().get(movieId, partId);
		if (infos != null && infos.size() > 0) {
			ad = new Advertisement();
			ad.movieId = movieId;
			ad.partId = partId;
			ad.items = new Advertisement.Item[infos.size()];
			for (int i = 0; i < infos.size(); i++) {
				ad.items[i] = toItem(infos.get(i));
			}
		} else {
			ad = DataProxy.getInstance().getOfflineAd(movieId, channelId, movieType);
		}
		// Saved rows and a server reply both end up here; an ad without an items array is treated
		// as no ad.
		if (ad == null || ad.items == null) {
			return null;
		}
		ad.mAdType = AdType.OFFLINE_AD;
		for (int i = 0; i < ad.items.length; i++) {
			Advertisement.Item item = ad.items[i];
			// Durations of 1000 or less are taken as seconds: an adTime of 15 becomes 15000 ms,
			// while 5000 is kept as milliseconds.
			if (item.adTime <= 1000) {
				item.adTime = item.adTime * 1000;
			}
			// Index is reset to the array position, whatever order the rows or the reply gave.
			item.index = i;
		}
		return AdvertisementDownloader.getInstance().resolveLocalUrls(ad);
	}

	private static Advertisement.Item toItem(OfflineAdInfo info) {
		Advertisement.Item item = new Advertisement.Item();
		item.fileUrl = info.fileUrl;
		item.adTime = info.adTime;
		item.startLink = info.startLink;
		item.endLink = info.endLink;
		item.clickLink = info.clickLink;
		item.packageUrl = info.packageUrl;
		item.thirdLink = info.thirdLink;
		item.sendType = info.sendType;
		item.startPv = info.startPv;
		item.endPv = info.endPv;
		item.cmDlLink = info.cmDlLink;
		item.dlLink = info.dlLink;
		item.sdkType = info.sdkType;
		try {
			// A missing or non-numeric area code, null included, makes parseLong throw, so the
			// item falls back to 0.
			item.areano = Long.parseLong(info.areano);
		} catch (NumberFormatException e) {
			item.areano = 0;
		}
		return item;
	}
}
