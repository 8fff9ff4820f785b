/*
 * Carries an event name in type; toString gives "DownloadEvent:" followed by that name.
 */
package com.alnolia.phone.event;

/**
 * 下载事件，type 为事件名（如 "download"：新建了下载任务）
 */
public class DownloadEvent {

	public String type;

	public DownloadEvent(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return "DownloadEvent:" + type;
	}
}
