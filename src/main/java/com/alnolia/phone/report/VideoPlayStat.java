/*
 * Plain holder for the values of one play session, passed to PlayerManager.report, which logs it
 * through toString().
 */
package com.alnolia.phone.report;

import android.content.Context;

/**
 * 一次播放的统计：来源、影片类型、播放时长、首次缓冲时长（秒）、缓冲次数、影片和分集 id、清晰度，
 * 以及附加的来源信息
 */
public class VideoPlayStat {

	/**
	 * Keeps a Context reference as long as the stat object lives.
	 */
	public Context context;
	public String refer;
	public int type;
	public long duration;
	public long firstBufDuration;
	public int bufCount;
	public int movieId;
	public int subMovieId;
	public int profile;
	public String orefer;

	/**
	 * Copies every argument into a field unchanged.
	 */
	public VideoPlayStat(Context context, String refer, int type, long duration,
			long firstBufDuration, int bufCount, int movieId, int subMovieId, int profile,
			String orefer) {
		this.context = context;
		this.refer = refer;
		this.type = type;
		this.duration = duration;
		this.firstBufDuration = firstBufDuration;
		this.bufCount = bufCount;
		this.movieId = movieId;
		this.subMovieId = subMovieId;
		this.profile = profile;
		this.orefer = orefer;
	}

	@Override
	public String toString() {
		// Leaves out context, so the logged text holds only the statistic values.
		return "refer=" + refer + ",type=" + type + ",duration=" + duration
				+ ",firstBufDuration=" + firstBufDuration + ",bufCount=" + bufCount
				+ ",movieId=" + movieId + ",subMovieId=" + subMovieId + ",profile=" + profile
				+ ",orefer=" + orefer;
	}
}
