/*
 * Displays video on a SurfaceView through a player engine created by reflection from engineClass.
 * It tracks currentState, what the engine is doing, against targetState, what callers asked for.
 * Calls made before preparation finishes are recorded in targetState and seekWhenPrepared and
 * replayed by preparedListener. The private listener fields are installed on each new engine,
 * update state, then forward events to the listeners set from outside. When the surface is
 * destroyed the engine is released and its position saved, and when the surface returns, openVideo
 * runs again with that position and target state.
 */
package com.cyvolio.kankan.player.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.alnolia.logging.Log2;
import com.cyvolio.kankan.player.media.PlaybackListener;
import com.cyvolio.kankan.player.media.PlayerEngineFactory;

/**
 * 视频显示view：持有一个播放引擎（PlaybackListener 实现），维护播放状态并把引擎回调转给外部监听。
 * <p>
 * start/pause/seekTo 在引擎准备好之前调用时记为目标状态，准备完成后执行。
 * Surface 销毁时释放引擎并记住位置，Surface 重建时从该位置重新打开。
 */
public class KankanVideoView extends SurfaceView {

	private static final int STATE_ERROR = -1;
	private static final int STATE_IDLE = 0;
	private static final int STATE_PREPARING = 1;
	private static final int STATE_PREPARED = 2;
	private static final int STATE_PLAYING = 3;
	private static final int STATE_PAUSED = 4;
	private static final int STATE_COMPLETED = 5;

	/**
	 * Only openVideo instantiates this class, so setMediaPlayerImpl takes effect at the next open,
	 * not on a running engine.
	 */
	private Class<? extends PlaybackListener> engineClass = PlayerEngineFactory.getPlayerClass(PlayerEngineFactory.KIND_SYSTEM);
	private PlaybackListener engine;
	private SurfaceHolder surfaceHolder;
	private String path;

	private int currentState = STATE_IDLE;
	private int targetState = STATE_IDLE;
	/**
	 * Pending seek in ms applied once prepared; 0 means no pending seek.
	 */
	private int seekWhenPrepared = 0;

	private PlaybackListener.OnPreparingListener onPreparingListener;
	private PlaybackListener.OnPreparedListener onPreparedListener;
	private PlaybackListener.OnBufferingUpdateListener onBufferingUpdateListener;
	private PlaybackListener.OnCompletionListener onCompletionListener;
	private PlaybackListener.OnInfoListener onInfoListener;
	private PlaybackListener.OnErrorListener onErrorListener;
	private PlaybackListener.OnSurfaceListener onSurfaceListener;

	public KankanVideoView(Context context) {
		super(context);
		init();
	}

	public KankanVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KankanVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		getHolder().addCallback(surfaceCallback);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setMediaPlayerImpl(Class<? extends PlaybackListener> clazz) {
		if (clazz != null) {
			engineClass = clazz;
		}
	}

	public void setVideoPath(String path) {
		this.path = path;
		// A new path drops any position saved for the previous one.
		seekWhenPrepared = 0;
		openVideo();
		requestLayout();
		invalidate();
	}

	private void openVideo() {
		if (path == null) {
			return;
		}
		// Any previous engine is reset and released before a new one is made, so at most one
		// engine exists at a time.
		releaseEngine();
		try {
			// engineClass needs a public no-argument constructor, and a failure here lands in the
			// catch like any other open error.
			engine = engineClass.newInstance();
			engine.setOnPreparingListener(preparingListener);
			engine.setOnPreparedListener(preparedListener);
			engine.setOnBufferingUpdateListener(bufferingListener);
			engine.setOnCompletionListener(completionListener);
			engine.setOnInfoListener(infoListener);
			engine.setOnErrorListener(errorListener);
			engine.setDataSource(path);
			// Without a surface the engine prepares with no display, and surfaceCreated attaches
			// one later.
			if (surfaceHolder != null) {
				engine.setDisplay(surfaceHolder);
			}
			engine.prepareAsync();
			currentState = STATE_PREPARING;
		} catch (Exception e) {
			Log2.error("KankanVideoView open %s failed: %s", path, e.toString());
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			if (onErrorListener != null) {
				// Reported as what 1, extra 0, passing the engine field as it stood when the
				// exception was thrown, which is null if newInstance failed.
				onErrorListener.onError(engine, 1, 0);
			}
		}
	}

	/**
	 * True once prepared, including PLAYING, PAUSED and COMPLETED, so transport calls reach the
	 * engine only then.
	 */
	private boolean isInPlaybackState() {
		return engine != null && currentState != STATE_ERROR && currentState != STATE_IDLE
				&& currentState != STATE_PREPARING;
	}

	public void start() {
		if (isInPlaybackState()) {
			engine.start();
			currentState = STATE_PLAYING;
		} else if (engine == null && path != null && surfaceHolder != null) {
			targetState = STATE_PLAYING;
			openVideo();
			return;
		}
		// While still preparing this only records the request, and preparedListener acts on it.
		targetState = STATE_PLAYING;
	}

	public void pause() {
		if (isInPlaybackState() && engine.isPlaying()) {
			engine.pause();
			currentState = STATE_PAUSED;
		}
		// Recording PAUSED even before preparation keeps preparedListener from starting playback,
		// so a reopen after surface recreation also ends paused.
		targetState = STATE_PAUSED;
	}

