/*
 * Plays the current item of a Playlist in a KankanVideoView and runs its embedded or full-screen
 * controls. playCurrent stops and records the previous item, takes a start position from its
 * argument or the play record, may ask about mobile data, then startItem plays any pre-roll ads
 * through the same view before openContent opens the real URL. Engine callbacks branch on
 * adPlaying into ad or content handling; content preparation starts a 500 ms tick that moves
 * progress, captions, notices and danmu windows. Completion, errors and episode changes save
 * records and close statistics before moving on. attach must run first, since it alone supplies
 * videoView and the listeners.
 */
package com.cyvolio.kankan.player.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnolia.data.local.CaptionListRecord;
import com.alnolia.data.local.CaptionListRecordDao;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.data.local.LocalPlayRecord;
import com.alnolia.data.local.LocalPlayRecordDao;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.logging.Log2;
import com.alnolia.phone.advertisement.view.PauseVideoAdView;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.VideoCaption;
import com.alnolia.phone.data.VideoCaptionList;
import com.alnolia.phone.download.DownloadHelper;
import com.alnolia.phone.mini.window.MiniWindowManager;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.player.EpisodeItem2;
import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.Playlist;
import com.alnolia.phone.player.UrlProfileSelector;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.WakeLockHelper;
import com.cyvolio.kankan.player.audio.VolumeController;
import com.cyvolio.kankan.player.caption.CaptionState;
import com.cyvolio.kankan.player.caption.CaptionTextView;
import com.cyvolio.kankan.player.data.VideoStatistic;
import com.cyvolio.kankan.player.media.PlaybackListener;
import com.cyvolio.kankan.player.media.PlayerEngineFactory;
import com.cyvolio.kankan.player.playerutils.HardwareDecoderHelper;
import com.cyvolio.kankan.player.playerutils.PlaybackUtils;
import com.cyvolio.kankan.dlna.DeviceListAdapter;
import com.cyvolio.kankan.dlna.DlnaCallback;
import com.cyvolio.kankan.dlna.DlnaManager;
import com.cyvolio.kankan.dlna.DlnaUrlResolver;
import com.cyvolio.kankan.dlna.EmptyDlnaCallback;
import com.cyvolio.kankan.player.widget.CaptionPopup;
import com.cyvolio.kankan.player.widget.CheckSwitchButton;
import com.cyvolio.kankan.player.widget.DownloadEpisodePopup;
import com.cyvolio.kankan.player.widget.EpisodePopup;
import com.cyvolio.kankan.player.widget.KankanAdvertisementView;
import com.cyvolio.kankan.player.widget.KankanBufferingView;
import com.cyvolio.kankan.player.widget.KankanControllerVolumeView;
import com.cyvolio.kankan.player.widget.KankanCoverView;
import com.cyvolio.kankan.player.widget.KankanDlnaView;
import com.cyvolio.kankan.player.widget.KankanDanmuView;
import com.cyvolio.kankan.player.widget.KankanLoadingView;
import com.cyvolio.kankan.player.widget.KankanLockView;
import com.cyvolio.kankan.player.widget.KankanNoticeView;
import com.cyvolio.kankan.player.widget.KankanSeekView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.fourthline.cling.model.meta.Device;

/**
 * 播放控制层：按播放列表播放当前项，处理广告、播放记录、统计、分段与选集、清晰度、字幕、弹幕、
 * 手势拖动和锁屏，并把播放事件回调给 KankanPlayerView 的使用者。
 */
