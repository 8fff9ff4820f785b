/*
 * Holds the channel-list referer code and picks it for a given channel type.
 */
package com.alnolia.phone.filter;

import android.text.TextUtils;

/**
 * 频道筛选相关的常量与换算
 */
public class ChannelFilters {

	/**
	 * 频道列表页的来源标识（播放统计的 referer）
	 */
	public static class FilterKeyResolver {

		/** 从频道列表进入播放的来源码 */
		public static final String REFERER_CHANNEL = "104";

		public static String getReferer(String channelType) {
			// A null or empty channel type gives an empty referer; any other value gives the same
			// channel code.
			if (TextUtils.isEmpty(channelType)) {
				return "";
			}
			return REFERER_CHANNEL;
		}
	}
}
