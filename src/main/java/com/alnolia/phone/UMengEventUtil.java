/*
 * Sends play-source analytics events through MobclickAgent. trackPlayFrom records an event only
 * for a non-null source and playlist that PlaybackUtils treats as an episode player. HOME logs the
 * plate name, if given, and the episode list title. CHANNEL logs the plate name, if given, plus a
 * plain Channelvv event. OTHER logs nothing. trackEvent sends a single key/value pair.
 */
package com.alnolia.phone;

import android.content.Context;
import android.text.TextUtils;

import com.alnolia.phone.player.Playlist;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.kankan.player.playerutils.PlaybackUtils;

import java.util.HashMap;
import java.util.Map;

public class UMengEventUtil {
	public static String playFromKey = "play_from";
	public static String plateNameKey = "play_from_PLATE_NAME";

	public enum PlayFrom {
		/**
		 * "首页"
		 */
		HOME,

		/**
		 * "频道"
		 */
		CHANNEL,

		/**
		 * "其他"
		 */
		OTHER;
	}

	/**
	 * 开始点播
	 * **/
	public static void trackPlayFrom(Context context, PlayFrom from,
			String plateName, Playlist channel) {
		if (channel == null || from == null
				|| !PlaybackUtils.isEpisodePlayer(channel)) {
			return;
		}
		switch (from) {
		case HOME:
			if (!TextUtils.isEmpty(plateName)) {
				trackEvent(context, "HomePlatevv", "plate_name", plateName);
			}
			trackEvent(context, "HomevvName", "home_name", channel
					.getEpisodeList().title);
			break;
		case CHANNEL:
			if (!TextUtils.isEmpty(plateName)) {
				trackEvent(context, "ChannelPlatevv", "channel_name", plateName);
			}
			MobclickAgent.onEvent(context, "Channelvv");
			break;
		default:
			break;
		}
	}

	public static void trackEvent(Context context, String eventId, String key,
			String value) {
		Map<String, String> atts = new HashMap<String, String>();
		atts.put(key, value);
		MobclickAgent.onEvent(context, eventId, atts);
	}

}
