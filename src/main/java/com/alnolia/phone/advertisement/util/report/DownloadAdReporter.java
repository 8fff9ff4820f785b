/*
 * Runs on a new thread started by report, so callers do not block. For each download entry it asks
 * the server once per video id for the offline ad, downloads every ad file into the shared cache
 * on first fetch, and writes one OfflineAdInfo row per item for that entry's part; AdLoadTask
 * later reads these rows and RemovedPartHandler deletes them.
 */
package com.alnolia.phone.advertisement.util.report;

import android.text.TextUtils;

import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.data.local.OfflineAdInfo;
import com.alnolia.data.local.OfflineAdInfoDao;
import com.alnolia.phone.advertisement.util.AdvertisementDownloader;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.advertisement.Advertisement;

import java.util.HashMap;
import java.util.Map;

/**
 * 新建下载后向广告服务器报告所下载的影片，取回该片的离线广告，按分段保存并缓存广告文件，
 * 供以后离线播放
 */
public class DownloadAdReporter {

	private DownloadVideoInfo[] infos;

	public DownloadAdReporter(DownloadVideoInfo info) {
		// One entry is wrapped in an array so both constructors share one path.
		this(new DownloadVideoInfo[] { info });
	}

	public DownloadAdReporter(DownloadVideoInfo[] infos) {
		this.infos = infos;
	}

	public void report() {
		if (infos == null || infos.length == 0) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				reportInfos();
			}
		}.start();
	}

	private void reportInfos() {
		OfflineAdInfoDao dao = new OfflineAdInfoDao();
		Map<Integer, Advertisement> adsByVideo = new HashMap<Integer, Advertisement>();
		for (DownloadVideoInfo info : infos) {
			if (info == null) {
				continue;
			}
			Advertisement ad;
			// Entries for several parts of one video reuse the first reply, null included, so a
			// failed request is not repeated for each part.
			if (adsByVideo.containsKey(info.videoId)) {
				ad = adsByVideo.get(info.videoId);
			} else {
				String channel = ChannelType.getName(info.type);
				// The channel name serves as both the channel id and the movie type in the
				// request.
				ad = DataProxy.getInstance().getOfflineAd(String.valueOf(info.videoId), channel, channel);
				adsByVideo.put(info.videoId, ad);
				if (ad != null && ad.items != null) {
					for (Advertisement.Item item : ad.items) {
						if (item != null && !TextUtils.isEmpty(item.fileUrl)) {
							AdvertisementDownloader.getInstance().downloadFile(item.fileUrl);
						}
					}
				}
			}
			if (ad == null || ad.items == null) {
				continue;
			}
			for (int i = 0; i < ad.items.length; i++) {
				Advertisement.Item item = ad.items[i];
				if (item == null) {
					continue;
				}
				// The loop position i is stored with each row, keeping the server's item order.
				dao.save(new OfflineAdInfo(String.valueOf(info.videoId), info.partId, item.startLink,
						item.endLink, item.adTime, item.fileUrl, item.clickLink, item.packageUrl,
						item.thirdLink, item.sendType, item.startPv, item.endPv, item.cmDlLink,
						item.dlLink, item.sdkType, i, item.areano));
			}
		}
	}
}
