/*
 * Immutable value holder for one promoted app: all three strings are fixed at construction and are
 * only read back through the getters.
 */
package com.alnolia.phone.tab.channelpromotion;

/**
 * 推广应用：标题、海报地址、安装包下载地址
 */
public class ChannelPromoteItem {
	private final String title;
	private final String imageUrl;
	private final String downloadUrl;

	public ChannelPromoteItem(String title, String imageUrl, String downloadUrl) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.downloadUrl = downloadUrl;
	}

	public String getTitle() {
		return title;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}
}
