/*
 * Entry point for the player's ads. It fetches front and pause ads from DataProxy, starts
 * AdLoadTask for interstitial, offline and pause-image ads, and handles clicks and start/end
 * reports. A click either hands an .apk link to the device download helper and reports a CLICK, or
 * opens AdWebViewActivity. Start and end reports go to AdStatisticsService after a short repeat
 * filter, and the singleton's only state is the time of the last start and end report.
 */
package com.alnolia.phone.advertisement.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.alnolia.data.local.DownloadAdInfoDao;
import com.alnolia.phone.advertisement.util.AdLoadTask.AdLoadListener;
import com.alnolia.phone.advertisement.util.DownloadAdvertisementTask.REQEUST_TYPE;
import com.alnolia.phone.advertisement.view.AdStatisticsService;
import com.alnolia.phone.advertisement.view.AdWebViewActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.data.advertisement.Advertisement.AdType;
import com.alnolia.phone.data.advertisement.Advertisement.Item;
import com.alnolia.phone.recommed.util.DeviceHelperInterface;
import com.alnolia.phone.settings.AppUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class AdvertisementManager {

	public interface ClickCallback {
		void onClickHandled(boolean handled);
	}

	private static AdvertisementManager instance;
	/**
	 * Time in ms of the last START report sent, where 0 means none yet; it is one value shared by
	 * all ads.
	 */
	private long lastStartTime = 0;
	private long lastEndTime = 0;

	private AdvertisementManager() {
	}

	public synchronized static AdvertisementManager getInstance() {
		if (null == instance) {
			instance = new AdvertisementManager();
		}
		return instance;
	}

	/**
	 * 获取片前视频广告
	 */
	public Advertisement getFrontVideoAd(String movieId, String catId,
			String part) {
		Log.d("AdvertisementUtil", "getMovieAdvertisement.init");
		Advertisement advertisment = DataProxy.getInstance()
				.getFrontPlayVideoAdvertisement(movieId, catId, part);
		if (null != advertisment) {
			int index = 0;
			Item[] items = advertisment.items;
			for (Item item : items) {
				// adTime from the server is treated as seconds and turned into ms, so 15 becomes
				// 15000. A value above 1000 is taken as already in ms and stops the loop, so that
				// item and every later one keep their adTime and index.
				boolean isTimerFormat = item.adTime > 1000;
				if (isTimerFormat) {
					break;
				}
				item.adTime = item.adTime * 1000;
				item.index = index;
				index++;
			}
			// Items whose file is already cached are switched to their local paths.
			advertisment = AdvertisementDownloader.getInstance()
					.resolveLocalUrls(advertisment);
			return advertisment;
		}

		return null;
	}

	/**
	 * 获取片前视频广告，视频时长不超过120时不获取
	 */
	public Advertisement getFrontVideoAdWithDuration(String movieId,
			String catId, String part, long videoDuration) {
		// A video of 120 or less gets no front ad, and DataProxy is not called.
		if (videoDuration <= 120) {
			return null;
		}
		Advertisement advertisment = DataProxy.getInstance()
				.getFrontPlayVideoAdvertisement(movieId, catId, part,
						videoDuration);
		if (null != advertisment) {
			int index = 0;
			Item[] items = advertisment.items;
			for (Item item : items) {
				// Same seconds-to-ms conversion and indexing as getFrontVideoAd.
				boolean isTimerFormat = item.adTime > 1000;
				if (isTimerFormat) {
					break;
				}
				item.adTime = item.adTime * 1000;
				item.index = index;
				index++;
			}
			advertisment = AdvertisementDownloader.getInstance()
					.resolveLocalUrls(advertisment);
			return advertisment;
		}

		return null;

	}

	public void showInterstitialAd(int playStatus, int advertisementType,
			String movieId, String part, boolean openMac, long videoDuration,
			AdLoadListener listener) {
		// openMac selects an offline ad, which carries advertisementType and a duration of 0.
		// Otherwise a flash ad carries videoDuration and type 0.
		if (openMac) {
			showOfflineAd(playStatus, advertisementType, movieId, part,
					listener);
		} else {
			showFlashAd(playStatus, movieId, part, videoDuration, listener);
		}
	}

	private void showFlashAd(int playStatus, String movieId, String part,
			long videoDuration, AdLoadListener listener) {
		AdLoadTask loadTask = new AdLoadTask(Integer.toString(playStatus),
				movieId, part, 0, videoDuration, listener);
		loadTask.startLoad(AdType.FLASH_AD);
	}

	private void showOfflineAd(int playStatus, int advertisementType,
			String movieId, String part, AdLoadListener listener) {
		AdLoadTask loadTask = new AdLoadTask(Integer.toString(playStatus),
				movieId, part, advertisementType, 0, listener);
		loadTask.startLoad(AdType.OFFLINE_AD);
	}

	public void showPauseImageAd(String playStatus, String movieId,
			String part, AdLoadListener listener) {
		AdLoadTask loadTask = new AdLoadTask(playStatus, movieId, part, 0, 0,
				listener);
		loadTask.startLoad(AdType.PAUSE_IMG_AD);
	}

	/**
	 * 获取暂停广告
	 */
	public Advertisement getPauseVideoAd(String movieId, String catId,
			String part) {

		Advertisement advertisment = DataProxy.getInstance()
				.getPauseVideoAdvertisement(movieId, catId, part);
		return advertisment;

	}

	/**
	 * 处理广告点击事件
	 */
	public synchronized void handleAdClick(Context context,
			Advertisement adv, int index) {
		handleAdClick(context, adv, index, true);
	}

	/**
	 * 处理广告点击事件
	 * 
	 * @param openWebView
	 *            ，是否打开内部网页
	 */
	public synchronized void handleAdClick(Context context,
			Advertisement adv, int index, boolean openWebView) {
		handleAdClick(context, adv, index, openWebView, null);
	}

	/**
	 * 处理广告点击事件
	 * 
	 * @param openWebView
	 *            ，是否打开内部网页
	 * @param callback
	 *            处理点击后接收结果，可为null
	 */
	public synchronized void handleAdClick(Context context,
			Advertisement adv, int index, boolean openWebView,
			ClickCallback callback) {

		// A negative index is treated as the first item.
		if (index < 0) {
			index = 0;
		}
		// The callback learns whether the click link was an APK before any web view opens.
		final boolean isApk = tryInstallApk(context, adv, index);
		if (callback != null) {
			callback.onClickHandled(isApk);
		}
		// An APK click is reported as CLICK here; a web-view click is not reported by this method.
		if (isApk) {
			AdStatisticsService.sendAdStatisticsRequest(
					REQEUST_TYPE.CLICK, adv, index);
		} else if (openWebView) {
			openAdWebView(context, adv, index);
		}

		// 点击事件umeng统计
		Map<String, String> map = null;
		// The event is logged with a null map when the ad or its item is missing.
		if (adv != null && adv.items != null && adv.items[index] != null) {
			map = new HashMap<String, String>();
			map.put("orderId", adv.items[index].orderId);
		}
		MobclickAgent.onEvent(context.getApplicationContext(), "frontAdClick",
				map);
	}

	public void reportAdStart(Advertisement adv, int index) {
		// Skip reports repeated within 100 ms
		long currentTime = System.currentTimeMillis();
		// With sends at 1000, 1050 and 1101 ms, the second is dropped because it is exactly 50 ms
		// after the first, and the third goes out because the gap to 1000 is over 100 ms.
		if (0 == lastStartTime || currentTime - lastStartTime > 100) {
			lastStartTime = currentTime;
			AdStatisticsService.sendAdStatisticsRequest(REQEUST_TYPE.START,
					adv, index);
		}
	}

	public void reportAdEnd(Advertisement adv, int index) {
		// Skip reports repeated within 100 ms
		long currentTime = System.currentTimeMillis();
		// Uses its own timestamp, so an END right after a START is still sent.
		if (0 == lastEndTime || currentTime - lastEndTime > 100) {
			lastEndTime = currentTime;
			AdStatisticsService.sendAdStatisticsRequest(REQEUST_TYPE.END, adv,
					index);
		}
	}

	/**
	 * 将服务端返回的在线地址替换为本地地址
	 */
	public Advertisement resolveLocalUrls(Advertisement adv) {
		return AdvertisementDownloader.getInstance().resolveLocalUrls(adv);
	}

	private void openAdWebView(final Context context, Advertisement adv,
			int currentIndex) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("advertisment", adv);
		bundle.putInt("current_ad_index", currentIndex);
		Intent intent = new Intent(context, AdWebViewActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	/**
	 * Returns true whenever the trimmed click link ends in ".apk" (case-sensitive), even if
	 * downApp declines the download. Only an accepted download starts ApkDownloadThread, and an
	 * empty dlLink or cmDlLink is passed on as "".
	 */
	private boolean tryInstallApk(Context context, Advertisement adv,
			int index) {
		boolean isApk = false;
		if (adv != null && null != adv.items && adv.items.length > index) {
			final Item item = adv.items[index];

			final String url = item.clickLink;

			final String dlLink = item.dlLink;
			final String cmDlLink = item.cmDlLink;
			final int sendType = item.sendType;

			if (!TextUtils.isEmpty(url)) {
				String urlLower = url.trim();
				isApk = urlLower.endsWith(".apk");
				if (isApk) {
					final DeviceHelperInterface helper = new DeviceHelperInterface(
							context);
					final String dl = TextUtils.isEmpty(dlLink) ? ""
							: dlLink;
					final String cmDl = TextUtils.isEmpty(cmDlLink) ? ""
							: cmDlLink;
					final boolean isDownload = helper.downApp(urlLower, true);
					if (isDownload) {
						new ApkDownloadThread(helper, urlLower, sendType, dl, cmDl)
								.start();
					}

				}
			}

		}
		return isApk;
	}

	/**
	 * Off the calling thread, records the helper's current download request id together with the
	 * APK URL, sendType and both download links through DownloadAdInfoDao.
	 */
	class ApkDownloadThread extends Thread {
		String url;
		int sendType;
		String downloadLink;
		String cmDownloadLink;

		DeviceHelperInterface deviceHelper;

		public ApkDownloadThread(DeviceHelperInterface deviceHelper,
				String url, int sendType, String downloadLink,
				String cmDownloadLink) {
			this.deviceHelper = deviceHelper;
			this.url = url;
			this.sendType = sendType;
			this.downloadLink = downloadLink;
			this.cmDownloadLink = cmDownloadLink;
		}

		@Override
		public void run() {
			long rlId = deviceHelper.getCurDownloadRequetId();
			new DownloadAdInfoDao().save(rlId, this.url, this.sendType,
					this.downloadLink, this.cmDownloadLink);
		}
	}

	/**
	 * 网盟点击上报
	 */
	public void reportCrossDeviceClick(String ext1) {

		// Fills ext1, the Android ID and the app version name into the fixed report URL and sends
		// it through AdStatisticsService.
		String url = String
				.format("http://count.ads.example/UClick?gs=cmGeneral&entryid=crossDevicesAndroid&location=&ext1=%s&ext10=%s&ext2=%s",
						ext1, AppUtils.getAndroidId(),
						AppUtils.getAppVersionName());

		AdStatisticsService.sendAdStatisticsUrlRequest(url);

	}

}