	public void seekTo(int msec) {
		if (isInPlaybackState()) {
			engine.seekTo(msec);
			seekWhenPrepared = 0;
		} else {
			// Example: seekTo(30000) while preparing stores 30000, getCurrentPosition reports
			// 30000, and preparedListener later seeks there.
			seekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		return isInPlaybackState() && engine.isPlaying();
	}

	public int getDuration() {
		// Returns 0 until prepared, so callers dividing by the duration must check for it.
		return isInPlaybackState() ? engine.getDuration() : 0;
	}

	public int getCurrentPosition() {
		// Before preparation, and after the surface was lost, this reports the pending seek
		// position instead of 0.
		return isInPlaybackState() ? engine.getCurrentPosition() : seekWhenPrepared;
	}

	/** 停止并释放引擎，回到空闲状态 */
	public void resetPlayer() {
		releaseEngine();
		path = null;
		seekWhenPrepared = 0;
		// Setting IDLE keeps surfaceCreated from reopening anything.
		targetState = STATE_IDLE;
	}

	private void releaseEngine() {
		if (engine != null) {
			engine.reset();
			engine.release();
			engine = null;
		}
		// Only currentState is reset; targetState survives so a released engine can be reopened in
		// the same intended state.
		currentState = STATE_IDLE;
	}

	public void setOnPreparingListener(PlaybackListener.OnPreparingListener l) {
		onPreparingListener = l;
	}

	public void setOnPreparedListener(PlaybackListener.OnPreparedListener l) {
		onPreparedListener = l;
	}

	public void setOnPlaybackBufferingUpdateListener(PlaybackListener.OnBufferingUpdateListener l) {
		onBufferingUpdateListener = l;
	}

	public void setOnCompletionListener(PlaybackListener.OnCompletionListener l) {
		onCompletionListener = l;
	}

	public void setOnInfoListener(PlaybackListener.OnInfoListener l) {
		onInfoListener = l;
	}

	public void setOnErrorListener(PlaybackListener.OnErrorListener l) {
		onErrorListener = l;
	}

	public void setOnSurfaceListener(PlaybackListener.OnSurfaceListener l) {
		onSurfaceListener = l;
	}

	private PlaybackListener.OnPreparingListener preparingListener = new PlaybackListener.OnPreparingListener() {
		@Override
		public void onPreparing(PlaybackListener mp) {
			if (onPreparingListener != null) {
				onPreparingListener.onPreparing(mp);
			}
		}
	};

	private PlaybackListener.OnPreparedListener preparedListener = new PlaybackListener.OnPreparedListener() {
		@Override
		public void onPrepared(PlaybackListener mp) {
			// Set before forwarding, so an outer listener can already call start, seekTo or
			// getDuration.
			currentState = STATE_PREPARED;
			if (onPreparedListener != null) {
				onPreparedListener.onPrepared(mp);
			}
			// the listener may have replaced or released the engine
			if (engine != mp) {
				return;
			}
			// Because currentState is PREPARED, seekTo here goes to the engine and clears
			// seekWhenPrepared.
			if (seekWhenPrepared != 0) {
				seekTo(seekWhenPrepared);
			}
			// start() from here sees a playback state and starts the engine directly.
			if (targetState == STATE_PLAYING) {
				start();
			}
		}
	};

	private PlaybackListener.OnBufferingUpdateListener bufferingListener = new PlaybackListener.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(PlaybackListener mp, int percent) {
			if (onBufferingUpdateListener != null) {
				onBufferingUpdateListener.onBufferingUpdate(mp, percent);
			}
		}
	};

	private PlaybackListener.OnCompletionListener completionListener = new PlaybackListener.OnCompletionListener() {
		@Override
		public void onCompletion(PlaybackListener mp) {
			currentState = STATE_COMPLETED;
			// targetState becomes COMPLETED too, so recreating the surface after the end does not
			// reopen the video.
			targetState = STATE_COMPLETED;
			if (onCompletionListener != null) {
				onCompletionListener.onCompletion(mp);
			}
		}
	};

	private PlaybackListener.OnInfoListener infoListener = new PlaybackListener.OnInfoListener() {
		@Override
		public boolean onInfo(PlaybackListener mp, int what, int extra) {
			return onInfoListener != null && onInfoListener.onInfo(mp, what, extra);
		}
	};

	private PlaybackListener.OnErrorListener errorListener = new PlaybackListener.OnErrorListener() {
		@Override
		public boolean onError(PlaybackListener mp, int what, int extra) {
			// The error state blocks transport calls and reopening on surface creation until
			// setVideoPath opens a path again.
			currentState = STATE_ERROR;
			targetState = STATE_ERROR;
			return onErrorListener != null && onErrorListener.onError(mp, what, extra);
		}
	};

	private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			surfaceHolder = holder;
			// An engine that is still alive, such as one opened before any surface existed, just
			// gets the new display.
			if (engine != null) {
				engine.setDisplay(holder);
			} else if (path != null && targetState != STATE_IDLE && targetState != STATE_ERROR
					&& targetState != STATE_COMPLETED) {
				// 从后台回来：在记住的位置重新打开
				openVideo();
			}
			if (onSurfaceListener != null) {
				onSurfaceListener.surfaceCreated(holder);
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			if (onSurfaceListener != null) {
				onSurfaceListener.surfaceChanged(holder, format, width, height);
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Cleared first so start() cannot reopen onto a surface that is going away.
			surfaceHolder = null;
			if (onSurfaceListener != null) {
				// The outer listener is told before release, so it can still read the engine's
				// position.
				onSurfaceListener.surfaceDestroyed(holder);
			}
			if (engine != null) {
				if (isInPlaybackState()) {
					// Example: destroyed at 42000 ms while playing saves 42000. surfaceCreated
					// then reopens, preparedListener seeks to 42000 and, with targetState still
					// PLAYING, starts. While preparing, the earlier pending seek is kept instead.
					seekWhenPrepared = engine.getCurrentPosition();
				}
				releaseEngine();
			}
		}
	};
}
