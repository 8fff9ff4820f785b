/*
 * Defines what a playback engine must offer: data source and display setup, asynchronous
 * preparation, transport control, position queries, teardown, and one setter for each event
 * listener. Every callback receives the engine itself instead of a platform player, so one
 * listener can serve several engines. The only implementation shown, SystemPlaybackEngine,
 * forwards each call to android.media.MediaPlayer, so that class's state rules decide which calls
 * are legal when. OnSurfaceListener repeats the three surface events of SurfaceHolder.Callback for
 * the holder that setDisplay receives.
 */
package com.cyvolio.kankan.player.media;

import android.view.SurfaceHolder;

/**
 * 播放引擎接口：KankanVideoView 通过它驱动具体的播放器实现，各回调都把引擎本身作为参数传回。
 */
public interface PlaybackListener {

	public void setDataSource(String path) throws Exception;

	public void setDisplay(SurfaceHolder holder);

	public void prepareAsync();

	public void start();

	public void pause();

	public void stop();

	/**
	 * The position is in milliseconds, the same unit getDuration and getCurrentPosition return.
	 */
	public void seekTo(int msec);

	public int getDuration();

	public int getCurrentPosition();

	public boolean isPlaying();

	public void reset();

	public void release();

	public void setOnPreparingListener(OnPreparingListener listener);

	public void setOnPreparedListener(OnPreparedListener listener);

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

	public void setOnCompletionListener(OnCompletionListener listener);

	public void setOnInfoListener(OnInfoListener listener);

	public void setOnErrorListener(OnErrorListener listener);

	public interface OnPreparingListener {
		void onPreparing(PlaybackListener mp);
	}

	public interface OnPreparedListener {
		void onPrepared(PlaybackListener mp);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(PlaybackListener mp, int percent);
	}

	public interface OnCompletionListener {
		void onCompletion(PlaybackListener mp);
	}

	/**
	 * what 701 开始缓冲, 702 缓冲结束
	 */
	public interface OnInfoListener {
		/**
		 * Returning true marks the event as handled; SystemPlaybackEngine passes this value back
		 * to MediaPlayer unchanged.
		 */
		boolean onInfo(PlaybackListener mp, int what, int extra);
	}

	public interface OnErrorListener {
		boolean onError(PlaybackListener mp, int what, int extra);
	}

	public interface OnSurfaceListener {
		void surfaceCreated(SurfaceHolder holder);

		void surfaceChanged(SurfaceHolder holder, int format, int width, int height);

		void surfaceDestroyed(SurfaceHolder holder);
	}
}
