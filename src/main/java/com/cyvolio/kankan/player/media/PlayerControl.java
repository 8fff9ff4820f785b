/*
 * Playback controls for a small-window controller: capability checks, transport actions, position
 * and live queries, and release or reset hooks.
 */
package com.cyvolio.kankan.player.media;

/**
 * 小窗控制器使用的播放控制接口
 */
public interface PlayerControl {
	boolean canStart();

	boolean canSeek();

	boolean canPause();

	void start();

	void pause();

	void seekTo(int pos);

	boolean isPlaying();

	int getDuration();

	int getCurrentPosition();

	boolean isLive();

	void onRelease();

	void onReset();
}
