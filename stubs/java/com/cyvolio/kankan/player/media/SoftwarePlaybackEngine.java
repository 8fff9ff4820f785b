// Stand-in for the maker's native software player engine (kind 1): a clock-driven fake that decodes nothing.
package com.cyvolio.kankan.player.media;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 准备为异步（先 onPreparing，再打开数据源：打不开时 onError，否则 onPrepared），播放位置随时钟前进，seek 先后发出 701/702，
 * 到达时长时 onCompletion；injectError 可注入错误。
 */
public class SoftwarePlaybackEngine implements PlaybackListener {

	/** 准备完成后报告的时长（毫秒） */
	public static volatile int defaultDuration = 10 * 60 * 1000;
	/** 准备与缓冲所用的时间（毫秒） */
	public static volatile int bufferDelay = 200;

	private static SoftwarePlaybackEngine active;

	private final Handler handler = new Handler(Looper.getMainLooper());

	private String dataSource;
	private boolean prepared;
	private boolean playing;
	private int duration;
	private int position;
	private long startClock;

	private OnPreparingListener preparingListener;
	private OnPreparedListener preparedListener;
	private OnBufferingUpdateListener bufferingListener;
	private OnCompletionListener completionListener;
	private OnInfoListener infoListener;
	private OnErrorListener errorListener;

	private final Runnable completion = new Runnable() {
		@Override
		public void run() {
			position = duration;
			playing = false;
			if (completionListener != null) {
				completionListener.onCompletion(SoftwarePlaybackEngine.this);
			}
		}
	};

	/** 最近一次准备的引擎 */
	public static SoftwarePlaybackEngine getActive() {
		return active;
	}

	@Override
	public void setDataSource(String path) throws Exception {
		if (TextUtils.isEmpty(path)) {
			throw new IllegalArgumentException("empty data source");
		}
		dataSource = path;
	}

	@Override
	public void setDisplay(SurfaceHolder holder) {
	}

	@Override
	public void prepareAsync() {
		if (dataSource == null) {
			throw new IllegalStateException("no data source");
		}
		active = this;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (preparingListener != null) {
					preparingListener.onPreparing(SoftwarePlaybackEngine.this);
				}
			}
		});
		final String source = dataSource;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int length = durationOf(source);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!source.equals(dataSource)) {
							return;
						}
						if (length < 0) {
							injectError(1, -1004);
							return;
						}
						duration = length;
						position = 0;
						prepared = true;
						if (bufferingListener != null) {
							bufferingListener.onBufferingUpdate(SoftwarePlaybackEngine.this, 100);
						}
						if (preparedListener != null) {
							preparedListener.onPrepared(SoftwarePlaybackEngine.this);
						}
					}
				}, bufferDelay);
			}
		}, "engine-open").start();
	}

	/** 打开数据源：http 地址须有服务器应答，本地路径须有文件 */
	public static boolean canOpen(String source) {
		return durationOf(source) >= 0;
	}

	/** 打开数据源得到的时长（毫秒）：服务器以 X-Content-Duration（秒）给出时用它，否则 defaultDuration；打不开为 -1 */
	public static int durationOf(String source) {
		try {
			if (source.startsWith("http://") || source.startsWith("https://")) {
				HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestProperty("Range", "bytes=0-0");
				int code = connection.getResponseCode();
				String seconds = connection.getHeaderField("X-Content-Duration");
				connection.disconnect();
				if (code != 200 && code != 206) {
					return -1;
				}
				return seconds == null ? defaultDuration : (int) (Float.parseFloat(seconds) * 1000);
			}
			String path = Uri.decode(source.startsWith("file://") ? source.substring(7) : source);
			return new File(path).isFile() ? defaultDuration : -1;
		} catch (IOException e) {
			return -1;
		}
	}

	@Override
	public void start() {
		if (prepared && !playing && position < duration) {
			playing = true;
			startClock = SystemClock.uptimeMillis() - position;
			handler.removeCallbacks(completion);
			handler.postDelayed(completion, duration - position);
		}
	}

	@Override
	public void pause() {
		if (playing) {
			position = getCurrentPosition();
			playing = false;
			handler.removeCallbacks(completion);
		}
	}

	@Override
	public void stop() {
		pause();
		prepared = false;
	}

	@Override
	public void seekTo(int msec) {
		if (!prepared) {
			return;
		}
		final int target = Math.max(0, Math.min(msec, duration));
		final boolean wasPlaying = playing;
		pause();
		position = target;
		if (infoListener != null) {
			infoListener.onInfo(this, 701, 0);
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!prepared) {
					return;
				}
				if (wasPlaying) {
					start();
				}
				if (infoListener != null) {
					infoListener.onInfo(SoftwarePlaybackEngine.this, 702, 0);
				}
			}
		}, bufferDelay);
	}

	@Override
	public int getDuration() {
		return prepared ? duration : 0;
	}

	@Override
	public int getCurrentPosition() {
		if (playing) {
			return (int) Math.min(duration, SystemClock.uptimeMillis() - startClock);
		}
		return position;
	}

	@Override
	public boolean isPlaying() {
		return playing;
	}

	@Override
	public void reset() {
		handler.removeCallbacksAndMessages(null);
		dataSource = null;
		prepared = false;
		playing = false;
		duration = 0;
		position = 0;
	}

	@Override
	public void release() {
		reset();
		if (active == this) {
			active = null;
		}
	}

	/** 注入一个播放错误 */
	public void injectError(int what, int extra) {
		pause();
		prepared = false;
		if (errorListener != null) {
			errorListener.onError(this, what, extra);
		}
	}

	@Override
	public void setOnPreparingListener(OnPreparingListener listener) {
		preparingListener = listener;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		bufferingListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void setOnInfoListener(OnInfoListener listener) {
		infoListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}
}
