/*
 * Adapts android.media.MediaPlayer to PlaybackListener by forwarding every control call to one
 * MediaPlayer created with the object. Each listener setter wraps the caller's listener in a
 * MediaPlayer callback that puts this engine in place of the MediaPlayer argument, so callers
 * never handle the platform player. The preparing event has no MediaPlayer counterpart, so its
 * listener is kept in a field and raised by prepareAsync itself.
 */
package com.cyvolio.kankan.player.media;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

/**
 * 系统解码器（kind 0）：android.media.MediaPlayer 的包装。
 */
public class SystemPlaybackEngine implements PlaybackListener {

	/**
	 * One player for the engine's whole life; after release it cannot be used again, so a fresh
	 * engine is needed for further playback.
	 */
	private final MediaPlayer player = new MediaPlayer();
	private OnPreparingListener preparingListener;

	@Override
	public void setDataSource(String path) throws Exception {
		player.setDataSource(path);
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
		player.setDisplay(holder);
	}

	@Override
	public void prepareAsync() {
		// Fired synchronously on the caller's thread before preparation starts, so the listener
		// always hears about preparing before any prepared or error callback for this prepare.
		if (preparingListener != null) {
			preparingListener.onPreparing(this);
		}
		player.prepareAsync();
	}

	@Override
	public void start() {
		player.start();
	}

	@Override
	public void pause() {
		player.pause();
	}

	@Override
	public void stop() {
		player.stop();
	}

	@Override
	public void seekTo(int msec) {
		player.seekTo(msec);
	}

	@Override
	public int getDuration() {
		return player.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return player.getCurrentPosition();
	}

	@Override
	public boolean isPlaying() {
		return player.isPlaying();
	}

	@Override
	public void reset() {
		player.reset();
	}

	@Override
	public void release() {
		player.release();
	}

	@Override
	public void setOnPreparingListener(OnPreparingListener listener) {
		preparingListener = listener;
	}

	@Override
	public void setOnPreparedListener(final OnPreparedListener listener) {
		// A null listener clears MediaPlayer's callback instead of being wrapped; a wrapper around
		// null would throw a NullPointerException when the event fired.
		player.setOnPreparedListener(listener == null ? null : new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				listener.onPrepared(SystemPlaybackEngine.this);
			}
		});
	}

	@Override
	public void setOnBufferingUpdateListener(final OnBufferingUpdateListener listener) {
		// Same null handling as above; percent is passed through unchanged.
		player.setOnBufferingUpdateListener(listener == null ? null : new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				listener.onBufferingUpdate(SystemPlaybackEngine.this, percent);
			}
		});
	}

	@Override
	public void setOnCompletionListener(final OnCompletionListener listener) {
		player.setOnCompletionListener(listener == null ? null : new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				listener.onCompletion(SystemPlaybackEngine.this);
			}
		});
	}

	@Override
	public void setOnInfoListener(final OnInfoListener listener) {
		player.setOnInfoListener(listener == null ? null : new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				// The listener's boolean goes back to MediaPlayer, which decides from it whether
				// the info event was handled.
				return listener.onInfo(SystemPlaybackEngine.this, what, extra);
			}
		});
	}

	@Override
	public void setOnErrorListener(final OnErrorListener listener) {
		player.setOnErrorListener(listener == null ? null : new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning false lets MediaPlayer go on to call the completion listener, as the
				// platform does for an unhandled error.
				return listener.onError(SystemPlaybackEngine.this, what, extra);
			}
		});
	}
}
