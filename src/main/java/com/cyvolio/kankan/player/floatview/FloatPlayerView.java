/*
 * Embeds a floating video player in a RelativeLayout, drives its small controller and thin
 * progress bar, and reports playback statistics. prepareVideo passes the data to a
 * FloatVideoManager, waits for a decoder choice, picks a player engine class from the URL and
 * hands the resolved path to the video view. The player's callbacks then update videoState, the
 * loading indicator, the one-second progress timer and the PlaybackReporter, and tell the host
 * through PlayerViewCallback. Near the end of a video the timer creates a VOD task for the queued
 * next video. The host's onResume, onPause and onDestroy calls manage audio focus, the headset
 * receiver, the wake lock and a resume flag, and most of these entry points do nothing until the
 * view is attached to a window.
 */
package com.cyvolio.kankan.player.floatview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Build;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.logging.Log2;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.PlayActions;
import com.alnolia.phone.tab.hot.HotVideoListAdapter;
import com.alnolia.vodtaskmanager.VodTaskManager;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.KankanPlayerActivity;
import com.cyvolio.kankan.player.WakeLockHelper;
import com.cyvolio.kankan.player.config.PlayerSwitches;
import com.cyvolio.kankan.player.core.KankanFloatControllerViewSmall;
import com.cyvolio.kankan.player.core.KankanVideoView;
import com.cyvolio.kankan.player.media.PlaybackListener;
import com.cyvolio.kankan.player.media.PlaybackListener.OnBufferingUpdateListener;
import com.cyvolio.kankan.player.media.PlaybackListener.OnCompletionListener;
import com.cyvolio.kankan.player.media.PlaybackListener.OnErrorListener;
import com.cyvolio.kankan.player.media.PlaybackListener.OnInfoListener;
import com.cyvolio.kankan.player.media.PlaybackListener.OnPreparedListener;
import com.cyvolio.kankan.player.media.PlaybackListener.OnPreparingListener;
import com.cyvolio.kankan.player.media.PlaybackListener.OnSurfaceListener;
import com.cyvolio.kankan.player.media.PlayerControl;
import com.cyvolio.kankan.player.media.PlayerEngineFactory;
import com.cyvolio.kankan.player.playerutils.HardwareDecoderHelper;
import com.cyvolio.kankan.player.playerutils.HardwareDecoderHelper.DecoderChoiceCallback;
import com.cyvolio.kankan.player.playerutils.PlaybackUtils;

import java.util.Locale;

/**
 * 视频播放view
 * 
 */
public class FloatPlayerView extends RelativeLayout {

	/**
	 * Receives prepared, error and quit events; it may be null, and every use checks for that.
	 */
	private PlayerViewCallback playerCallback;
	/**
	 * Set by casting the construction context, so building this view from a non-Activity context
	 * throws ClassCastException.
	 */
	private Activity activity;

	/**
	 * inflate with this view as root returns the root itself, so this field holds this view, not a
	 * separate child.
	 */
	private ViewGroup rootView;
	private KankanVideoView videoView;
	private ProgressBar loadingBar;
	private LayoutInflater inflater;
	private TextView titleView;
	
	/** 进度条 */
	private ProgressBar progressBar;

	/**
	 * Playback states kept in videoState; only IDLE, PREPARING and PREPARED are assigned by the
	 * shown callbacks.
	 */
	private final int STATE_IDLE = 0;
	private final int STATE_PREPARING = STATE_IDLE + 1;
	private final int STATE_PREPARED = STATE_PREPARING + 1;
	private final int STATE_PLAYING = STATE_PREPARED + 1;
	/** 尝试读取上次播放位置时，给的默认值 */
	private final int INVALID_VALUE = -1;
	/**
	 * Passed as level, flag or error arguments to handleQuit and handleError; MODE_DEFAULT + 1
	 * gives error code 1.
	 */
	private final int MODE_DEFAULT = 0x0000;
	private final int KIND_NONE = 0x0000;
	private final int KIND_FIRST = KIND_NONE + 1;
	private final int KIND_SECOND = KIND_FIRST + 1;
	private final int LEVEL_NONE = 0x0000;
	private final int LEVEL_LOW = LEVEL_NONE + 1;
	private final int LEVEL_HIGH = LEVEL_LOW + 1;
	private final int FLAG_OFF = 0x0000;
	private final int FLAG_ON = FLAG_OFF + 1;
	/** handler延迟发送消息的时延：0 */
	private final int ZERO_DELAY = 0;

