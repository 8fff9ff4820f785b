/*
 * Saves and finds ad download rows keyed by the download id, which is stored as its decimal
 * string, so 42 becomes "42".
 */
package com.alnolia.data.local;

public class DownloadAdInfoDao extends BaseDao<DownloadAdInfo> {
	public DownloadAdInfoDao() {
		super(DownloadAdInfo.class);
	}

	/**
	 * Builds a new record from the arguments and inserts it without checking for an existing row
	 * with the same id.
	 */
	public void save(long id, String downloadUrl, int sendType, String dlLink,
			String cmDlLink) {
		DownloadAdInfo info = new DownloadAdInfo();
		info.downloadId = Long.toString(id);
		info.downloadUrl = downloadUrl;
		info.sendType = sendType;
		info.dlLink = dlLink;
		info.cmDlLink = cmDlLink;
		save(info);
	}

	public void save(DownloadAdInfo downloadAdInfo) {

		super.insert(downloadAdInfo);
	}

	public DownloadAdInfo get(long downloadId) {
		DownloadAdInfo cur = findBy("download_id", String.valueOf(downloadId));
		return cur;
	}

	/**
	 * 删除指定下载ID的记录
	 * 
	 * @param downloadId
	 */
	public int deleteByDownloadId(long downloadId) {
		return deleteBy("download_id", String.valueOf(downloadId));
	}
}
