/*
 * Gathers timing and buffering figures for one playback and sends them as a single play-stat
 * report. While disabled, every mark, setVideoInfo and reportVideoStat call does nothing, so
 * setEnabled(true) must come first. Callers mark play start, each buffering start and the first
 * frame, set the video info, then call reportVideoStat. That call logs an analytics event, reports
 * a VideoPlayStat through PlayerManager, clears the buffering counters and disables the reporter,
 * so each playback needs enabling again.
 */
package com.cyvolio.kankan.player.floatview;

import android.content.Context;
import android.text.TextUtils;

import com.alnolia.logging.Log2;
import com.alnolia.phone.player.PlayerManager;
import com.alnolia.phone.report.VideoPlayStat;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.kankan.player.config.PlayerConfig;

public class PlaybackReporter {

	private Context context;

	/** 播放器开始加载数据及请求视频的时间戳 */
	private long requestTime = 0L;
	/** 播放器开始播放的时间戳 */
	private long playStartTime = 0L;
	/** 播放器缓冲开始的时间戳 */
	private long bufferStartTime = 0L;
	/** 播放器缓冲结束的时间戳 */
	private long firstFrameTime = 0L;

	/**
	 * Milliseconds from the latest markBuffering to the first markFirstFrame since the last
	 * report; buffering at 1000 ms and a first frame at 3500 ms give 2500, reported as 2 seconds.
	 */
	private long firstBufferDuration = 0L;
	private int bufferCount = 0;
	/**
	 * Stays true until the first markFirstFrame after a report, so later frames don't overwrite
	 * firstBufferDuration.
	 */
	private boolean firstBufferPending = true;

	/** 是否上报数据 */
	private boolean enabled = false;

	// 视频详情
	/** 视频类型 */
	private int type;
	private int profile;
	/** 电影id */
	private int movieId;
	/** 子电影id */
	private int subMovieId;
	/** 播放来源 */
	private String refer;
	private String orefer;

	public PlaybackReporter(Context context) {
		super();
		this.context = context;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void markRequest() {
		if (enabled) {
			requestTime = System.currentTimeMillis();
		}
	}

	public void markPlayStart() {
		if (enabled) {
			playStartTime = System.currentTimeMillis();
		}
	}

	public void markBuffering() {
		if (enabled) {
			bufferStartTime = System.currentTimeMillis();
			bufferCount++;
		}
	}

	public void markFirstFrame() {
		if (enabled) {
			firstFrameTime = System.currentTimeMillis();

			if (firstBufferPending) {
				firstBufferPending = false;
				firstBufferDuration = firstFrameTime - bufferStartTime;
			}
		}
	}

	public void setVideoInfo(int type, int profile, int movieId,
			int subMovieId, String refer, String orefer) {
		if (enabled) {
			this.type = type;
			this.profile = profile;
			this.movieId = movieId;
			this.subMovieId = subMovieId;
			this.refer = refer;
			this.orefer = orefer;
		}
	}

	public void reportVideoStat() {
		try {
			if (enabled) {

				String refer = this.refer;
				String orefer = this.orefer;
				int type = this.type;
				// Whole seconds since markPlayStart; integer division truncates, so 9999 ms
				// becomes 9.
				long duration = (System.currentTimeMillis() - playStartTime) / 1000;
				long firstBufDuration = firstBufferDuration / 1000;
				int bufCount = this.bufferCount;
				int movieId = this.movieId;
				int subMovieId = this.subMovieId;
				int profile = this.profile;

				if (PlayerConfig.DEBUG) {
					Log2.debug("FloatViewVideoStatReporter >> reportVideoStat "
							+ "refer,orefer,type,duration,firBufDuration,bufCount,movieId,subMovieId,profile"
							+ " = " + refer + "," + orefer + "," + type + ","
							+ duration + "," + firstBufDuration + ","
							+ bufCount + "," + movieId + "," + subMovieId + ","
							+ profile);
				}

				// Null or empty sources become empty strings and negative figures become 0, so the
				// stat never carries null or negative values.
				if (TextUtils.isEmpty(refer)) {
					refer = "";
				}
				if (TextUtils.isEmpty(orefer)) {
					orefer = "";
				}
				if (duration < 0) {
					duration = 0;
				}
				if (firstBufDuration < 0) {
					firstBufDuration = 0;
				}
				if (bufCount < 0) {
					bufCount = 0;
				}

				MobclickAgent.onEvent(context, "VideoPlayCount");

				PlayerManager.getInstance().report(
						new VideoPlayStat(context, refer, type, duration,
								firstBufDuration, bufCount, movieId,
								subMovieId, profile, orefer));

				// Only the buffering state is cleared; video info and timestamps stay until the
				// next playback overwrites them.
				bufferStartTime = 0L;
				firstBufferDuration = 0L;
				bufferCount = 0;
				firstBufferPending = true;
				setEnabled(false);
			}
		} catch (Exception e) {
			Log2.error(e.toString());
		}
	}

}
