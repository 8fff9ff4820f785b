/*
 * Hosts a KankanVideoView and the KankanControllerViewLarge that drives it, and forwards almost
 * every public call to that controller. The play mode (0 fullscreen, 1 embedded, 2 small window)
 * is kept in playMode and mirrored into the controller through applyMode. Each start method first
 * sets the controller's embedded flag, then the mode, and then calls playCurrent. setPosition
 * toggles between 0 and 1, resizing the view, changing the activity's orientation and fullscreen
 * flag and notifying the callback. While fullscreen, the back key returns to embedded only for
 * playback started with startPlay.
 */
package com.cyvolio.kankan.player.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.alnolia.phone.player.PlayableItem;
import com.alnolia.phone.player.Playlist;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.widget.KankanCoverView;

/**
 * 播放器视图：包含视频view和控制层。
 * <p>
 * 播放模式：0 全屏，1 嵌入（详情页），2 小窗。startPlay 以嵌入方式播放，可切换全屏；
 * startPlayback 与 play 为全屏播放器；start 用于小窗。
 */
public class KankanPlayerView extends RelativeLayout {

	/** 播放器对外回调 */
	public interface PlayerViewCallback {
		void onEnterFullscreen();

		void onExitFullscreen();

		void onPlayItemSelected(PlayableItem item);

		void onPlayItemLoaded(PlayableItem item);

		void onPlayItemPrepared(PlayableItem item);

		void onPlayItemStarted(PlayableItem item);

		void onPlayItemCompleted(PlayableItem item);

		void onPlayItemFailed(PlayableItem item);

		void onPlayItemChanged(PlayableItem item);

		void onPlayFinished();

		void onQuitPlayer(int cause);

		/** 会员/单片购买：true 开通会员，false 购买本片 */
		void onDanmuToggled(boolean toOpen);

		/** 支付 */
		void onBackPressed2();

		/** 登录 */
		void onPlayPaused();
	}

	private KankanVideoView videoView;
	private KankanControllerViewLarge controllerView;
	/**
	 * Kept here only to report fullscreen enter and exit, while the controller receives the same
	 * callback for everything else.
	 */
	private PlayerViewCallback callback;

	/**
	 * Defaults to embedded until one of the start methods or setPosition changes it.
	 */
	private int playMode = 1;
	/**
	 * Layout height saved on entering fullscreen and restored on leaving; it stays WRAP_CONTENT
	 * until the first switch.
	 */
	private int embeddedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	public KankanPlayerView(Context context) {
		super(context);
		initViews(context);
	}

