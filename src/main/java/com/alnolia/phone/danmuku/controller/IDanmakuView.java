/*
 * Defines the contract between a player screen and the danmaku view. The lifecycle runs prepare,
 * then start, then any mix of pause, resume, seekTo and hide/show, and finally stop or release.
 * Visibility and drawing are kept apart from the clock: hiding also pauses the clock, while stop
 * keeps the loaded danmakus and release drops them.
 */
package com.alnolia.phone.danmuku.controller;

import com.alnolia.phone.danmuku.model.BaseDanmaku;
import com.alnolia.phone.danmuku.model.DanmakuContext;
import com.alnolia.phone.danmuku.parser.BaseDanmakuParser;

/**
 * 弹幕视图；时间都是播放位置（毫秒）
 */
public interface IDanmakuView {

	public void setCallback(DrawHandler.Callback callback);

	/** 载入 parser 的弹幕，完成后回调 Callback.prepared() */
	public void prepare(BaseDanmakuParser parser, DanmakuContext config);

	public boolean isPrepared();

	/**
	 * position is where the clock starts from; any lines that were already laid out are cleared.
	 */
	public void start(long position);

	public void pause();

	public void resume();

	public boolean isPaused();

	/** 停止绘制并清屏 */
	public void stop();

	/** 停止并丢弃全部弹幕 */
	public void release();

	/**
	 * Rebases the clock without changing paused or hidden.
	 */
	public void seekTo(Long position);

	public void show();

	public void hideAndPauseDrawTask();

	/** position 为 null 时从原位置继续 */
	public void showAndResumeDrawTask(Long position);

	public boolean isShown();

	public long getCurrentTime();

	/**
	 * The danmaku is inserted in time order, and the view may draw it again after a finished pass.
	 */
	public void addDanmaku(BaseDanmaku danmaku);

	public void appendDanmakus(BaseDanmakuParser parser);

	public void showFPS(boolean show);

	/** 每条弹幕先画进位图，之后每帧只贴图 */
	public void enableDanmakuDrawingCache(boolean enable);
}
