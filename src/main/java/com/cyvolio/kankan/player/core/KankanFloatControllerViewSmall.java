/*
 * Shows a small overlay control bar for the floating player and lets it drive a PlayerControl.
 * show() makes the bar visible, syncs the play label, hides the floating view's buffering
 * indicator and schedules hide() after SHOW_TIMEOUT ms, and hide() reverses this. Clicks toggle
 * playback or ask a FloatPlayerView.FloatPlayerController to go fullscreen, and setController must
 * be called first or clicks do nothing.
 */
package com.cyvolio.kankan.player.core;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.floatview.FloatPlayerView;
import com.cyvolio.kankan.player.media.PlayerControl;

/**
 * 列表内小窗播放的控制条：标题、播放/暂停、全屏和进度。显示时隐藏小窗自身的缓冲与进度条，
 * 3 秒后自动隐藏。
 */
public class KankanFloatControllerViewSmall extends RelativeLayout implements View.OnClickListener {

	private static final int SHOW_TIMEOUT = 3000;

	private PlayerControl controller;
	private TextView playButton;
	private ProgressBar progressBar;

	/**
	 * Created on the constructing thread's looper, normally the UI thread, so hideRunnable runs
	 * there and may touch views.
	 */
	private Handler handler = new Handler();
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			hide();
		}
	};

	public KankanFloatControllerViewSmall(Context context) {
		super(context);
		initViews(context);
	}

	public KankanFloatControllerViewSmall(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public KankanFloatControllerViewSmall(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater.from(context).inflate(R.layout.kankan_float_controller_view_small, this);
		playButton = (TextView) findViewById(R.id.tv_float_controller_play);
		progressBar = (ProgressBar) findViewById(R.id.pb_float_controller_progress);
		playButton.setOnClickListener(this);
		findViewById(R.id.tv_float_controller_fullscreen).setOnClickListener(this);
	}

	public void setController(PlayerControl controller) {
		this.controller = controller;
	}

	public void show() {
		setVisibility(View.VISIBLE);
		if (controller != null) {
			updatePlayState(controller.isPlaying());
		}
		if (controller instanceof FloatPlayerView.FloatPlayerController) {
			((FloatPlayerView.FloatPlayerController) controller).hideBuffering();
		}
		// Removing first means repeated show() calls push the 3000 ms deadline forward instead of
		// queuing several hides.
		handler.removeCallbacks(hideRunnable);
		handler.postDelayed(hideRunnable, SHOW_TIMEOUT);
	}

	public void hide() {
		handler.removeCallbacks(hideRunnable);
		// Buffering is restored only when the bar was really visible, so calling hide() on an
		// already hidden bar never brings the buffering indicator back.
		if (isShowing()) {
			setVisibility(View.GONE);
			if (controller instanceof FloatPlayerView.FloatPlayerController) {
				((FloatPlayerView.FloatPlayerController) controller).showBuffering();
			}
		} else {
			setVisibility(View.GONE);
		}
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}

	/** progress 取值 0 到 1 */
	public void updateProgress(float progress) {
		// Scales the fraction to the bar's max and truncates. With max 1000, progress 0.4567 gives
		// 456.
		progressBar.setProgress((int) (progressBar.getMax() * progress));
	}

	public void updatePlayState(boolean playing) {
		playButton.setText(playing ? "暂停" : "播放");
	}

	@Override
	public void onClick(View v) {
		if (controller == null) {
			return;
		}
		if (v == playButton) {
			if (controller.isPlaying()) {
				controller.pause();
			} else {
				controller.start();
			}
			// Called after toggling so the label is refreshed from controller.isPlaying() and the
			// auto-hide timer restarts.
			show();
		} else if (v.getId() == R.id.tv_float_controller_fullscreen) {
			// Only the floating controller can open fullscreen, so with any other PlayerControl
			// this click is ignored.
			if (controller instanceof FloatPlayerView.FloatPlayerController) {
				((FloatPlayerView.FloatPlayerController) controller).openFullScreen();
			}
		}
	}
}