	public KankanPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public KankanPlayerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.kankan_player_view, this);
		videoView = (KankanVideoView) findViewById(R.id.kankan_video_view);
		controllerView = (KankanControllerViewLarge) findViewById(R.id.kankan_controller_view_large);
		// Must run during construction because every public method dereferences controllerView,
		// and attach links the controller with this view and the video view.
		controllerView.attach(this, videoView);
	}

	public void setPlayerViewCallback(PlayerViewCallback callback) {
		this.callback = callback;
		controllerView.setPlayerViewCallback(callback);
	}

	public void setVideoPlayList(Playlist playlist) {
		controllerView.setPlaylist(playlist);
	}

	/**
	 * 读取启动参数：referer、other_referer、play_from、play_from_PLATE_NAME、inner_launch_player 等。
	 */
	public void setIntentInfo(Intent intent) {
		controllerView.setIntentInfo(intent);
	}

	public void setmNeedSavePlayRecord(boolean need) {
		controllerView.setNeedSavePlayRecord(need);
	}

	public void setPlayNextNeedAd(boolean need) {
		controllerView.setPlayNextNeedAd(need);
	}

	public void setNoNetworkContinueListener(DialogInterface.OnClickListener listener) {
		controllerView.setNoNetworkContinueListener(listener);
	}

	public void setVideoViewDisplay(boolean display) {
		videoView.setVisibility(display ? View.VISIBLE : View.GONE);
	}

	/** 详情页内嵌播放 */
	public void startPlay() {
		controllerView.setEmbedded(true);
		applyMode(1);
		controllerView.playCurrent(-1);
	}

	/** 全屏播放，resume 为 true 时从播放记录处续播 */
	public void startPlayback(boolean resume) {
		controllerView.setEmbedded(false);
		applyMode(0);
		// Passes 0 when resume is false, while every other start method passes -1.
		controllerView.playCurrent(resume ? -1 : 0);
	}

	/** 全屏播放（内部启动） */
	public void play() {
		controllerView.setEmbedded(false);
		applyMode(0);
		controllerView.playCurrent(-1);
	}

	/** 小窗播放 */
	public void start() {
		controllerView.setEmbedded(false);
		applyMode(2);
		controllerView.playCurrent(-1);
	}

	/** 播放指定的一集 */
	public void playEpisode(int episodeIndex) {
		controllerView.playEpisode(episodeIndex);
	}

	/** 广告加载期间显示加载界面 */
	public void playVideoInner(String title) {
		controllerView.showLoading(title);
	}

	public void resumeAfterSwitch() {
		controllerView.resumeAfterSwitch();
	}

	/**
	 * Returns the controller view itself, typed as its PlayerControl interface.
	 */
	public KankanControllerViewBase.PlayerControl getMediaPlayerController() {
		return controllerView;
	}

	public KankanCoverView getCoverView() {
		return controllerView.getCoverView();
	}

	public int getPlayMode() {
		return playMode;
	}

	/**
	 * 嵌入播放时切换全屏（0）与嵌入（1）。
	 */
	public void setPosition(int mode) {
		// Same-mode requests and any mode other than 0 or 1 are ignored, so the small-window mode
		// 2 can't be entered or left here.
		if (mode == playMode || (mode != 0 && mode != 1)) {
			return;
		}
		ViewGroup.LayoutParams lp = getLayoutParams();
		Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
		if (mode == 0) {
			if (lp != null) {
				// Example: an embedded view 600 px tall saves 600 here, and leaving fullscreen
				// sets the height back to 600. If lp is null, the earlier embeddedHeight is kept.
				embeddedHeight = lp.height;
				lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
				setLayoutParams(lp);
			}
			// Orientation and window flags change only when the context is an Activity; otherwise
			// only size and mode change.
			if (activity != null) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// Mode is applied before the callback, so a listener calling getPlayMode already sees
			// 0.
			applyMode(0);
			if (callback != null) {
				callback.onEnterFullscreen();
			}
		} else {
			if (lp != null) {
				lp.height = embeddedHeight;
				setLayoutParams(lp);
			}
			if (activity != null) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
			// Likewise applied before onExitFullscreen, so the listener sees mode 1.
			applyMode(1);
			if (callback != null) {
				callback.onExitFullscreen();
			}
		}
	}

	private void applyMode(int mode) {
		playMode = mode;
		controllerView.setPlayMode(mode);
	}

	public boolean isAdPlaying() {
		return controllerView.isAdPlaying();
	}

	public void reportAdBreakOnExit() {
		controllerView.reportAdBreakOnExit();
	}

	public void onResume() {
		controllerView.onResume();
	}

	public void onPause() {
		controllerView.onPause();
	}

	public void onDestroy() {
		controllerView.onDestroy();
	}

	/**
	 * 嵌入播放的全屏状态下返回键退出全屏；其余按键交给子view。
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only embedded playback, set by startPlay, handles back here. Fullscreen started with
		// startPlayback or play lets the key pass on to the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && playMode == 0 && getChildCount() > 0
				&& controllerView.isEmbedded()) {
			// Switching on key down only, but consuming both down and up, keeps the activity from
			// also treating the release as back.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				setPosition(1);
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
}