	/** 是否正在播放：只在播放器发生回调的时候改变状态，表示给定的数据源是否可播放 */
	private volatile int videoState = STATE_IDLE;
	/**
	 * Set and cleared by the window attach and detach callbacks; the playback and lifecycle entry
	 * points check it first.
	 */
	private boolean attached = false;
	private boolean needTimerTicker = true;
	/**
	 * Keeps startTimer from posting a second tick loop while one is already running.
	 */
	private boolean timerRunning = false;
	/**
	 * Set when playback is paused by onPause, by a pause broadcast or by opening full screen;
	 * onResume clears it and restarts playback, and a headset plug-in resumes only while it is
	 * set.
	 */
	private boolean resumeOnAttach = false;
	/**
	 * Position saved by onPause through setPendingSeek; onPrepared seeks to it and resets it to 0.
	 */
	private long startPosition = 0;
	private int pendingSeekType = INVALID_VALUE;
	private boolean hardwareDecode = true;
	
	
	/**
	 * -1 means no prefetch VOD task; it is set together with vodTaskUrl only when creation returns
	 * error code 0.
	 */
	private int vodTaskId = -1;
	private String vodTaskUrl = null;

	/**
	 * What codes for timerHandler.
	 */
	private class Msg {

		public static final int TIMER_TICKER = 101;

	}

