/*
 * Scrolling-comment layer over the video that downloads comments for a stretch of playback time in
 * the background and feeds them to a danmaku engine view. loadDanmaku starts a DownloadTask; its
 * result either prepares the engine or, if the engine is already prepared and this is not a
 * reload, appends to it. Drawing starts only once both the engine's prepared() callback and
 * onResume have happened, in either order, and is positioned from the player callback given to
 * loadDanmaku. The state field and the resumed and engineReady flags are shared by the lifecycle
 * methods and the tasks. sendDanmu shows the user's comment locally at once and uploads it in an
 * UploadTask.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.danmuku.controller.DrawHandler;
import com.alnolia.phone.danmuku.controller.IDanmakuView;
import com.alnolia.phone.danmuku.loader.DanmakuLoaderFactory;
import com.alnolia.phone.danmuku.loader.ILoader;
import com.alnolia.phone.danmuku.loader.IllegalDataException;
import com.alnolia.phone.danmuku.model.AndroidDisplayer;
import com.alnolia.phone.danmuku.model.BaseCacheStuffer;
import com.alnolia.phone.danmuku.model.BaseDanmaku;
import com.alnolia.phone.danmuku.model.DanmakuContext;
import com.alnolia.phone.danmuku.model.DanmakuTimer;
import com.alnolia.phone.danmuku.model.SimpleTextCacheStuffer;
import com.alnolia.phone.danmuku.parser.BaseDanmakuParser;
import com.alnolia.phone.danmuku.parser.DefaultDanmakuParser;
import com.alnolia.phone.danmuku.parser.IDataSource;
import com.alnolia.phone.data.DanmuReponseInfo;
import com.alnolia.phone.data.DanmuUploadInfo;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.player.PlayableItem;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;

import java.util.HashMap;

public class KankanDanmuView extends RelativeLayout {
	
	public KankanDanmuView(Context context) {
		super(context);
		LayoutInflater.from(getContext()).inflate(R.layout.kankan_danmu_view, this);
		// This constructor inflates the layout itself, so the engine view exists when initDanmaku
		// looks it up; the XML constructors rely on onFinishInflate.
		initDanmaku();
	}
	public KankanDanmuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public KankanDanmuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initDanmaku();
	}

	/**
	 * Set by loadDanmaku and read for the current playback position when drawing starts or
	 * resumes.
	 */
	private KankanControllerViewBase.PlayerControl playerCallback;
	
	private IDanmakuView danmakuView;
	private DanmakuContext danmakuContext;
	private BaseDanmakuParser danmakuParser;
	
	private static final int STATE_PLAYING = 1;
	private static final int STATE_PAUSE = 2;
	private static final int STATE_INVALID = 4;
	/**
	 * State of drawing, one of STATE_PLAYING, STATE_PAUSE or STATE_INVALID; it starts INVALID and
	 * returns to INVALID on reset and release.
	 */
	private int state = STATE_INVALID;
	
	private boolean resumed = false;
	private boolean engineReady = false;
	
	/**
	 * No-op proxy passed with the text cache stuffer, so the engine has a proxy to call without
	 * any per-item preparation or cleanup.
	 */
	private BaseCacheStuffer.Proxy emptyListener = new BaseCacheStuffer.Proxy() {
		@Override
		public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {}
		@Override
		public void releaseResource(BaseDanmaku danmaku) {}
	};
	
	private void initDanmaku() {
		// danmakuContext 配置
		HashMap<Integer, Integer> maxLinesPair = new HashMap<Integer, Integer>();
		// Key 1 limits comments of type 1 to 3 lines; addLocalDanmu creates comments of that same
		// type 1.
		maxLinesPair.put(1, 3);
		
		HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<Integer, Boolean>();
		overlappingEnablePair.put(1, true);
		overlappingEnablePair.put(5, true);
		
		// 初始化 DanmakuView & Context
		danmakuView = (IDanmakuView)findViewById(R.id.kankan_danmu);
		danmakuContext = DanmakuContext.create();
		// Builds the shared engine configuration: duplicate merging off, scroll speed and text
		// size scaled by 1.2, and the line and overlap limits above. The same context is reused
		// each time the engine is prepared.
		danmakuContext.setDanmakuStyle(2, new float[]{3f}).setDuplicateMergingEnabled(false).setScrollSpeedFactor(1.2f).setScaleTextSize(1.2f).setCacheStuffer(new SimpleTextCacheStuffer(), emptyListener).setMaximumLines(maxLinesPair).preventOverlapping(overlappingEnablePair);
		// Only prepared() does work here: it marks the engine ready and tries to start, which
		// succeeds only if onResume has already run.
		danmakuView.setCallback(new DrawHandler.Callback() {
			
			@Override
			public void updateTimer(DanmakuTimer timer) {
			}
			
			@Override
			public void drawingFinished() {
			}
			
			@Override
			public void danmakuShown(BaseDanmaku danmaku) {
			}
			
			@Override
			public void prepared() {
				engineReady = true;
				startDanmaku();
			}
		});
	}
	
	private void startDanmaku() {
		// Both flags must be set, so whichever of prepared() or onResume happens second triggers
		// the start. The start needs playerCallback, which loadDanmaku sets before the engine can
		// ever be prepared.
		if (engineReady && resumed) {
			danmakuView.start(playerCallback.getCurrentPosition());
			state = STATE_PLAYING;
		}
	}
	public void onResume() {
		resumed = true;
		// While INVALID, drawing has never started, so it tries a fresh start. When PAUSE or
		// PLAYING, it resumes the paused engine through onStop.
		if (state != STATE_PAUSE && state != STATE_PLAYING) {
			startDanmaku();
		} else {
			onStop();
		}
	}
	// 已准备且暂停时恢复弹幕
	public void onStop() {
		// Resumes only an engine that is both prepared and paused; in every case the state is then
		// marked PLAYING.
		if (danmakuView != null && danmakuView.isPrepared() && danmakuView.isPaused()) {
			danmakuView.resume();
		}
		state = STATE_PLAYING;
	}
	public void onPause() {
		if (danmakuView != null) {
			danmakuView.pause();
			// State changes only when the view exists; after release the state stays INVALID.
			state = STATE_PAUSE;
		}
	}
	public void reset() {
		// Hides first, then stops and releases the engine. Clearing both flags means the next
		// download takes the prepare path and drawing waits for a new onResume.
		setPlaybackState(false);
		danmakuView.stop();
		danmakuView.release();
		
		state = STATE_INVALID;
		resumed = false;
		engineReady = false;
	}
	public void release() {
		if (danmakuView != null) {
			// dont forget release!
			danmakuView.release();
			// Clearing the reference turns loadDanmaku, onPause, seekTo and setPlaybackState into
			// no-ops from here on.
			danmakuView = null;
		}
		
		if (downloadTask != null) {
			// Cancelling makes onDownloadResult skip its work, so a late result is not applied to
			// the released view.
			downloadTask.cancel(true);
			downloadTask = null;
		}
		
		state = STATE_INVALID;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Leaving the window frees the engine and stops any pending download.
		release();
	}
	

	public void setPlaybackState(boolean playing) {
		if (danmakuView != null) {
			if (!playing) {
				// Hiding also pauses the draw task, so hidden comments do not keep rendering.
				danmakuView.hideAndPauseDrawTask();
			} else if (playerCallback != null) {
				// Only a started engine is resumed at the player's current position; one that has
				// not started is just made visible.
				if (state == STATE_PLAYING) {
					danmakuView.showAndResumeDrawTask(Long.valueOf(playerCallback.getCurrentPosition()));
				} else {
					danmakuView.show();
				}
			}
		}
	}
	public boolean isDanmakuShown() {
		return danmakuView.isShown();
	}
	public void seekTo(int pos) {
		// Seeks are ignored until drawing has started and after reset or release.
		if (danmakuView != null && state != STATE_INVALID) {
			danmakuView.seekTo(Long.valueOf(pos));
		}
	}
	
	
	private DownloadTask downloadTask;
	private UploadTask uploadTask;
	
	public void loadDanmaku(PlayableItem playableItem, KankanControllerViewBase.PlayerControl playerCallback, int playStartTime, boolean reload) {
		this.playerCallback = playerCallback;
		
		if (danmakuView != null) {
			// Cancels the previous download so only the newest request's result is applied.
			if (downloadTask != null) {
				downloadTask.cancel(true);
				downloadTask = null;
			}
			downloadTask = new DownloadTask(playableItem.getMovieId(), playableItem.getPartId(), playStartTime, reload);
			// executeOnExecutor only exists from API 11, and from that level plain execute runs
			// tasks one after another, so the thread pool lets this download run alongside other
			// tasks.
			if (Build.VERSION.SDK_INT < 11) {
				downloadTask.execute();
			} else {
				downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	public void sendDanmu(DanmuUploadInfo info) {
		// Stamps the comment with the engine's current time so it appears at the moment it was
		// sent.
		info.timer = danmakuView.getCurrentTime();
		
		// Shown locally before the upload, so it appears whatever the server later answers.
		addLocalDanmu(info);
		
		uploadTask = new UploadTask();
		if (Build.VERSION.SDK_INT < 11) {
			uploadTask.execute(info);
		} else {
			uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
		}
	}
	private void addLocalDanmu(DanmuUploadInfo info) {
		BaseDanmaku danmaku = danmakuContext.danmakuFactory.createDanmaku(1);
		// If the factory gives no comment, nothing is shown locally, but sendDanmu still uploads
		// it.
		if (danmaku == null) { return; }
		danmaku.padding = 5;
		danmaku.priority = 1;
		// Marked live and given priority 1 so it is treated apart from the downloaded comments.
		danmaku.isLive = true;
		danmaku.time = info.timer;
		danmaku.text = info.content;
		// Scales with screen density, e.g. density 2.0 gives 20 × 1.4 = 28.
		danmaku.textSize = 20f * ((danmakuParser != null ? danmakuParser.getDisplayer() : new AndroidDisplayer()).getDensity() - 0.6f);
		// Opaque ARGB colour, with the shadow set to the same colour as the text.
		danmaku.textColor = 0xFF249FF1;
		danmaku.textShadowColor = 0xFF249FF1;
		
		danmakuView.addDanmaku(danmaku);
	}
	
	private class UploadTask extends AsyncTask<DanmuUploadInfo, Integer, DanmuReponseInfo> {
		@Override
		protected DanmuReponseInfo doInBackground(DanmuUploadInfo... params) {
			DanmuUploadInfo info = params[0];
			// Times the blocking upload call and reports its count and duration in milliseconds to
			// analytics.
			long startTime = System.currentTimeMillis();
			MobclickAgent.onEvent(PhoneKankanApplication.appContext, "danmuUploadCount");
			DanmuReponseInfo response = DataProxy.getInstance().updataLoadDanmu(info);
			long duartion = System.currentTimeMillis() - startTime;
			MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "danmuUploadTime", null, (int)duartion);
			return response;
		}
		@Override
		protected void onPostExecute(DanmuReponseInfo response) {
			onUploadResult(response);
		}
		
		protected void onUploadResult(DanmuReponseInfo response) {
			// A cancelled task shows nothing; otherwise a null response, status 200 and any other
			// status each get their own toast and analytics event.
			if (!isCancelled()) {
				if (response == null) {
					Toast.makeText(getContext(), "服务器无返回！！！", Toast.LENGTH_SHORT).show();
					MobclickAgent.onEvent(PhoneKankanApplication.appContext, "danmuUploadNoReturn");
				} else {
					switch(response.status) {
					case 200:
						Toast.makeText(getContext(), "发射成功", Toast.LENGTH_SHORT).show();
						MobclickAgent.onEvent(PhoneKankanApplication.appContext, "danmuUploadSuccess");
						break;
					default:
						Toast.makeText(getContext(), "弹幕发送失败:"+response.status, Toast.LENGTH_SHORT).show();
						MobclickAgent.onEvent(PhoneKankanApplication.appContext, "danmuUploadFailed");
						break;
					}
				}
			}
		}
	}
	
	private class DownloadTask extends AsyncTask<Void, Integer, String> {
		private int partId;
		/**
		 * Start of the requested time window, passed straight to the download call.
		 */
		private int startTime;
		private boolean reload;
		
		public DownloadTask(int movieId, int partId, int startTime, boolean reload) {
			this.partId = partId;
			this.startTime = startTime;
			this.reload = reload;
		}
		
		@Override
		protected String doInBackground(Void... voids) {
			return downloadMovieDanmu(voids);
		}
		@Override
		protected void onPostExecute(String timeline) {
			onDownloadResult(timeline);
		}
		
		protected String downloadMovieDanmu(Void... voids) {
			// This local startTime only measures how long the request takes; the window start is
			// the field, read as this.startTime.
			long startTime = System.currentTimeMillis();
			int duration = 60;
			// Requests a window 60 units long from the start time; for example, a start of 120
			// asks for 120 to 180.
			String timeline = DataProxy.getInstance().getMovieDanmu(partId, this.startTime, this.startTime+duration);
			long timecost = System.currentTimeMillis() - startTime;
			
			MobclickAgent.onEvent(PhoneKankanApplication.appContext, "danmuDownloadCount");
			MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "danmuDownloadTime", null, (int)timecost);
			return timeline;
		}
		
		protected void onDownloadResult(String timeline) {
			// 载入解析器
			if (!isCancelled()) {
				ILoader loader = DanmakuLoaderFactory.create();
				try {
					loader.load(timeline);
				} catch (IllegalDataException e) {
					e.printStackTrace();
				}
				IDataSource dataSource = loader.getDataSource();
				BaseDanmakuParser parser = new DefaultDanmakuParser();
				parser.load(dataSource);
				
				// The stored parser also supplies the displayer density for locally added
				// comments.
				danmakuParser = parser;
				
				// Appends to an already prepared engine; otherwise, or for a reload, the engine
				// is released and prepared again, which later triggers prepared() and a start.
				if (!reload && engineReady) {
					long startTime = System.currentTimeMillis();
					danmakuView.appendDanmakus(danmakuParser);
					long timecost = System.currentTimeMillis() - startTime;
					MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "danmuAddTime", null, (int)timecost);
				} else {
					long startTime = System.currentTimeMillis();
					// Releases any earlier engine before preparing again with the new parser and
					// the shared context.
					danmakuView.release();
					// 准备弹幕
					danmakuView.prepare(danmakuParser, danmakuContext);
					danmakuView.showFPS(false);
					// Drawing cache on and FPS overlay off; the time this takes is reported as the
					// init time.
					danmakuView.enableDanmakuDrawingCache(true);
					long timecost = System.currentTimeMillis() - startTime;
					MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "danmuInitTime", null, (int)timecost);
				}
			}
		}
	}
}
