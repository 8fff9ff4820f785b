/*
 * Shows and auto-hides a controller overlay. show marks it showing, calls onShowControls once per
 * hidden-to-shown change and re-arms one delayed hideRunnable on the view's Handler. hide cancels
 * that runnable and calls onHideControls once per shown-to-hidden change. Subclasses supply the
 * two hooks, and PlayerControl lets child widgets read and drive playback.
 */
package com.cyvolio.kankan.player.core;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 控制层基类：提供控制条的显示与定时隐藏，以及供各控件使用的播放控制接口。
 */
public abstract class KankanControllerViewBase extends RelativeLayout {

	/** 控制条默认显示时长 */
	protected static final int DEFAULT_SHOW_TIMEOUT = 5000;

	private boolean showing = false;

	private Handler hideHandler = new Handler();

	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public KankanControllerViewBase(Context context) {
		super(context);
	}

	public KankanControllerViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KankanControllerViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 显示控制条，timeout 毫秒后自动隐藏；timeout 不大于 0 时一直显示。
	 */
	public void show(int timeout) {
		if (!showing) {
			showing = true;
			onShowControls();
		}
		// Any pending hide is cancelled first, so repeated calls restart the countdown: show(5000)
		// at 0 s and again at 3 s hides at 8 s, and show(0) keeps the controls up until hide is
		// called.
		hideHandler.removeCallbacks(hideRunnable);
		if (timeout > 0) {
			hideHandler.postDelayed(hideRunnable, timeout);
		}
	}

	public void show() {
		show(DEFAULT_SHOW_TIMEOUT);
	}

	public void hide() {
		hideHandler.removeCallbacks(hideRunnable);
		if (showing) {
			showing = false;
			onHideControls();
		}
	}

	public boolean isShowing() {
		return showing;
	}

	protected abstract void onShowControls();

	protected abstract void onHideControls();

	/**
	 * 播放控制接口，供弹幕、提示等控件读取播放进度和控制播放。
	 */
	public interface PlayerControl {
		void start();

		void pause();

		boolean isPlaying();

		void seekTo(int pos);

		int getCurrentPosition();

		int getDuration();

		/** 当前播放进度（毫秒） */
		int getProgress();

		/** 是否为列表播放（有下一项或下一段） */
		boolean isPlaylistMode();

		void onExternalPlay();

		void onExternalPause();

		void handlePurchase(int type);
	}
}
