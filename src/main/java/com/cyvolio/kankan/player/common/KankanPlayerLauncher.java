/*
 * Turns a bundle of per-quality video addresses into a one-episode, one-part EpisodeList and opens
 * KankanPlayerActivity on it. launch gathers the addresses in URL_KEYS order and builds the Part,
 * Episode and EpisodeList with every index at 0. It then starts PlaybackSession on episode 0, part
 * 0, and only after that sends the activity intent carrying the title and the subtitle lookup ids.
 * Nothing is launched when the activity or bundle is null or no address is present.
 */
package com.cyvolio.kankan.player.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.player.PlaybackSession;
import com.cyvolio.kankan.player.KankanPlayerActivity;
import com.cyvolio.kankan.player.data.KankanVideoQuality;

import java.util.ArrayList;
import java.util.List;

/**
 * 云播放启动器：把一个标题的多种清晰度地址组成单集单段的播放列表，打开全屏播放器。
 * gcid/cid 传给播放器用于查询字幕。
 */
public class KankanPlayerLauncher {

	/**
	 * Created lazily by getInstance; the launcher holds no other state.
	 */
	private static KankanPlayerLauncher instance;

	/**
	 * bundle 中各清晰度地址的键，与清晰度一一对应。播放器只给 1 到 4 的清晰度起名，
	 * 所以最后的低质（下载）地址只在没有其他地址时播放，以流畅为名。
	 */
	private static final String[] URL_KEYS = { "video_url_quality_smooth_320p",
			"video_url_quality_normal_480p", "video_url_quality_high_720p", "video_url_quality_low" };
	/**
	 * Parallel to URL_KEYS by index: entry i gives the profile for the address under URL_KEYS[i].
	 */
	private static final KankanVideoQuality[] URL_QUALITIES = { KankanVideoQuality.SMOOTH_320P,
			KankanVideoQuality.NORMAL_480P, KankanVideoQuality.HIGH_720P, KankanVideoQuality.SMOOTH_320P };

	public static synchronized KankanPlayerLauncher getInstance() {
		if (instance == null) {
			instance = new KankanPlayerLauncher();
		}
		return instance;
	}

	public void launch(Activity activity, Bundle bundle) {
		if (activity == null || bundle == null) {
			return;
		}
		String title = bundle.getString("video_display_title");

		List<Episode.Part.URL> urls = new ArrayList<Episode.Part.URL>();
		for (int i = 0; i < URL_KEYS.length; i++) {
			String address = bundle.getString(URL_KEYS[i]);
			// The last key counts only while the list is still empty: a bundle with 480p and low
			// addresses yields just the 480p URL, and one with only the low address yields a
			// single URL with the smooth profile.
			if (!TextUtils.isEmpty(address) && (i < URL_KEYS.length - 1 || urls.isEmpty())) {
				Episode.Part.URL url = new Episode.Part.URL();
				url.url = address;
				url.profile = URL_QUALITIES[i].getProfile();
				urls.add(url);
			}
		}
		if (urls.isEmpty()) {
			return;
		}

		// URLs keep key order, so index 0 holds the lowest named quality present.
		Episode.Part part = new Episode.Part(urls.size());
		for (int i = 0; i < urls.size(); i++) {
			part.addURL(urls.get(i), i);
		}
		part.index = 0;
		Episode episode = new Episode(1);
		episode.addPart(part, 0);
		episode.index = 0;
		episode.title = "";
		episode.label = "";
		episode.isEpisodeFree = true;
		EpisodeList episodeList = new EpisodeList(1);
		episodeList.addEpisode(episode, 0);
		episodeList.title = title;
		episodeList.label = "";

		// The session starts before the intent is sent, with episode 0 and part 0 matching the
		// indices set above.
		PlaybackSession.start(episodeList, 0, 0);

		Intent intent = new Intent(activity, KankanPlayerActivity.class);
		intent.putExtra("PLAY_MODE", 0);
		intent.putExtra("inner_launch_player", true);
		intent.putExtra("TITLE", title);
		intent.putExtra("gcid", bundle.getString("gcid"));
		intent.putExtra("", bundle.getString(""));
		activity.startActivity(intent);
	}
}