	/**
	 * Built with the default Handler constructor, so it runs on the looper of the constructing
	 * thread. Each tick reposts itself after 1000 ms whatever needTimerTicker says, so only
	 * stopTimer's removeMessages ends the loop; needTimerTicker only skips the progress refresh.
	 */
	protected Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Msg.TIMER_TICKER:
				if (needTimerTicker) {
					updateProgress();
				}
				sendEmptyMessageDelayed(Msg.TIMER_TICKER, 1000L);
				break;
			}
		}
	};

	private boolean receiverRegistered = false;
	/**
	 * Acts only while receiverEnabled is set. An "isPlay" true extra starts playback if stopped;
	 * false pauses a playing video and sets resumeOnAttach so the next onResume restarts it.
	 */
	private BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (receiverEnabled && intent != null && videoView != null) {
				boolean isPlay = intent.getBooleanExtra("isPlay", false);
				if (isPlay) {
					if (!playerControl.isPlaying()) {
						playerControl.start();
					}
				} else {
					if (playerControl.isPlaying()) {
						playerControl.pause();
						resumeOnAttach = true;
					}
				}
			}
		}
	};
	/**
	 * Kept apart from receiverRegistered, so broadcasts are ignored as soon as unregistering
	 * begins, even if the system unregister call then fails.
	 */
	private boolean receiverEnabled = false;

	/** 准备中响应 */
	private OnPreparingListener preparingListener = new OnPreparingListener() {
		@Override
		public void onPreparing(PlaybackListener mp) {
			logDebug("IMediaPlayer onPreparing");
			// A new reporter is created for each preparation, replacing the one made in initView.
			// It reports event code "109" with the hot video id as movie and sub movie id.
			setVideoState(STATE_PREPARING);
			reporter = new PlaybackReporter(getContext());
			reporter.setEnabled(true);
			reporter.markRequest();
			int videoId = 0;
			// A non-numeric video id is reported as 0.
			try {
				videoId = Integer.valueOf(videoData.getVideoId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			reporter.setVideoInfo(0, videoData.getDisplayLevel(), videoId, videoId, "109", null);
		}
	};

	/** 准备完成响应 */
	private OnPreparedListener preparedListener = new OnPreparedListener() {
		@Override
		public void onPrepared(PlaybackListener mp) {
			logDebug("IMediaPlayer onPrepared");
			setVideoState(STATE_PREPARED);
			
			// Relies on the reporter that onPreparing created for this preparation.
			reporter.markPlayStart();
			
			// 恢复暂停前的seek位置
			if (startPosition > 0) {
				// The saved position is cast to int; the controller's seekTo drops it if it is not
				// below the duration. Clearing it afterwards stops a later prepare from seeking
				// again.
				playerControl.seekTo((int) startPosition);
				startPosition = 0;
			}

			hideLoading();
			// Starts the one-second tick that refreshes the progress bar and triggers next-video
			// prefetch.
			startTimer();
			// 显示进度条
			showProgressBar();

			// 回调callback
			if (playerCallback != null) {
				playerCallback.onPrepared(videoData);
			}
		}
	};

	private OnBufferingUpdateListener bufferingListener = new OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(PlaybackListener mp, int percent) {
		}
	};

	private OnCompletionListener completionListener = new OnCompletionListener() {
		@Override
		public void onCompletion(PlaybackListener mp) {
			logDebug("IMediaPlayer onCompletion");
			// Completion goes through the quit path: statistics are sent, the player is reset and
			// the host gets onQuit with the current data.
			setVideoState(STATE_IDLE);
			
			handleQuit(LEVEL_LOW, FLAG_OFF, null);
		}
	};

	private boolean buffering = false;
	public int bufferSeekPosition = 0;
	private OnInfoListener infoListener = new OnInfoListener() {
		@Override
		public boolean onInfo(PlaybackListener mp, int arg1, int extra) {
			// 701 and 702 are the platform's buffering-start and buffering-end info codes.
			switch (arg1) {
			case 701: // 开始缓冲
				showLoading();
				buffering = true;
				reporter.markBuffering();
				break;
			case 702: // 缓冲结束
				// When bufferSeekPosition is positive, buffering end seeks there and restarts
				// playback instead of hiding the indicator. For example with 5000 it seeks to 5000
				// and starts, while loading stays shown and buffering stays true until a later 702
				// arrives with the position back at 0.
				if(bufferSeekPosition >0){
					int position = bufferSeekPosition;
					bufferSeekPosition = 0;
					
					playerControl.seekTo(position);
					playerControl.start();
					break;
				}
				hideLoading();
				buffering = false;
				reporter.markFirstFrame();
				break;
			}
			// Returning true marks every info event as handled.
			return true;
		}
	};

	private OnErrorListener errorListener = new OnErrorListener() {
		@Override
		public boolean onError(PlaybackListener mp, int arg1, int arg2) {
			logDebug("IMediaPlayer onCompletion");
			// Any player error moves to IDLE and goes to handleError with the player's first error
			// argument as the error code.
			setVideoState(STATE_IDLE);
			handleError(LEVEL_LOW, arg1, null);
			return true;
		}
	};

	private OnSurfaceListener surfaceListener = new OnSurfaceListener() {

		@Override
		public void surfaceChanged(SurfaceHolder arg0, int arg1, int arg2, int arg3) {
		}

		@Override
		public void surfaceCreated(SurfaceHolder arg0) {
			logDebug("IMediaPlayer surfaceCreated");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder arg0) {
			// Losing the surface sends statistics and clears the overlays and timer, but it does
			// not reset the player.
			logDebug("IMediaPlayer surfaceDestroyed");
			setVideoState(STATE_IDLE);
			reporter.reportVideoStat();
			hideLoading();
			hideProgressBar();
			stopTimer();
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		attached = true;
		logDebug("onAttachedToWindow");
	}

	@Override
	protected void onDetachedFromWindow() {
		attached = false;
		super.onDetachedFromWindow();
		logDebug("onDetachedFromWindow");
	}

	/** 对外调用接口 */
	public interface PlayerViewCallback {

		/** 准备完成，回调 */
		void onPrepared(FloatVideoData vodData);

		/** 播放错误，回调 */
		void onError(int errorCode, String errorMsg);

		/** 播放结束，回调 */
		void onQuit(FloatVideoData vodData);

	}

	/**
	 * Every constructor ends in initView, so layout inflation and listener binding happen however
	 * the view is created.
	 */
	public FloatPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public FloatPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public FloatPlayerView(Context context) {
		super(context);
		initView(context);
	}

	/** 仅在调试开关打开时输出日志 */
	private void logDebug(String msg) {
		if (PlayerSwitches.DEBUG) {
			Log2.debug(msg);
		}
	}

	/**
	 * Clears receiverEnabled before unregistering, so a broadcast that is already in flight is
	 * ignored. A failing unregister is only logged, and the registered flag stays cleared.
	 */
	public void unregisterPlayStateReceiver() {
		receiverEnabled = false;
		if (receiverRegistered) {
			receiverRegistered = false;
			try {
				getContext().unregisterReceiver(playStateReceiver);
			} catch (Exception e) {
				Log2.error("FloatPlayerView", "exception = " + e.getMessage());
			}
		}
	}

	/**
	 * Calling it again only re-enables handling. On API 33 and above the receiver is registered as
	 * not exported, so broadcasts from other apps do not reach it.
	 */
	public void registerPlayStateReceiver() {
		receiverEnabled = true;
		if (!receiverRegistered) {
			try {
				IntentFilter playStateFilter = new IntentFilter();
				playStateFilter.addAction(PlayActions.playAction);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					getContext().registerReceiver(playStateReceiver, playStateFilter, Context.RECEIVER_NOT_EXPORTED);
				} else {
					getContext().registerReceiver(playStateReceiver, playStateFilter);
				}
				receiverRegistered = true;
			} catch (Exception e) {
				receiverRegistered = false;
				Log2.error("FloatPlayerView", "exception = " + e.getMessage());
			}
		}
	}

	/**
	 * Runs after field initializers, so playerControl already exists when it is handed to the
	 * small controller. The reporter made here keeps the listeners that use it from hitting null
	 * before the first onPreparing replaces it.
	 */
	private void initView(Context context) {
		if (context == null) {
			throw new NullPointerException("Context can't be null!");
		}

		// 设置背景色
		setBackgroundColor(Color.BLACK);

		activity = (Activity) context;
		inflater = LayoutInflater.from(context);

		// 移除所有子view
		removeAllViews();

		// 设置子view
		rootView = (ViewGroup) inflater.inflate(R.layout.kankan_player_float_view, this);

		videoView = (KankanVideoView) rootView.findViewById(R.id.kankan_video_view);
		loadingBar = (ProgressBar) rootView.findViewById(R.id.pb_center_loading);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pb_video_progress);

		// 小屏控制器
		smallController = (KankanFloatControllerViewSmall) rootView.findViewById(R.id.kankan_float_controller_view_small);
		smallController.setController(playerControl);
		smallController.hide();
		titleView = (TextView) smallController.findViewById(R.id.video_title_view);

		// 添加视频监听
		bindVideoListeners(videoView);

        // 是否使用系统硬解
        hardwareDecode=AppUtils.isPlayerSupported();
        
		// 初始化视频播放的统计上报类
		reporter = new PlaybackReporter(getContext());
	}

	/** 添加视频播放监听事件 */
	public void bindVideoListeners(KankanVideoView view) {
		view.setOnPreparingListener(preparingListener);
		view.setOnPreparedListener(preparedListener);
		view.setOnPlaybackBufferingUpdateListener(bufferingListener);
		view.setOnCompletionListener(completionListener);
		view.setOnInfoListener(infoListener);
		view.setOnErrorListener(errorListener);
		view.setOnSurfaceListener(surfaceListener);
	}

	private void setVideoState(int newState) {
		videoState = newState;
	}

	/**
	 * A negative position is ignored, so the previously saved start position remains.
	 */
	private void setPendingSeek(long position, int secondaryPosition) {
		if (position >= 0) {
			startPosition = position;
			pendingSeekType = secondaryPosition;
		}
	}

	/** 是否需要刷新进度条 */
	private void setNeedTimerTicker(boolean isNeed) {
		needTimerTicker = isNeed;
	}

	/** 开始计时器 */
	private void startTimer() {
		if (!timerRunning) {
			timerRunning = true;
			timerHandler.removeMessages(Msg.TIMER_TICKER);
			timerHandler.sendEmptyMessage(Msg.TIMER_TICKER);
		}
	}

	/** 停止计时器 */
	private void stopTimer() {
		if (timerRunning) {
			timerRunning = false;
			timerHandler.removeMessages(Msg.TIMER_TICKER);
		}
	}

	private void resetProgress() {
		progressBar.setProgress(0);
	}

	private void showProgressBar() {
		if (progressBar.getVisibility() != View.VISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideProgressBar() {
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.GONE);
		}
	}

	private void showLoading() {
		if (loadingBar.getVisibility() != View.VISIBLE) {
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	private void hideLoading() {
		if (loadingBar.getVisibility() == View.VISIBLE) {
			loadingBar.setVisibility(View.GONE);
		}
	}

	/** 更新进度条 */
	private void updateProgress() {
		int currentPosition = playerControl.getCurrentPosition();
		int totalDuration = playerControl.getDuration();
		
		// Skips the update while the duration is unknown or zero, and when the position runs past
		// it.
		if(totalDuration<=0 ||currentPosition>totalDuration){
			return;
		}

		float progress = (float) currentPosition / (float) totalDuration;
		if(progress<0 ||progress>1){
			return;
		}
		
		int secondaryProgress = (int) (progressBar.getMax() * progress);
		progressBar.setProgress(secondaryProgress);
		if(smallController!= null){
			smallController.updateProgress(progress);
		}
		
		
		// totalDuration / 1000 is integer division, so the remaining time is measured in whole
		// seconds of the total, for example 1999 ms counts as 1 second.
		if ((1 - progress) * (totalDuration / 1000) <= 15) {
			if (nextVideoData == null || TextUtils.isEmpty(nextVideoData.getPlayUrl())) {
			} else {
				// 预先为下一个影片创建vod任务
				playAdvertisement();
				nextVideoData = null;
			}
		}

	}

	/** 退出处理 */
	private void handleQuit(int level, int flag, Object obj) {
		logDebug("quitHandleInner");
		/** 停止更新统计 */
		reporter.reportVideoStat();
		/** 重置播放器 */
		videoView.resetPlayer();
		/** 回调控制器 */
		if (playerCallback != null) {
			playerCallback.onQuit(videoData);
		}
	}

	/** 错误处理 */
	private void handleError(int level, int error, Object obj) {
		logDebug("errorHandleInner");
		/** 停止更新统计 */
		reporter.reportVideoStat();
		/** 重置播放器 */
		videoView.resetPlayer();
		/** 回调控制器 */
		if (playerCallback != null) {
			playerCallback.onError(error, null);
		}
	}

	/** 播放影片实体 */
	private boolean playVideo(final FloatVideoData vodData) {
		boolean prepared = false;

		if (vodData == null) {
			// 显示数据为空错误
			handleError(LEVEL_NONE, 0, null);
		} else {

			// The wake lock is taken before resolving; pause and onPause release it.
			WakeLockHelper.acquireWakeLock();

			playVideoHelper = new FloatVideoManager(getContext(), vodData);
			playVideoHelper.resolve(new FloatVideoManager.FloatVideoListener() {

				@Override
				public void onReady() {
					logDebug("PlayVideoHelper onPlayVideoSuccess");

					if (titleView != null) {
						// 标题
						titleView.setText(vodData.getTitle());
					}

					// Playback is handed to the player only after a decoder has been chosen,
					// through this callback.
					HardwareDecoderHelper.chooseDecoder(getContext(), new DecoderChoiceCallback() {

						@Override
						public void onDecoderChosen() {
							playVideoSource(vodData);
						}
					});
				}

				@Override
				public void onLoading() {
					// Before a new source loads, the old player is reset and the progress display
					// and timer are cleared so stale progress is not shown.
					logDebug("PlayVideoHelper onPlayVideoPreparing");
					setVideoState(STATE_IDLE);
					videoView.resetPlayer();
					showLoading();
					resetProgress();
					hideProgressBar();
					stopTimer();
				}

				@Override
				public void onFailed(int errorCode) {
					logDebug("PlayVideoHelper onPlayVideoFailure");
					hideLoading();
					handleError(LEVEL_LOW, errorCode, null);
				}

				@Override
				public void onNoVideo() {
					logDebug("PlayVideoHelper onPlayVideoCheckInfoError");
					hideLoading();
					// Reports error code 2, the value of STATE_PREPARED.
					handleError(LEVEL_NONE, STATE_PREPARED, null);
				}
			});

			prepared = true;
		}

		return prepared;
	}

	private FloatVideoManager playVideoHelper;

	/**
	 * Error codes: null data gives 0; an empty URL and a URL that PlaybackUtils.resolvePlayUri
	 * turns to empty both give 1. The engine class is set on the video view before the path, so
	 * the chosen engine plays that path.
	 */
	private void playVideoSource(final FloatVideoData vodData) {
		if (vodData == null) {
			// 显示数据为空错误
			handleError(LEVEL_NONE, 0, null);
		} else {
			String targetUrlVod = vodData.getPlayUrl();
			logDebug("playVideoInner targetUrlVod(uncheck) = " + targetUrlVod);

			if (TextUtils.isEmpty(targetUrlVod)) {
				// 资源数据为空错误
				handleError(LEVEL_NONE, 1, null);
			} else {
				// 取得播放器实现类
				if (hardwareDecode) {
					// The extension is checked on the raw URL, before resolvePlayUri, after
					// trimming and lower-casing. With hardware decoding on, "A.MP4 " selects
					// engine 0 and any other URL selects 1; with it off, engine 0 is always used.
					if (targetUrlVod.trim().toLowerCase(Locale.US).endsWith(".mp4")) {
						mediaPlayerClass = PlayerEngineFactory.getPlayerClass(0);
					} else {
						mediaPlayerClass = PlayerEngineFactory.getPlayerClass(1);
					}
				} else {
					mediaPlayerClass = PlayerEngineFactory.getPlayerClass(0);
				}

				logDebug("playVideoInner mMediaPlayerClazz = " + mediaPlayerClass);

				// 判断资源地址格式是否正确
				targetUrlVod = PlaybackUtils.resolvePlayUri(targetUrlVod);
				logDebug("playVideoInner targetUrlVod(checked) = " + targetUrlVod);

				if (TextUtils.isEmpty(targetUrlVod)) {
					// 资源地址格式错误
					handleError(LEVEL_NONE, MODE_DEFAULT + 1, null);
				} else {
					videoView.setMediaPlayerImpl(mediaPlayerClass);
					// 指定播放视频的地址
					videoView.setVideoPath(targetUrlVod);
				}
			}
		}
	}

	private Class<? extends PlaybackListener> mediaPlayerClass;

	/**
	 * Non-null while focus is held or requested, so it also acts as the flag that makes
	 * requestAudioFocus and abandonAudioFocus run once each.
	 */
	private OnAudioFocusChangeListener audioFocusListener;
	private BroadcastReceiver headsetReceiver;
	private HotVideoListAdapter hotVideoAdapter;

	/** 请求音频焦点 */
	private void requestAudioFocus() {
		if (audioFocusListener == null) {
			AudioManager audioManager = (AudioManager) PhoneKankanApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
			audioFocusListener = new OnAudioFocusChangeListener() {
				@Override
				public void onAudioFocusChange(int focusChange) {
				}
			};
			int requestResult = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
			if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				// already got a focus
			}
			logDebug("requestAudioFocus");
		}
	}

	/** 放弃音频焦点 */
	private void abandonAudioFocus() {
		if (audioFocusListener != null) {
			AudioManager audioManager = (AudioManager) PhoneKankanApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
			int abandonResult = audioManager.abandonAudioFocus(audioFocusListener);
			if (abandonResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				// focus abandoned
			}
			audioFocusListener = null;
			logDebug("abandonAudioFocus");
		}
	}

	/** 注册耳机监听 */
	private void registerHeadsetReceiver() {
		if (headsetReceiver == null) {
			headsetReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					int state = intent.getIntExtra("state", -1);
					if (state == 0) {
						if (playerControl.isPlaying()) {
							playerControl.pause();
						}
					} else if (state == 1) {
						if (!playerControl.isPlaying() && resumeOnAttach) {
							playerControl.start();
						}
					}
				}
			};
			try {
				activity.getApplicationContext().registerReceiver(headsetReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
				logDebug("registerHeadsetPlugReceiver");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 注销耳机监听 */
	private void unregisterHeadsetReceiver() {
		// The reference is cleared only after a successful unregister, so a failed attempt is
		// tried again on the next onPause.
		if (headsetReceiver != null) {
			try {
				activity.getApplicationContext().unregisterReceiver(headsetReceiver);
				headsetReceiver = null;
				logDebug("unregisterHeadsetPlugReceiver");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 设置播放回调 */
	public void setPlayerViewCallback(PlayerViewCallback viewCallback) {
		this.playerCallback = viewCallback;
	}

	/**
	 * Public and created by a field initializer, so it exists before initView gives it to the
	 * small controller.
	 */
	public FloatPlayerController playerControl = new FloatPlayerController();
	/**
	 * Replaced with a new instance at every onPreparing.
	 */
	private PlaybackReporter reporter;
	private FloatVideoData videoData;
	/**
	 * Consumed and cleared by updateProgress when it starts the prefetch.
	 */
	private FloatVideoData nextVideoData;

	private KankanFloatControllerViewSmall smallController;

	/**
	 * Maps PlayerControl onto the video view, taking the wake lock on start and releasing it on
	 * pause, and updating the small controller's play state. It reports seeking as unsupported and
	 * the stream as not live.
	 */
	public class FloatPlayerController implements PlayerControl {

		@Override
		public boolean canStart() {
			return true;
		}

		@Override
		public boolean canSeek() {
			return false;
		}

		@Override
		public boolean canPause() {
			return true;
		}

		@Override
		public void pause() {
			if (canPause()) {
				videoView.pause();
				WakeLockHelper.releaseWakeLock();
				
				if (smallController != null) {
					smallController.updatePlayState(false);
				}
			}
		}

		@Override
		public void onRelease() {

		}

		@Override
		public void onReset() {

		}

		@Override
		public void start() {
			if (canStart()) {
				videoView.start();
				WakeLockHelper.acquireWakeLock();
				
				if (smallController != null) {
					smallController.updatePlayState(true);
				}
			}
		}

		@Override
		public void seekTo(int pos) {
			if (pos < videoView.getDuration()) {
				videoView.seekTo(pos);
			}
		}

		@Override
		public boolean isPlaying() {
			return videoView.isPlaying();
		}

		@Override
		public int getDuration() {
			return videoView.getDuration();
		}

		@Override
		public int getCurrentPosition() {
			return videoView.getCurrentPosition();
		}

		@Override
		public boolean isLive() {
			return false;
		}

		public void hideBuffering() {
			hideLoading();
			hideProgressBar();
		}

		/**
		 * Restores the loading indicator only while a buffering start is still open; the progress
		 * bar is always shown again.
		 */
		public void showBuffering() {
			if(buffering){
				showLoading();
			}
			showProgressBar();
		}

		/**
		 * Does nothing unless a hot video adapter with a listener is set. It launches the
		 * full-screen player with request code 200, passing the list data, playing index and
		 * current position, and sets resumeOnAttach so onResume restarts playback on return.
		 */
		public void openFullScreen() {
			if(hotVideoAdapter!= null && hotVideoAdapter.getListener()!=null){
			Intent intent = new Intent(getContext(), KankanPlayerActivity.class);
			intent.putExtra("playFrom", "hotVideo");
			intent.putExtra("hotVideoData",hotVideoAdapter.data);
			intent.putExtra("index",hotVideoAdapter.getListener().getPlayingIndex());
			intent.putExtra("position",videoView.getCurrentPosition());
			intent.putExtra("isFullScreenEpisodesReady", hotVideoAdapter.enabled);
			((Activity)getContext()).startActivityForResult(intent, 200);
			resumeOnAttach = true;
			MobclickAgent.onEvent(getContext(), "shortVideoFullScreenCount");
			}
		}

	}

	/**
	 * Prefetches a VOD task for the queued next video's URL. A task for the same URL is kept.
	 * Otherwise the old task is stopped, and its ids are cleared only when stopping returns 0, yet
	 * a new task is still created. createVodTask returns the error code in index 0 and the task id
	 * in index 1. UnsatisfiedLinkError is caught because the manager's native library may fail to
	 * load.
	 */
	private void playAdvertisement() {

		if (nextVideoData == null || nextVideoData.getPlayUrl() == null) {
			return;
		}

		if (vodTaskId != -1 && vodTaskUrl != null) {
			if (vodTaskUrl.equals(nextVideoData.getPlayUrl())) {//判断是否为同一片子
				Log.d("FloatPlayerView", "同一影片，无需再创建vod任务");
				return;
			}
			try {
				int result = VodTaskManager.getInstance().stopVodTask(vodTaskId);
				Log.d("FloatPlayerView", "playAdvertisement,stopVodTask ,taskid:" + vodTaskId + ",result:" + result);
				if (result == 0) {
					vodTaskId = -1;
					vodTaskUrl = null;
				}
			} catch (Exception e) {
				Log.e("FloatPlayerView", "exception = " + e.getMessage());
			}

		}
		// 创建
		String createUrl = nextVideoData.getPlayUrl();

		try {
			int[] result = VodTaskManager.getInstance().createVodTask(createUrl);
			Log.d("FloatPlayerView", "createVodTask,errCode,result[0]:" + result[0] + ",taskId,result[1]:" + result[1]);
			if (result[0] == 0) {
				vodTaskId = result[1];
				vodTaskUrl = createUrl;
			}
		} catch (Exception e) {
			Log.e("FloatPlayerView", "exception = " + e.getMessage());
		}catch(UnsatisfiedLinkError error){
			Log.e("FloatPlayerView", "error = " + error.getMessage());
		}

	}

	/**
	 * Stores the data for the preparing, prepared and quit callbacks; it returns false, storing
	 * nothing, while detached.
	 */
	public boolean prepareVideo(FloatVideoData vodData) {
		boolean prepared = false;
		if (attached) {
			logDebug("prepare()");
			videoData = vodData;

			prepared = playVideo(videoData);
		}

		return prepared;
	}

	/** 播放 */
	public void start() {
		if (attached) {
			logDebug("start()");
			playerControl.start();
		}
	}

	/** 暂停 */
	public void pause() {
		if (attached) {
			logDebug("pause()");
			playerControl.pause();
			hideLoading();
		}
	}

	/** 是否正在播放 */
	public boolean isPlaying() {
		boolean isPlaying = false;
		if (attached) {
			logDebug("isPlaying()");
			isPlaying = playerControl.isPlaying();
		}
		return isPlaying;
	}

	/** 播放器是否可以播放 */
	public boolean isPlayable() {
		// True only for the states set by the player callbacks, not for a preparation that is
		// still running.
		return videoState == STATE_PREPARED || videoState == STATE_PLAYING;
	}

	/** 释放 */
	public void release() {
		if (attached) {
			logDebug("release()");
			
			if(playVideoHelper!= null){
				playVideoHelper.reset();
			}

			videoView.resetPlayer();
			
			if (vodTaskId != -1 && vodTaskUrl != null) {
				try {
						int result = VodTaskManager.getInstance().stopVodTask(vodTaskId);
						Log.d("FloatPlayerView", "onDestroy, stopVodTask ,taskid:" + vodTaskId + ",result:" + result);
						if (result == 0) {
							vodTaskId = -1;
							vodTaskUrl = null;
						}
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		}
	}

	public KankanFloatControllerViewSmall getController() {
		return smallController;
	}
	
	public void toggleController() {
		if (smallController != null) {
			if (smallController.isShowing()) {
				smallController.hide();
			} else {
				smallController.show();
			}
		}
	}

	/**
	 * Ignored while detached; the stored data is prefetched by updateProgress within the last 15
	 * seconds.
	 */
	public void prepareNextVideo(FloatVideoData vodData) {
		if (attached) {
			logDebug("prepareNextVideo()");
			nextVideoData = vodData;
		}
	}

	public void onResume() {
		// Visibility is restored even while detached, but focus, the headset receiver and resuming
		// need attachment.
		videoView.setVisibility(View.VISIBLE);
		if (attached) {
			logDebug("onResume");

			// 抢占焦点，注册耳机插拔广播接收器
			requestAudioFocus();
			registerHeadsetReceiver();

			// 恢复播放标记点
			if (resumeOnAttach) {
				resumeOnAttach = false;
				playerControl.start();
			}
		}
	}

	public void onPause() {
		// Saves the current position for the next onPrepared. If playing or still preparing, it
		// pauses and marks playback to resume. If prepared but stopped, the user's pause is kept.
		// In any other state it only marks playback to resume.
		videoView.setVisibility(View.GONE);
		if (attached) {
			logDebug("onPause");
			// 保存播放窗标记点
			setPendingSeek(playerControl.getCurrentPosition(), 0);
			// 放弃焦点，注销耳机插拔广播接收器
			abandonAudioFocus();
			unregisterHeadsetReceiver();

			// 维护播放状态
			if (playerControl.isPlaying()) {
				playerControl.pause();
				resumeOnAttach = true;
			} else {
				if (videoState == STATE_PREPARING) {
					playerControl.pause();
					resumeOnAttach = true;
				} else if (videoState == STATE_PREPARED) {
					playerControl.pause();
				} else {
					resumeOnAttach = true;
				}
			}

			// 释放屏幕唤醒标记
			WakeLockHelper.releaseWakeLock();
		}
	}

	/**
	 * Resets the resolver and player but leaves any prefetched VOD task running, unlike release.
	 */
	public void onDestroy() {
		if (attached) {
			logDebug("onDestroy");

			if(playVideoHelper!= null){
				playVideoHelper.reset();
			}

			// 销毁播放器视图
			videoView.resetPlayer();
		}
	}

	public void setHotVideoAdapter(HotVideoListAdapter hotVideoAdapter) {
		this.hotVideoAdapter = hotVideoAdapter;
	}

}
