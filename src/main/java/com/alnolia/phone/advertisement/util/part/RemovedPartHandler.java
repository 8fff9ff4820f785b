/*
 * Cleanup hook keyed by video and part.
 */
package com.alnolia.phone.advertisement.util.part;

import com.alnolia.data.local.OfflineAdInfoDao;

/**
 * 下载的分段被删除后，删掉为它保存的离线广告
 */
public class RemovedPartHandler {

	public RemovedPartHandler() {
	}

	public void handle(int videoId, int partId) {
		// The id is turned into a string to match the key DownloadAdReporter saves rows under.
		new OfflineAdInfoDao().delete(String.valueOf(videoId), partId);
	}
}