public class KankanControllerViewLarge extends KankanControllerViewBase implements
		KankanControllerViewBase.PlayerControl, View.OnClickListener {

	/** 字幕加载状态回调 */
	public interface CaptionStateListener {
		void onCaptionStateChanged(CaptionState state);

		void onCancel();
	}

	/** 手势拖动状态变化回调 */
	public interface GestureChangeListener {
		void onGestureChanged();
	}

	/**
	 * Message code for the loop in tickHandler; TICK_INTERVAL spaces it at 500 ms, so progress,
	 * captions and the danmu window check refresh about twice a second.
	 */
	private static final int MSG_TICK = 1;
	private static final int TICK_INTERVAL = 500;
	/** 弹幕每次加载的时间窗（秒） */
	private static final int DANMU_WINDOW = 60;

	private KankanPlayerView playerView;
	private KankanVideoView videoView;
	private KankanPlayerView.PlayerViewCallback callback;

	private Playlist playlist;
	private PlayableItem currentItem;
	private Intent intentInfo;
	private String referer;

	private View topLayout;
	private View bottomLayout;
	private TextView titleText;
	private TextView playButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar progressBar;
	private TextView episodeButton;
	private TextView downloadButton;
	private TextView qualityButton;
	private TextView captionButton;
	private CheckSwitchButton danmuSwitch;
	private TextView miniButton;
	private TextView fullscreenButton;

	private CaptionTextView captionText;
	private KankanNoticeView noticeView;
	private KankanSeekView seekView;
	private KankanLockView lockView;
	private KankanDlnaView dlnaView;
	private KankanControllerVolumeView volumeView;
	private KankanDanmuView danmuView;
	private KankanBufferingView bufferingView;
	private KankanLoadingView loadingView;
	private KankanAdvertisementView adView;
	private KankanCoverView coverView;
	private PauseVideoAdView pauseAdView;

	private EpisodePopup episodePopup;
	private DownloadEpisodePopup downloadPopup;
	private CaptionPopup captionPopup;
	private List<CaptionListRecord> captionRecords;

	private GestureDetector gestureDetector;
	private boolean gestureSeeking = false;
	private boolean trackingSeekBar = false;

	/**
	 * In mode 0 the fullscreen button reads 退出全屏 and onShowControls adds the lock and volume
	 * controls; modes for which PlaybackUtils.isValueTwo holds keep the controls hidden, disable
	 * drag seeking and turn the mini button into a close button.
	 */
	private int playMode = 1;
	/**
	 * When true the fullscreen button shows, and back or fullscreen change KankanPlayerView's
	 * position instead of quitting.
	 */
	private boolean embedded = false;
	/**
	 * When false no play record is read or written, so an item starts at 0 unless a start position
	 * is passed.
	 */
	private boolean needSavePlayRecord = true;
	/**
	 * When true, moving to another item clears adPlayed so that item plays its ads again.
	 */
	private boolean playNextNeedAd = true;
	private boolean miniWindowClickable = true;
	/**
	 * Run with a null dialog by the error cover's replay button when the last error happened with
	 * no network.
	 */
	private DialogInterface.OnClickListener noNetworkContinueListener;

	/**
	 * prepared is true only between the content's onPrepared and the next stop, completion or
	 * error; ads never set it, so recording, statistics and seeking all key off it.
	 */
	private boolean prepared = false;
	private boolean started = false;
	/**
	 * userPaused records an explicit pause, and a pause made while content is loading is honoured
	 * once it is prepared; resumePlaying marks a pause made by onPause that onResume should undo.
	 */
	private boolean userPaused = false;
	private boolean resumePlaying = false;
	/**
	 * seeking tags the next buffering span as seek-caused and is cleared when that span ends;
	 * noNetworkError decides what the error cover's replay does.
	 */
	private boolean seeking = false;
	private boolean noNetworkError = false;
	/**
	 * pendingSeek is -1 when nothing is pending and otherwise holds a start or seek position until
	 * the content is prepared; lastPosition is refreshed each tick and on pause or error, and
	 * stands in for the engine position when recording or replaying.
	 */
	private int pendingSeek = -1;
	private int lastPosition = 0;
	/**
	 * Chosen per URL in openUrl and reported to the statistic as software decoding or not.
	 */
	private int engineKind = PlayerEngineFactory.KIND_SYSTEM;

	/**
	 * adPlayed makes startItem skip ads until an item change clears it; adPlaying is true while an
	 * ad runs in the shared videoView, and every engine callback branches on it.
	 */
	private boolean adPlayed = false;
	private boolean adPlaying = false;

	private boolean danmuOn = false;
	/**
	 * Start second of the last danmu window loaded, or -1 when none is loaded for the current
	 * item, which stops onTick from appending before a first load.
	 */
	private int danmuWindowStart = -1;

	private VideoStatistic statistic;

	/**
	 * Each MSG_TICK runs onTick and queues the next one, so the loop runs until stopTimer removes
	 * the pending message.
	 */
	private Handler tickHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_TICK) {
				onTick();
				sendEmptyMessageDelayed(MSG_TICK, TICK_INTERVAL);
			}
		}
	};

	public KankanControllerViewLarge(Context context) {
		super(context);
		initViews(context);
	}

	public KankanControllerViewLarge(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public KankanControllerViewLarge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		// Inflated with this as parent, so the layout's views become children reachable by the
		// findViewById calls below.
		LayoutInflater.from(context).inflate(R.layout.kankan_player_controller_large, this);

		topLayout = findViewById(R.id.layout_controller_top);
		bottomLayout = findViewById(R.id.layout_controller_bottom);
		titleText = (TextView) findViewById(R.id.tv_controller_title);
		playButton = (TextView) findViewById(R.id.tv_controller_play);
		currentTimeText = (TextView) findViewById(R.id.tv_controller_current_time);
		totalTimeText = (TextView) findViewById(R.id.tv_controller_total_time);
		progressBar = (SeekBar) findViewById(R.id.seekbar_controller_progress);
		episodeButton = (TextView) findViewById(R.id.tv_controller_episode);
		downloadButton = (TextView) findViewById(R.id.tv_controller_download);
		qualityButton = (TextView) findViewById(R.id.tv_controller_quality);
		captionButton = (TextView) findViewById(R.id.tv_controller_caption);
		danmuSwitch = (CheckSwitchButton) findViewById(R.id.switch_controller_danmu);
		miniButton = (TextView) findViewById(R.id.tv_controller_mini);
		fullscreenButton = (TextView) findViewById(R.id.tv_controller_fullscreen);
		captionText = (CaptionTextView) findViewById(R.id.tv_caption);
		noticeView = (KankanNoticeView) findViewById(R.id.notice_view);
		seekView = (KankanSeekView) findViewById(R.id.seek_view);
		lockView = (KankanLockView) findViewById(R.id.lock_view);
		dlnaView = (KankanDlnaView) findViewById(R.id.dlna_view);
		volumeView = (KankanControllerVolumeView) findViewById(R.id.volume_view);
		pauseAdView = (PauseVideoAdView) findViewById(R.id.pause_ad_view);

		findViewById(R.id.tv_controller_back).setOnClickListener(this);
		playButton.setOnClickListener(this);
		episodeButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		qualityButton.setOnClickListener(this);
		captionButton.setOnClickListener(this);
		miniButton.setOnClickListener(this);
		findViewById(R.id.tv_controller_dlna).setOnClickListener(this);
		fullscreenButton.setOnClickListener(this);

		// Progress is kept in thousandths of the duration: 30 s into a 120 s video is 250.
		progressBar.setMax(1000);
		progressBar.setOnSeekBarChangeListener(seekBarListener);

		danmuSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// CheckSwitchButton hands its listeners the inverse of the state it shows
				setDanmuOn(!isChecked);
			}
		});

		// show(0) keeps the controls up with no timeout while a drag gesture changes state.
		seekView.setOnGuestureChangeListener(new GestureChangeListener() {
			@Override
			public void onGestureChanged() {
				show(0);
			}
		});

		// While locked the controls hide but the lock button stays visible so the user can unlock;
		// unlocking brings the controls back with the default timeout.
		lockView.setCallback(new KankanLockView.LockStateListener() {
			@Override
			public void onLockStateChanged(boolean locked) {
				if (locked) {
					hide();
					lockView.show();
				} else {
					show();
				}
			}
		});

		// 弹幕层在最底层，缓冲、广告、加载和封面层依次在最上面
		danmuView = new KankanDanmuView(context);
		danmuView.setVisibility(View.GONE);
		// Index 0 puts danmu beneath the inflated controls; the later addView calls stack
		// buffering, ad, loading and cover above everything in that order.
		addView(danmuView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		bufferingView = new KankanBufferingView(context);
		bufferingView.setVisibility(View.GONE);
		LayoutParams centered = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centered.addRule(CENTER_IN_PARENT);
		addView(bufferingView, centered);

		adView = new KankanAdvertisementView(context);
		adView.setVisibility(View.GONE);
		adView.setCallback(adCallback);
		addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		loadingView = new KankanLoadingView(context);
		loadingView.setVisibility(View.INVISIBLE);
		// Back pressed on the loading screen takes the same path as the back button.
		loadingView.setLoadingBackListener(new KankanLoadingView.LoadingBackListener() {
			@Override
			public void onBack() {
				handleBack();
			}
		});
		addView(loadingView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		coverView = new KankanCoverView(context);
		coverView.setVisibility(View.GONE);
		coverView.setCallback(coverListener);
		addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		episodePopup = new EpisodePopup(context);
		episodePopup.setListener(new EpisodePopup.EpisodeSelectListener() {
			@Override
			public void onEpisodeClick(PlayableItem item) {
				episodePopup.dismiss();
				// The popup is dismissed before the switch, and the item's own index selects it in
				// the playlist.
				switchToEpisode(item.getIndex());
			}

			@Override
			public void onDismiss3() {
				show();
			}
		});

		downloadPopup = new DownloadEpisodePopup(context);
		downloadPopup.setListener(new DownloadEpisodePopup.DownloadEpisodeListener() {
			@Override
			public void onEpisodeClick(PlayableItem item) {
				// Only EpisodeItem2 entries can be queued; task name, current URL and download
				// info all come from that item.
				if (item instanceof EpisodeItem2) {
					EpisodeItem2 episodeItem = (EpisodeItem2) item;
					DownloadHelper.addVideoDownload(getContext(), DownloadHelper.buildTaskName(episodeItem),
							episodeItem.getCurrentUrl(), episodeItem.getDownloadInfo());
				}
			}

			@Override
			public void onDismiss2() {
				show();
			}

			@Override
			public TaskInfo getTaskInfo(PlayableItem item) {
				// Lets the popup show each entry's existing download task; other item types report
				// none.
				return item instanceof EpisodeItem2 ? ((EpisodeItem2) item).getDownloadTask() : null;
			}
		});

		captionPopup = new CaptionPopup(context);
		captionPopup.setListener(new CaptionPopup.OnCaptionActionListener() {
			@Override
			public void onRecordSelected(CaptionListRecord record) {
				// Picking a record only points captionText at its file; onTick then advances the
				// text with the position.
				captionText.setCaptionPath(record.filepath);
			}

			@Override
			public void onClosed() {
				show();
			}
		});

		// Fed from onTouchEvent; taps toggle the controls and horizontal drags seek.
		gestureDetector = new GestureDetector(context, gestureListener);

		// showing starts false, so hide() would skip onHideControls; calling it directly makes the
		// bars, volume and lock views begin hidden.
		onHideControls();
	}

	// ///////////////////////////// 设置 /////////////////////////////

	void attach(KankanPlayerView playerView, KankanVideoView videoView) {
		// The video view and its engine listeners are set only here, so attach must run before any
		// playback call.
		this.playerView = playerView;
		this.videoView = videoView;
		videoView.setOnPreparedListener(preparedListener);
		videoView.setOnPlaybackBufferingUpdateListener(bufferingListener);
		videoView.setOnInfoListener(infoListener);
		videoView.setOnCompletionListener(completionListener);
		videoView.setOnErrorListener(errorListener);
	}

	void setPlayerViewCallback(KankanPlayerView.PlayerViewCallback callback) {
		this.callback = callback;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setIntentInfo(Intent intent) {
		this.intentInfo = intent;
		// referer is handed to each VideoStatistic created in openContent.
		this.referer = intent != null ? intent.getStringExtra("referer") : null;
		// Captions of the previous intent are dropped at once; the caption button returns only if
		// the new lookup yields records.
		captionRecords = null;
		if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("gcid"))) {
			// The lookup runs off the UI thread and only when a gcid is present; its result lands
			// in captionRecords through onPostExecute.
			new CaptionListTask(intent.getStringExtra("gcid"), intent.getStringExtra("")).execute();
		}
		updateButtons();
	}

	Intent getIntentInfo() {
		return intentInfo;
	}

	void setEmbedded(boolean embedded) {
		this.embedded = embedded;
	}

	boolean isEmbedded() {
		return embedded;
	}

	void setPlayMode(int mode) {
		playMode = mode;
		adView.setPlayMode(mode);
		fullscreenButton.setText(mode == 0 ? "退出全屏" : "全屏");
		// In a mode where isValueTwo holds the controls are just hidden; otherwise, if showing,
		// hide then show reruns onShowControls so lock and volume follow the new mode.
		if (PlaybackUtils.isValueTwo(mode)) {
			hide();
		} else if (isShowing()) {
			// 控件按新模式重新显示（全屏才有锁屏与音量）
			hide();
			show();
		}
		updateButtons();
	}

	void setNeedSavePlayRecord(boolean need) {
		needSavePlayRecord = need;
	}

	void setPlayNextNeedAd(boolean need) {
		playNextNeedAd = need;
	}

	void setNoNetworkContinueListener(DialogInterface.OnClickListener listener) {
		noNetworkContinueListener = listener;
	}

	KankanCoverView getCoverView() {
		return coverView;
	}

	boolean isAdPlaying() {
		return adPlaying;
	}

	/** 小窗按钮是否可点 */
	public void setMiniWindowClickable(boolean clickable) {
		miniWindowClickable = clickable;
		miniButton.setEnabled(clickable);
	}

	/**
	 * 小窗关闭后交回播放源：从 posMs 继续播放，adPlayed 表示广告已播过。
	 */
	public void setPlayerSource(Playlist playlist, int posMs, boolean adPlayed) {
		if (playlist != null) {
			this.playlist = playlist;
		}
		// The flag is only raised here: false or true gives true, so ads already played before the
		// mini window are not replayed.
		this.adPlayed = this.adPlayed || adPlayed;
		// Re-enables the mini button that openMiniWindow disabled; a negative posMs makes
		// playCurrent resume from the play record.
		setMiniWindowClickable(true);
		playCurrent(posMs);
	}

	private void updateButtons() {
		PlayableItem item = playlist != null ? playlist.getCurrent() : null;
		// The episode button needs more than one item, the quality button an EpisodeItem2 with
		// more than one entry in getPartIds, and danmu an EpisodeItem2.
		episodeButton.setVisibility(playlist != null && playlist.getCount() > 1 ? View.VISIBLE : View.GONE);
		downloadButton.setVisibility(item instanceof EpisodeItem2 && item.isDownloading() ? View.VISIBLE : View.GONE);
		qualityButton.setVisibility(item instanceof EpisodeItem2 && item.getPartIds() != null
				&& item.getPartIds().size() > 1 ? View.VISIBLE : View.GONE);
		if (item instanceof EpisodeItem2) {
			// getPosition serves as the quality profile here, matching what showQualityChoice
			// writes with setPosition.
			qualityButton.setText(profileName(item.getPosition()));
		}
		captionButton.setVisibility(captionRecords != null && captionRecords.size() > 0 ? View.VISIBLE : View.GONE);
		danmuSwitch.setVisibility(item instanceof EpisodeItem2 ? View.VISIBLE : View.GONE);
		fullscreenButton.setVisibility(embedded ? View.VISIBLE : View.GONE);
		// 小窗里此按钮关闭小窗
		miniButton.setVisibility(embedded || PlaybackUtils.isValueTwo(playMode) ? View.VISIBLE : View.GONE);
		miniButton.setText(PlaybackUtils.isValueTwo(playMode) ? "关闭" : "小窗");
	}

	private String profileName(int profile) {
		// Profiles 1 to 4 map to the named string resources; any other value, including 0, shows
		// the generic label.
		switch (profile) {
		case 1:
			return getResources().getString(R.string.profile_smooth);
		case 2:
			return getResources().getString(R.string.profile_base);
		case 3:
			return getResources().getString(R.string.profile_high);
		case 4:
			return getResources().getString(R.string.profile_super);
		default:
			return "清晰度";
		}
	}

	// ///////////////////////////// 播放流程 /////////////////////////////

	/**
	 * 播放列表的当前项。startPos 不小于 0 时从该位置播放，否则从播放记录处续播。
	 */
	void playCurrent(int startPos) {
		// The previous item is stopped, and its record saved, while currentItem still points to
		// it; currentItem is replaced only afterwards.
		stopCurrent();
		coverView.hide();
		noticeView.reset();
		if (playlist == null || playlist.getCurrent() == null) {
			// Code 0 makes the cover show its error without a code number.
			handleError(0);
			return;
		}
		currentItem = playlist.getCurrent();
		if (callback != null) {
			callback.onPlayItemSelected(currentItem);
		}
		// started is never reset, so the play source is reported once per controller.
		if (!started) {
			started = true;
			trackPlayFrom();
		}
		titleText.setText(currentItem.getName());
		coverView.setTitle(currentItem.getName());
		loadingView.setLoadingTitle(currentItem.getName());
		loadingView.setLoadingStyle(playlist.isRepeating() || playlist.isShuffling());
		loadingView.show();
		updateButtons();
		// The previous item's danmu window is discarded; this item's first window loads once it is
		// prepared.
		danmuWindowStart = -1;
		// A non-negative start wins over the record: playCurrent(0) stores 0, which
		// onContentPrepared does not seek to, so the item starts from the beginning, while
		// playCurrent(-1) resumes from readRecordPosition.
		pendingSeek = startPos >= 0 ? startPos : readRecordPosition(currentItem);
		userPaused = false;

		final PlayableItem item = currentItem;
		String url = contentUrl(item);
		// Only http addresses off Wi-Fi go through the network check; local paths and Wi-Fi start
		// at once.
		if (url != null && url.startsWith("http") && !NetworkStateManager.isWifiConnected()) {
			NetworkStateManager.getInstance().checkNetworkForPlay(getContext(), NetworkStateManager.PRIORITY_PRIMARY,
					new Runnable() {
						@Override
						public void run() {
							// If another item was chosen while the check was pending, its late
							// confirmation is ignored.
							if (item == currentItem) {
								startItem();
							}
						}
					}, new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onQuitPlayer(1);
							}
						}
					});
		} else {
			startItem();
		}
	}

	private void startItem() {
		// Ads play only when none have played yet and the ad view holds some; otherwise the
		// content opens directly.
		if (!adPlayed && adView.getAdvertisementLength() > 0) {
			startAds();
		} else {
			openContent();
		}
	}

	private String contentUrl(PlayableItem item) {
		// A stream URL takes precedence; an EpisodeItem2 without one falls back to its currently
		// selected quality URL.
		String url = item.getStreamUrl();
		if (url == null && item instanceof EpisodeItem2) {
			url = ((EpisodeItem2) item).getCurrentUrl();
		}
		return url;
	}

	private void openContent() {
		// Each content open gets a fresh statistic; the first-buffering span begun here ends in
		// onContentPrepared.
		statistic = new VideoStatistic(getContext());
		statistic.setPlayer(playlist);
		statistic.setReferer(referer);
		statistic.firstBufferingBegin();
		openUrl(contentUrl(currentItem));
		if (callback != null) {
			callback.onPlayItemLoaded(currentItem);
		}
	}

	private void openUrl(String rawUrl) {
		final String url = PlaybackUtils.resolvePlayUri(rawUrl);
		if (TextUtils.isEmpty(url)) {
			// An empty address during ads skips to the next ad; for content it shows error 1, and
			// clearing noNetworkError makes the cover's replay retry the item rather than run the
			// continue listener.
			if (adPlaying) {
				onAdItemFinished();
			} else {
				noNetworkError = false;
				handleError(1);
			}
			return;
		}
		final PlayableItem item = currentItem;
		HardwareDecoderHelper.chooseDecoder(getContext(), new HardwareDecoderHelper.DecoderChoiceCallback() {
			@Override
			public void onDecoderChosen() {
				// The decoder choice reports back later, so a result for an item that has since
				// been replaced is dropped.
				if (item != currentItem) {
					return;
				}
				// 与小窗播放一致：支持软解时非 mp4 地址用软解引擎
				if (AppUtils.isPlayerSupported() && !url.trim().toLowerCase(Locale.US).endsWith(".mp4")) {
					// A path ending in "a.MP4 " trims and lower-cases to a .mp4 ending and keeps
					// the system engine; any other ending uses the software engine when it is
					// supported.
					engineKind = PlayerEngineFactory.KIND_SOFTWARE;
				} else {
					engineKind = PlayerEngineFactory.KIND_SYSTEM;
				}
				videoView.setMediaPlayerImpl(PlayerEngineFactory.getPlayerClass(engineKind));
				videoView.setVideoPath(url);
				videoView.start();
			}
		});
	}

	/** 结束当前项：统计、记录、计时器和引擎 */
	private void stopCurrent() {
		// Only a prepared item has a position worth saving; stopping during loading or ads writes
		// nothing.
		if (currentItem != null && prepared) {
			saveRecord(false);
		}
		endStatistic();
		stopTimer();
		prepared = false;
		seeking = false;
		bufferingView.hide();
		// An ad in progress is torn down so the shared engine and ad view are free for what plays
		// next.
		if (adPlaying) {
			adView.stopUpdateTimer();
			adView.hide();
			adPlaying = false;
		}
		if (videoView != null) {
			// The engine is reset only after the record has read its position.
			videoView.resetPlayer();
		}
		WakeLockHelper.releaseWakeLock();
	}

	private void endStatistic() {
		if (statistic != null) {
			statistic.end();
			statistic = null;
		}
	}

	private void onContentPrepared() {
		prepared = true;
		noNetworkError = false;
		loadingView.hide();
		int duration = videoView.getDuration();
		totalTimeText.setText(PlaybackUtils.formatTime(duration));
		// Only a position inside the video is sought: a record at 600000 ms on a 590000 ms video
		// starts from 0, as do a pending 0 or -1.
		if (pendingSeek > 0 && pendingSeek < duration) {
			videoView.seekTo(pendingSeek);
		}
		// Cleared so getCurrentPosition stops reporting it once the engine position is real.
		pendingSeek = -1;
		if (statistic != null) {
			statistic.firstBufferingEnd();
			statistic.begin(duration, PlaybackUtils.isEpisodeItem(currentItem),
					engineKind == PlayerEngineFactory.KIND_SOFTWARE);
		}
		if (callback != null) {
			callback.onPlayItemPrepared(currentItem);
		}
		startTimer();
		// A pause made while the item was loading is kept: the engine is paused and no started
		// callback fires.
		if (userPaused) {
			videoView.pause();
			updatePlayButton();
		} else {
			start();
			if (callback != null) {
				callback.onPlayItemStarted(currentItem);
			}
		}
		if (danmuOn) {
			// With danmu on, its first window loads from the current second.
			loadDanmu(videoView.getCurrentPosition() / 1000, true);
		}
		show();
	}

	private void handleCompletion() {
		// Held locally because the branches below may replace currentItem through playCurrent.
		PlayableItem item = currentItem;
		// The record is written with position equal to the duration, and prepared drops before the
		// next step is chosen.
		lastPosition = videoView.getDuration();
		saveRecord(true);
		prepared = false;
		endStatistic();
		stopTimer();
		WakeLockHelper.releaseWakeLock();
		if (callback != null) {
			callback.onPlayItemCompleted(item);
		}
		// The checks run in order, so an item for which isOffline holds keeps playing its parts
		// before any trial cover, next item or end cover.
		if (item.isOffline()) {
			// 还有下一段：同一集继续播放下一段
			item.stop();
			playCurrent(0);
		} else if (isTrial(item)) {
			showVipComplete(item);
		} else if (playlist.hasNext()) {
			PlayableItem next = playlist.getNext();
			if (playNextNeedAd) {
				// With playNextNeedAd set, the next item plays ads again.
				adPlayed = false;
			}
			if (callback != null) {
				callback.onPlayItemChanged(next);
			}
			// -1 lets the next item resume from its own play record.
			playCurrent(-1);
		} else {
			// With nothing next the engine is reset and the end cover shows;
			// setCompleteVipState(false, 0) clears any VIP state left by an earlier trial ending.
			videoView.resetPlayer();
			coverView.setCompleteVipState(false, 0);
			coverView.showComplete();
			coverView.show();
			if (callback != null) {
				callback.onPlayFinished();
			}
		}
	}

	/** 付费片的试看：列表处于试看模式且该集不免费 */
	private boolean isTrial(PlayableItem item) {
		return playlist.isRepeating() && !item.isSupported();
	}

	private void showVipComplete(PlayableItem item) {
		videoView.resetPlayer();
		UserManager manager = UserManager.getInstance();
		// The second argument is 0 when a user is logged in and -1 otherwise.
		int isVip = manager != null && manager.isLoggedIn() ? 0 : -1;
		// Items marked only-VIP get the VIP-only cover; others get the complete cover in its VIP
		// state.
		if (item instanceof EpisodeItem2 && ((EpisodeItem2) item).isOnlyVip()) {
			coverView.showVipOnly(isVip);
		} else {
			coverView.setCompleteVipState(true, isVip);
		}
		coverView.showComplete();
		coverView.show();
	}

	private void handleError(int code) {
		PlayableItem item = currentItem;
		// The position is kept only for prepared content, so the cover's replay resumes near the
		// failure: an error at 90 s replays with playCurrent(90000).
		if (prepared) {
			lastPosition = videoView.getCurrentPosition();
			saveRecord(false);
		}
		prepared = false;
		if (statistic != null) {
			// The error code reaches the statistic before it is ended and dropped.
			statistic.error(code);
		}
		endStatistic();
		stopTimer();
		WakeLockHelper.releaseWakeLock();
		loadingView.hide();
		bufferingView.hide();
		// handleError(1) shows "1"; code 0 shows no code.
		coverView.showError(code != 0 ? String.valueOf(code) : null);
		coverView.show();
		if (callback != null && item != null) {
			callback.onPlayItemFailed(item);
		}
	}

	private void switchToEpisode(int episodeIndex) {
		if (playlist == null) {
			return;
		}
		// The current position is saved before the playlist selection changes.
		if (currentItem != null && prepared) {
			lastPosition = videoView.getCurrentPosition();
			saveRecord(false);
		}
		// When selectItem returns null for the index, playback is left untouched.
		PlayableItem item = playlist.selectItem(episodeIndex);
		if (item != null) {
			if (playNextNeedAd) {
				adPlayed = false;
			}
			if (callback != null) {
				callback.onPlayItemChanged(item);
			}
			playCurrent(-1);
		}
	}

	void playEpisode(int episodeIndex) {
		switchToEpisode(episodeIndex);
	}

	void showLoading(String title) {
		loadingView.setLoadingTitle(title);
		loadingView.show();
	}

	void resumeAfterSwitch() {
		// Restarts only when no ad runs, the engine is idle and a cover is up, such as after an
		// error or a trial ending.
		if (!adPlaying && !videoView.isPlaying() && coverView.isVisible()) {
			playCurrent(-1);
		}
	}

	void reportAdBreakOnExit() {
		// Closes the ad break for the ad view's reporting when the player is left mid-ad.
		if (adPlaying) {
			adView.stopUpdateTimer();
			adView.onAdvertisementEnd();
		}
	}

	private void trackPlayFrom() {
		if (intentInfo == null) {
			return;
		}
		Object from = intentInfo.getSerializableExtra(UMengEventUtil.playFromKey);
		// Only a PlayFrom value in the intent is reported, together with the plate name and
		// playlist.
		if (from instanceof UMengEventUtil.PlayFrom) {
			UMengEventUtil.trackPlayFrom(getContext(), (UMengEventUtil.PlayFrom) from,
					intentInfo.getStringExtra(UMengEventUtil.plateNameKey), playlist);
		}
	}

	// ///////////////////////////// 播放记录 /////////////////////////////

	private int readRecordPosition(PlayableItem item) {
		// -1 means no saved position; nothing is read when saving is off.
		if (!needSavePlayRecord) {
			return -1;
		}
		try {
			if (item instanceof EpisodeItem2) {
				EpisodeItem2 episodeItem = (EpisodeItem2) item;
				// List id 0 marks content without a film id, which is never recorded.
				if (episodeItem.getListId() == 0) {
					return -1;
				}
				PlayRecord record = new PlayRecordDao().getPlayRecord(episodeItem.getListId(),
						episodeItem.getEpisodeIndex(), episodeItem.getPartIndex());
				// New or finished records give -1, so such an item starts from 0.
				if (!record.isNewRecord() && !record.isFinished()) {
					return record.position;
				}
			} else if (item.getStreamUrl() != null) {
				LocalPlayRecord record = new LocalPlayRecordDao().getLocalPlayRecord(item.getStreamUrl());
				if (!record.isNewRecord() && !record.isFinished()) {
					return record.position;
				}
			}
		} catch (Exception e) {
			// Any read failure falls back to no saved position.
			Log2.error("KankanControllerViewLarge read record: %s", e.toString());
		}
		return -1;
	}

	/** 保存播放记录：在线片按影片/集/段保存，本地文件按路径保存 */
	private void saveRecord(boolean finished) {
		PlayableItem item = currentItem;
		if (!needSavePlayRecord || item == null) {
			return;
		}
		int duration = videoView.getDuration();
		// A finished item is saved at its full duration; otherwise the live position when
		// prepared, else lastPosition.
		int position = finished ? duration : (prepared ? videoView.getCurrentPosition() : lastPosition);
		// No record is written without a known duration, e.g. when the engine has nothing loaded.
		if (duration <= 0) {
			return;
		}
		try {
			if (item instanceof EpisodeItem2) {
				EpisodeItem2 episodeItem = (EpisodeItem2) item;
				// 没有影片 id 的片子（如云播放）不记录
				if (episodeItem.getListId() == 0) {
					return;
				}
				PlayRecordDao dao = new PlayRecordDao();
				PlayRecord record = dao.getPlayRecord(episodeItem.getListId(), episodeItem.getEpisodeIndex(),
						episodeItem.getPartIndex());
				record.name = episodeItem.getTitle();
				record.subName = episodeItem.getEpisodeTitle();
				record.type = episodeItem.getMovieType();
				record.position = position;
				record.duration = duration;
				// The bitrate column stores the quality profile held by getPosition.
				record.bitrate = episodeItem.getPosition();
				record.productId = episodeItem.getProductId();
				record.subid = episodeItem.getPartId();
				record.photoGallery = episodeItem.getPosterUrl();
				record.isOnline = 0;
				dao.save(record);
			} else if (item.getStreamUrl() != null) {
				LocalPlayRecordDao dao = new LocalPlayRecordDao();
				LocalPlayRecord record = dao.getLocalPlayRecord(item.getStreamUrl());
				record.name = item.getTitle();
				record.position = position;
				record.duration = duration;
				dao.save(record);
			}
		} catch (Exception e) {
			// Failures are only logged; playback carries on.
			Log2.error("KankanControllerViewLarge save record: %s", e.toString());
		}
	}

	// ///////////////////////////// 广告 /////////////////////////////

	private void startAds() {
		// adPlaying is raised before the first ad opens, so that ad's engine callbacks route to
		// the ad handling.
		adPlaying = true;
		adView.resetAd();
		adView.setPlayMode(playMode);
		adView.resetDurationText();
		adView.show();
		loadingView.hide();
		playAdAt(0);
	}

	private void playAdAt(int index) {
		String url = adView.getAdFileUrl(index);
		// A missing URL at this index ends the break and opens the content.
		if (url == null) {
			finishAds();
			return;
		}
		adView.stopUpdateTimer();
		adView.onAdvertisementBegin();
		adView.showLoading();
		// Image ads use no engine and run on the ad view's timer; video ads play through the
		// shared videoView via openUrl.
		if (adView.getAdvertisement().items[index].isImageAd()) {
			adView.checkCurrentAdItem();
			adView.startUpdateTimer();
		} else {
			adView.showVipMode();
			openUrl(url);
		}
	}

	private void onAdItemFinished() {
		adView.stopUpdateTimer();
		adView.onAdvertisementEnd();
		if (adView.hasNextAd()) {
			// Ads play in order: the next index is the current one plus one.
			playAdAt(adView.getCurrentAdvertisementIndex() + 1);
		} else {
			finishAds();
		}
	}

	private void finishAds() {
		adPlaying = false;
		// adPlayed makes any later startItem skip ads until an item change clears it.
		adPlayed = true;
		adView.stopUpdateTimer();
		adView.resetVolume();
		adView.hide();
		// The ad stream is dropped before the content opens on the same view.
		videoView.resetPlayer();
		loadingView.show();
		openContent();
	}

	private KankanAdvertisementView.AdCallback adCallback = new KankanAdvertisementView.AdCallback() {
		@Override
		public void onAdFinished() {
			// Ignored when no break is running, e.g. a late timer after the ads were stopped.
			if (adPlaying) {
				onAdItemFinished();
			}
		}

		@Override
		public void onAdError() {
			// 图片广告下载完成并已显示
			adView.hideLoading();
		}

		@Override
		public void onAdClick() {
		}

		@Override
		public int getCurrentPosition() {
			// During an ad this is the ad's own position in the shared view.
			return videoView.getCurrentPosition();
		}

		@Override
		public void onMuteChanged(boolean isMute) {
		}

		@Override
		public void onFullscreenClick() {
			toggleFullscreen();
		}

		@Override
		public void onVipClick() {
			if (callback != null) {
				callback.onBackPressed2();
			}
		}

		@Override
		public void onBackClick() {
			handleBack();
		}
	};

	private KankanCoverView.CoverListener coverListener = new KankanCoverView.CoverListener() {
		@Override
		public void onBackClick() {
			handleBack();
		}

		@Override
		public void onWaitClick() {
			// Plays the current item again, resuming from its record.
			playCurrent(-1);
		}

		@Override
		public void onCompleteReplayClick() {
			// 重播从第一段开始
			while (currentItem instanceof EpisodeItem2 && ((EpisodeItem2) currentItem).getPartIndex() > 0) {
				currentItem.prepare();
			}
			playCurrent(0);
		}

		@Override
		public void onVipReplayClick() {
			// 开通会员
			if (callback != null) {
				callback.onDanmuToggled(true);
			}
		}

		@Override
		public void onVipBuyClick() {
			// 单片购买
			if (callback != null) {
				callback.onDanmuToggled(false);
			}
		}

		@Override
		public void onErrorReplayClick() {
			// After a failure with no network the host's continue listener runs with a null
			// dialog; otherwise the item replays from lastPosition.
			if (noNetworkError && noNetworkContinueListener != null) {
				noNetworkContinueListener.onClick(null, DialogInterface.BUTTON_POSITIVE);
			} else {
				playCurrent(lastPosition);
			}
		}

		@Override
		public void onVipLoginClick() {
			if (callback != null) {
				callback.onPlayPaused();
			}
		}
	};

	// ///////////////////////////// 引擎回调 /////////////////////////////

	private PlaybackListener.OnPreparedListener preparedListener = new PlaybackListener.OnPreparedListener() {
		@Override
		public void onPrepared(PlaybackListener mp) {
			// An ad finishing preparation only starts the ad timer; content preparation runs the
			// full onContentPrepared.
			if (adPlaying) {
				adView.hideLoading();
				adView.startUpdateTimer();
			} else {
				onContentPrepared();
			}
		}
	};

	private PlaybackListener.OnBufferingUpdateListener bufferingListener = new PlaybackListener.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(PlaybackListener mp, int percent) {
			bufferingView.setBufferingProgress(percent);
		}
	};

	private PlaybackListener.OnInfoListener infoListener = new PlaybackListener.OnInfoListener() {
		@Override
		public boolean onInfo(PlaybackListener mp, int what, int extra) {
			// Buffering events during ads are swallowed, so neither the buffering view nor the
			// statistic reacts.
			if (adPlaying) {
				return true;
			}
			if (what == 701) {
				bufferingView.show();
				if (statistic != null) {
					// A span that starts while seeking is reported as type 1, any other as type 2.
					statistic.bufferBegin(seeking ? 1 : 2);
				}
			} else if (what == 702) {
				bufferingView.hide();
				// seeking is cleared only here, so a seek's tag lasts until its buffering ends.
				seeking = false;
				if (statistic != null) {
					statistic.bufferEnd();
				}
			}
			return true;
		}
	};

	private PlaybackListener.OnCompletionListener completionListener = new PlaybackListener.OnCompletionListener() {
		@Override
		public void onCompletion(PlaybackListener mp) {
			// A finished video ad moves to the next ad; content completion is ignored after
			// onDestroy cleared currentItem.
			if (adPlaying) {
				onAdItemFinished();
			} else if (currentItem != null) {
				handleCompletion();
			}
		}
	};

	private PlaybackListener.OnErrorListener errorListener = new PlaybackListener.OnErrorListener() {
		@Override
		public boolean onError(PlaybackListener mp, int what, int extra) {
			// A failing ad never blocks the content.
			if (adPlaying) {
				// 广告出错直接播放正片
				finishAds();
			} else {
				// Computed before handleError so the cover's replay knows whether to run the
				// continue listener; it is true only when NetworkStateManager is not destroyed and
				// reports no network.
				noNetworkError = !NetworkStateManager.isDestroyed()
						&& !NetworkStateManager.getInstance().isNetworkAvailable();
				handleError(what);
			}
			return true;
		}
	};

	// ///////////////////////////// 计时 /////////////////////////////

	private void startTimer() {
		// Clearing first keeps exactly one tick loop running.
		tickHandler.removeMessages(MSG_TICK);
		tickHandler.sendEmptyMessage(MSG_TICK);
	}

	private void stopTimer() {
		tickHandler.removeMessages(MSG_TICK);
	}

	private void onTick() {
		// Nothing updates while content is loading or an ad plays.
		if (!prepared || adPlaying) {
			return;
		}
		int position = videoView.getCurrentPosition();
		int duration = videoView.getDuration();
		lastPosition = position;
		// While the user drags the seek bar, the bar and time text are left to the drag.
		if (duration > 0 && !trackingSeekBar) {
			// The long multiply avoids int overflow: 3000000 ms times 1000 exceeds
			// Integer.MAX_VALUE.
			progressBar.setProgress((int) (1000L * position / duration));
			currentTimeText.setText(PlaybackUtils.formatTime(position));
		}
		noticeView.update(PlaybackUtils.isValueTwo(playMode), this, playlist);
		captionText.updateCaption(position);
		// A window loaded at 120 s is followed by one at 180 s once playback reaches 180 s.
		if (danmuOn && danmuWindowStart >= 0 && position / 1000 >= danmuWindowStart + DANMU_WINDOW) {
			// 追加下一个时间窗的弹幕
			loadDanmu(danmuWindowStart + DANMU_WINDOW, false);
		}
	}

	private void updatePlayButton() {
		playButton.setText(isPlaying() ? "暂停" : "播放");
	}

	// ///////////////////////////// PlayerControl /////////////////////////////

	@Override
	public void start() {
		userPaused = false;
		pauseAdView.hideAd();
		// Statistics, wake lock and danmu follow only prepared content; before that the call still
		// starts the engine.
		if (prepared) {
			videoView.start();
			if (statistic != null) {
				statistic.playStart();
			}
			WakeLockHelper.acquireWakeLock();
			danmuView.setPlaybackState(danmuOn);
		} else {
			videoView.start();
		}
		updatePlayButton();
	}

	@Override
	public void pause() {
		// userPaused is set even before preparation, so the item stays paused when it becomes
		// ready.
		userPaused = true;
		videoView.pause();
		if (prepared) {
			if (statistic != null) {
				statistic.pause();
			}
			// Every pause of prepared content saves the play record.
			lastPosition = videoView.getCurrentPosition();
			saveRecord(false);
			danmuView.setPlaybackState(false);
		}
		WakeLockHelper.releaseWakeLock();
		updatePlayButton();
	}

	@Override
	public boolean isPlaying() {
		// Ads never count as playing, so the play button and external play and pause act on
		// content only.
		return videoView != null && !adPlaying && videoView.isPlaying();
	}

	@Override
	public void seekTo(int pos) {
		// Before preparation the position is kept and applied in onContentPrepared.
		if (prepared) {
			seeking = true;
			videoView.seekTo(pos);
			// Danmu follows the seek and, when on, reloads from the new second.
			danmuView.seekTo(pos);
			if (danmuOn) {
				loadDanmu(pos / 1000, true);
			}
		} else {
			pendingSeek = pos;
		}
	}

	@Override
	public int getCurrentPosition() {
		// During ads this reports the content position waiting to be applied, e.g. 45000 from a
		// record, or 0.
		if (videoView == null || adPlaying) {
			return pendingSeek > 0 ? pendingSeek : 0;
		}
		if (prepared) {
			return videoView.getCurrentPosition();
		}
		// Before preparation: the pending position if any, else the last known one.
		return pendingSeek > 0 ? pendingSeek : lastPosition;
	}

	@Override
	public int getDuration() {
		return prepared ? videoView.getDuration() : 0;
	}

	@Override
	public int getProgress() {
		return getCurrentPosition();
	}

	@Override
	public boolean isPlaylistMode() {
		// More than one item, or a current item for which isOffline holds, counts as list mode.
		return playlist != null && (playlist.getCount() > 1
				|| (playlist.getCurrent() != null && playlist.getCurrent().isOffline()));
	}

	@Override
	public void onExternalPlay() {
		if (!isPlaying()) {
			start();
		}
	}

	@Override
	public void onExternalPause() {
		if (isPlaying()) {
			pause();
		}
	}

	@Override
	public void handlePurchase(int type) {
		// 购买后若停在试看结束界面，重新播放当前项
		if (!adPlaying && coverView.isVisible()) {
			playCurrent(-1);
		}
	}

	// ///////////////////////////// 生命周期 /////////////////////////////

	void onResume() {
		// An ad paused by onPause resumes with its engine.
		if (adPlaying) {
			adView.resumeAd();
			videoView.start();
		}
		// Only playback that onPause itself paused is restarted.
		if (resumePlaying) {
			resumePlaying = false;
			start();
		}
		danmuView.onResume();
	}

	void onPause() {
		if (adPlaying) {
			adView.suspendAd();
			videoView.pause();
		}
		// 正在准备的片子也要暂停，否则会在后台开始播放
		if (isPlaying() || (!prepared && !adPlaying && currentItem != null && !userPaused && !coverView.isVisible())) {
			resumePlaying = true;
			pause();
		}
		danmuView.onPause();
	}

	void onDestroy() {
		// Open popups are dismissed so none outlives the player.
		if (episodePopup.isShowing()) {
			episodePopup.dismiss();
		}
		if (downloadPopup.isShowing()) {
			downloadPopup.dismiss();
		}
		if (captionPopup.isShowing()) {
			captionPopup.dismiss();
		}
		// stopCurrent saves the record while currentItem is still set; clearing it afterwards
		// makes late completion callbacks do nothing.
		stopCurrent();
		currentItem = null;
		hide();
		danmuView.release();
		captionText.clearCaptions();
	}

	// ///////////////////////////// 控件 /////////////////////////////

	@Override
	protected void onShowControls() {
		// While locked, showing the controls only shows the lock button.
		if (lockView.isLocked()) {
			lockView.show();
			return;
		}
		topLayout.setVisibility(View.VISIBLE);
		bottomLayout.setVisibility(View.VISIBLE);
		// Lock and volume appear only in mode 0; a fresh VolumeController is attached on each
		// show.
		if (playMode == 0) {
			lockView.showFor(0);
			volumeView.setVisibility(View.VISIBLE);
			volumeView.setVolumeController(new VolumeController(getContext()));
		}
		updatePlayButton();
	}

	@Override
	protected void onHideControls() {
		topLayout.setVisibility(View.GONE);
		bottomLayout.setVisibility(View.GONE);
		volumeView.setVisibility(View.GONE);
		// When locked, the lock view's visibility is left as it is.
		if (!lockView.isLocked()) {
			lockView.hide();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.tv_controller_back) {
			handleBack();
		} else if (id == R.id.tv_controller_play) {
			if (isPlaying()) {
				pause();
				// The pause ad appears only for a pause made from this button.
				pauseAdView.showAd();
			} else {
				start();
			}
			show();
		} else if (id == R.id.tv_controller_episode) {
			showEpisodePopup();
		} else if (id == R.id.tv_controller_download) {
			showDownloadPopup();
		} else if (id == R.id.tv_controller_quality) {
			showQualityChoice();
		} else if (id == R.id.tv_controller_caption) {
			if (captionRecords != null && captionRecords.size() > 0) {
				show(0);
				// The caption list opens over the right half with the controls held up.
				captionPopup.show3(this, captionRecords, getWidth() / 2, 0, getWidth() / 2);
			}
		} else if (id == R.id.tv_controller_dlna) {
			showDlnaChoice();
		} else if (id == R.id.tv_controller_mini) {
			if (PlaybackUtils.isValueTwo(playMode)) {
				MiniWindowManager.getInstance().closeActivity();
			} else {
				openMiniWindow();
			}
		} else if (id == R.id.tv_controller_fullscreen) {
			toggleFullscreen();
		}
	}

	/** 投屏：选择局域网内的设备；投放中再点则停止投放，回到本机播放 */
	private void showDlnaChoice() {
		// A visible DLNA view means casting is on: this press disconnects and resumes local
		// playback.
		if (dlnaView.isVisible()) {
			DlnaManager.disconnect(new EmptyDlnaCallback());
			dlnaView.setVisibility(View.GONE);
			start();
			return;
		}
		final DeviceListAdapter adapter = new DeviceListAdapter();
		adapter.setDevices(DlnaManager.getDevices());
		if (adapter.getCount() == 0) {
			Toast.makeText(getContext(), R.string.player_dlna_none, Toast.LENGTH_SHORT).show();
			return;
		}
		// The list starts with no device pre-selected.
		new AlertDialog.Builder(getContext()).setTitle(R.string.player_dlna_choose)
				.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						castTo(adapter.getDevice(which));
					}
				}).show();
	}

	private void castTo(final Device device) {
		// Local playback pauses while the device plays.
		pause();
		dlnaView.setDevice(device);
		// 1 正在连接，2 已连接，3 连接已断开（可重连）
		dlnaView.updateState(1);
		dlnaView.setCallback(new KankanDlnaView.ReconnectListener() {
			@Override
			public void onReconnect() {
				// Reconnect reruns the whole cast to the same device.
				castTo(device);
			}
		});
		dlnaView.show();
		DlnaCallback dlnaCallback = new EmptyDlnaCallback() {
			@Override
			public void onConnectionChanged(boolean connected) {
				dlnaView.updateState(connected ? 2 : 3);
			}
		};
		// 仅 Wi-Fi 下可投放；本机的地址换成设备能访问的 Wi-Fi 地址
		String url = DlnaUrlResolver.resolveUrl(getContext(), contentUrl(currentItem));
		if (url == null) {
			// Without a reachable address the callback reports not connected, so the view shows
			// state 3 at once.
			dlnaCallback.onConnectionChanged(false);
		} else {
			DlnaManager.play(device, url, dlnaCallback);
		}
	}

	private void handleBack() {
		// The mini window is handled first; an embedded player in mode 0 shrinks back to position
		// 1; only otherwise is the host told to quit with 0.
		if (PlaybackUtils.isValueTwo(playMode)) {
			MiniWindowManager.getInstance().backToDetail();
		} else if (embedded && playMode == 0) {
			playerView.setPosition(1);
		} else if (callback != null) {
			callback.onQuitPlayer(0);
		}
	}

	private void toggleFullscreen() {
		if (embedded) {
			// Mode 0 goes to position 1 and any other mode to 0; a player that is not embedded
			// ignores the request.
			playerView.setPosition(playMode == 0 ? 1 : 0);
		}
	}

	private void showEpisodePopup() {
		if (playlist == null || playlist.getCount() <= 1) {
			return;
		}
		show(0);
		// The list takes the right half: on a 1080-wide view, x 540 and width 540; a 1081-wide
		// view gives width 540 at x 541.
		int width = getWidth() / 2;
		episodePopup.show(this, playlist, getWidth() - width, 0, width, getHeight());
	}

	/** 在播放器内下载：可下载的片子列出各集的下载状态，点一集即加入下载 */
	private void showDownloadPopup() {
		// Only an EpisodeItem2 for which isDownloading holds opens the download list.
		if (playlist == null || !(currentItem instanceof EpisodeItem2) || !currentItem.isDownloading()) {
			return;
		}
		show(0);
		int width = getWidth() / 2;
		downloadPopup.show(this, playlist, getWidth() - width, 0, width, getHeight());
	}

	private void showQualityChoice() {
		if (!(currentItem instanceof EpisodeItem2)) {
			return;
		}
		final EpisodeItem2 item = (EpisodeItem2) currentItem;
		// The selector gets a copy of the part's URL list.
		List<Episode.Part.URL> urls = new ArrayList<Episode.Part.URL>(item.getPart().getURLS());
		final UrlProfileSelector selector = new UrlProfileSelector(getContext(), urls);
		// The profile now playing is pre-checked.
		int checked = selector.findIndexByProfile(item.getPosition());
		new AlertDialog.Builder(getContext()).setTitle("清晰度")
				.setSingleChoiceItems(selector.getProfileNames(), checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						int profile = selector.getUrlAt(which).profile;
						// Choosing the profile already playing does nothing; otherwise the
						// position is read before the switch and the item replays from it.
						if (profile != item.getPosition()) {
							int position = getCurrentPosition();
							item.setPosition(profile);
							playCurrent(position);
						}
					}
				}).show();
	}

	private void openMiniWindow() {
		if (!miniWindowClickable || playlist == null) {
			return;
		}
		// Position and ad state are captured before stopCurrent resets the player.
		lastPosition = getCurrentPosition();
		// An ad in progress counts as played, so the content is not preceded by ads again when it
		// comes back.
		boolean wasAdPlayed = adPlayed || adPlaying;
		stopCurrent();
		adPlayed = wasAdPlayed;
		// The mini button stays disabled until setPlayerSource hands playback back.
		setMiniWindowClickable(false);
		MiniWindowManager manager = MiniWindowManager.getInstance();
		manager.setControllerView(this);
		manager.setVideoPlayList(playlist);
		manager.setPlayerInitIntent(intentInfo);
		if (getContext() instanceof Activity) {
			manager.setActivity((Activity) getContext());
		}
		// The manager receives this controller, the playlist and the intent before it starts.
		manager.start();
	}

	// ///////////////////////////// 弹幕 /////////////////////////////

	private void setDanmuOn(boolean on) {
		danmuOn = on;
		if (on) {
			danmuView.setVisibility(View.VISIBLE);
			danmuView.onResume();
			// Before preparation nothing loads here; onContentPrepared loads the first window.
			if (prepared) {
				loadDanmu(videoView.getCurrentPosition() / 1000, true);
			}
			danmuView.setPlaybackState(isPlaying());
		} else {
			danmuView.setPlaybackState(false);
			danmuView.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载从 startSec 开始的一个时间窗；reload 为 true 时重新准备弹幕引擎，否则追加。
	 */
	private void loadDanmu(int startSec, boolean reload) {
		if (!(currentItem instanceof EpisodeItem2)) {
			return;
		}
		// Recorded so onTick can tell when the next window is due.
		danmuWindowStart = startSec;
		// KankanDanmuView 的最后一个参数为 true 时释放并重新准备，为 false 时追加
		danmuView.loadDanmaku(currentItem, this, startSec, reload);
	}

	// ///////////////////////////// 字幕 /////////////////////////////

	private class CaptionListTask extends AsyncTask<Void, Void, List<CaptionListRecord>> {
		private String gcid;
		private String cid;

		CaptionListTask(String gcid, String cid) {
			this.gcid = gcid;
			this.cid = cid;
		}

		@Override
		protected List<CaptionListRecord> doInBackground(Void... params) {
			UserManager manager = UserManager.getInstance();
			// An empty user id is sent when nobody is logged in.
			String userId = manager != null && manager.isLoggedIn() && manager.getUser() != null
					? manager.getUser().id : "";
			VideoCaptionList list = DataProxy.getInstance().getCaption(gcid, cid == null ? "" : cid, userId);
			// No result leaves captionRecords null and the caption button hidden.
			if (list == null || list.sublist == null || list.sublist.length == 0) {
				return null;
			}
			// Records are keyed by the intent's TITLE, or by gcid when that is absent.
			String filename = intentInfo != null ? intentInfo.getStringExtra("TITLE") : null;
			if (filename == null) {
				filename = gcid;
			}
			CaptionListRecordDao dao = new CaptionListRecordDao();
			List<CaptionListRecord> records = new ArrayList<CaptionListRecord>();
			// The first entry is the no_caption choice, which is not stored; each fetched caption
			// is stored and listed after it.
			CaptionListRecord none = new CaptionListRecord();
			none.sname = getResources().getString(R.string.no_caption);
			none.filename = filename;
			records.add(none);
			for (VideoCaption caption : list.sublist) {
				CaptionListRecord record = new CaptionListRecord();
				record.scid = caption.scid;
				record.surl = caption.surl;
				record.sname = caption.sname;
				record.language = caption.language;
				record.filename = filename;
				dao.saveCaptions(record);
				records.add(record);
			}
			return records;
		}

		@Override
		protected void onPostExecute(List<CaptionListRecord> records) {
			// Runs on the UI thread, so the buttons can be updated directly.
			captionRecords = records;
			updateButtons();
		}
	}

	// ///////////////////////////// 手势 /////////////////////////////

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser && prepared) {
				// Shows the time under the finger: progress 250 on a 120000 ms video reads 30000
				// ms.
				currentTimeText.setText(PlaybackUtils.formatTime((int) ((long) getDuration() * progress / 1000)));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// The controls stay up and onTick stops moving the bar while the user drags.
			trackingSeekBar = true;
			show(0);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			trackingSeekBar = false;
			if (prepared) {
				// The seek happens once, on release.
				seekTo((int) ((long) getDuration() * seekBar.getProgress() / 1000));
			}
			show();
		}
	};

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Claiming every down event lets the detector report the taps and scrolls that follow.
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (lockView.isLocked()) {
				lockView.show();
			} else if (isShowing()) {
				hide();
			} else {
				show();
			}
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// No drag seeking before content is ready, during ads, while locked, or in the
			// mini-window mode.
			if (!prepared || adPlaying || lockView.isLocked() || PlaybackUtils.isValueTwo(playMode)) {
				return false;
			}
			if (!gestureSeeking) {
				// A drag starts seeking only when its first movement is more horizontal than
				// vertical; after that its direction is not checked again.
				if (Math.abs(distanceX) <= Math.abs(distanceY)) {
					return false;
				}
				gestureSeeking = true;
				// The range is fixed from the position and duration at the start of the drag.
				seekView.setRange(videoView.getCurrentPosition(), videoView.getDuration());
			}
			// distanceX is the previous x minus the current x, so negating it makes a rightward
			// drag positive.
			seekView.seekBy(-distanceX, getWidth());
			return true;
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = gestureDetector.onTouchEvent(event);
		int action = event.getAction();
		// The detector reports no end of a scroll, so the drag is finished here on up or cancel.
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && gestureSeeking) {
			gestureSeeking = false;
			int position = seekView.consumeSeekPosition();
			// A negative position means there is nothing to apply.
			if (position >= 0) {
				seekTo(position);
			}
			seekView.hideStatus(false);
			show();
			handled = true;
		}
		// Unhandled events fall through to the normal view handling.
		return handled || super.onTouchEvent(event);
	}
}
