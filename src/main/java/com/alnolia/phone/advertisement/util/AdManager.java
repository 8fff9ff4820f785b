/*
 * Process-wide holder of advertisement state for playback and for the quit dialog. Callers store
 * the preroll and offline ads and the pause-ad request values through setters and read counts and
 * durations back; the enabled flag gates only the preroll ad. The quit ad is fetched by preloadAd
 * on a worker thread, and its ad, image path and flags are replaced together on the main thread,
 * so isAdAvailable, getAdUrl and the report methods see one result.
 */
package com.alnolia.phone.advertisement.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.advertisement.Advertisement;

import java.io.File;

/**
 * 当前播放的广告状态：片前广告、暂停广告及其请求参数，以及退出对话框的广告
 */
public class AdManager {

	/** 暂停广告没有条目时，隔多少秒再请求 */
	private static final int PAUSE_AD_INTERVAL = 10;

	private static AdManager instance;

	private volatile boolean enabled = false;
	private volatile Advertisement flashAd;
	private volatile Advertisement offlineAd;
	/**
	 * Three nulls until setUrls is called; then the movie id and the two channel strings, in that
	 * order.
	 */
	private String[] urls = new String[3];

	private volatile Advertisement quitAd;
	private volatile String quitAdPath;
	private boolean quitAdShown = false;
	private boolean quitAdLoading = false;

	private AdManager() {
	}

	public static synchronized AdManager getInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
		return instance;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setFlashAd(Advertisement flashAd) {
		this.flashAd = flashAd;
	}

	/**
	 * 广告关闭时返回 null
	 */
	public Advertisement loadFlashAd(Context context) {
		// The context argument is not read, which is why the count and duration getters pass null.
		return enabled ? flashAd : null;
	}

	public int getFlashCount() {
		Advertisement ad = loadFlashAd(null);
		return ad != null && ad.items != null ? ad.items.length : 0;
	}

	/**
	 * 各条片前广告时长之和，单位毫秒
	 */
	public int getFlashDuration() {
		int duration = 0;
		Advertisement ad = loadFlashAd(null);
		if (ad != null && ad.items != null) {
			for (Advertisement.Item item : ad.items) {
				if (item != null) {
					// A plain sum: items of 15000 and 5000 give 20000; null items add nothing.
					duration += item.adTime;
				}
			}
		}
		return duration;
	}

	public void setOfflineAd(Advertisement offlineAd) {
		this.offlineAd = offlineAd;
	}

	public Advertisement getOfflineAd() {
		return offlineAd;
	}

	/**
	 * 记下请求暂停广告的三个参数：影片 id、频道、类型
	 */
	public void setUrls(String movieId, String channelName, String channelName2) {
		urls = new String[] { movieId, channelName, channelName2 };
	}

	public String[] getUrls() {
		return urls;
	}

	public int getInterval() {
		return PAUSE_AD_INTERVAL;
	}

	public int getOfflineCount() {
		// The volatile field is read once so the null check and the length read use the same
		// object.
		Advertisement ad = offlineAd;
		return ad != null && ad.items != null ? ad.items.length : 0;
	}

	/**
	 * 暂停广告第 index 条的展示秒数，取不到时用请求间隔
	 */
	public int getOfflineTime(int index) {
		Advertisement ad = offlineAd;
		// A bad index, a null item or a time of zero or less falls back to PAUSE_AD_INTERVAL, i.e.
		// 10.
		if (ad != null && ad.items != null && index >= 0 && index < ad.items.length
				&& ad.items[index] != null && ad.items[index].adTime > 0) {
			return ad.items[index].adTime;
		}
		return PAUSE_AD_INTERVAL;
	}

	/** 退出广告的图片已在本地 */
	public boolean isAdAvailable() {
		String path = quitAdPath;
		// All three must hold, so an ad whose image failed to download counts as unavailable.
		return quitAd != null && !TextUtils.isEmpty(path) && new File(path).exists();
	}

	public boolean hasAdShown() {
		return quitAdShown;
	}

	public String getAdUrl() {
		return quitAdPath;
	}

	public void onAdClicked(Activity activity) {
		if (quitAd != null) {
			AdvertisementManager.getInstance().handleAdClick(activity, quitAd, 0);
		}
	}

	public void reportAdShown(Context context) {
		// Marks the ad as shown even when none is loaded; the next preloadAd result clears the
		// mark.
		quitAdShown = true;
		if (quitAd != null) {
			AdvertisementManager.getInstance().reportAdStart(quitAd, 0);
		}
	}

	public void onAdDismissed(Activity activity) {
		if (quitAd != null) {
			AdvertisementManager.getInstance().reportAdEnd(quitAd, 0);
		}
	}

	/**
	 * 后台请求退出广告并缓存图片，已在加载时不重复请求
	 */
	public synchronized void preloadAd(Activity activity) {
		// Because the method is synchronized, two calls cannot both pass this check; the flag is
		// cleared only when the result is posted back, so at most one request is in flight.
		if (quitAdLoading) {
			return;
		}
		quitAdLoading = true;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Advertisement ad = DataProxy.getInstance().getQuitAd();
				String path = null;
				if (ad != null && ad.items != null && ad.items.length > 0 && ad.items[0] != null
						&& !TextUtils.isEmpty(ad.items[0].fileUrl)) {
					try {
						AdvertisementDownloader downloader = AdvertisementDownloader.getInstance();
						downloader.downloadFile(ad.items[0].fileUrl);
						path = downloader.getCachePath(ad.items[0].fileUrl);
					} catch (Exception e) {
						// A failed download still stores the ad, but with a null path, which
						// isAdAvailable reports as unavailable.
						path = null;
					}
				}
				final Advertisement loadedAd = ad;
				final String loadedPath = path;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Assigning on the main looper makes these four fields change together for
						// main-thread readers.
						quitAd = loadedAd;
						quitAdPath = loadedPath;
						quitAdShown = false;
						quitAdLoading = false;
					}
				});
			}
		}.start();
	}
}
