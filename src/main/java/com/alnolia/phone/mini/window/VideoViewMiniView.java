/*
 * A floating video window that plays the shared playlist over other apps and can be dragged up and
 * down. It pauses or resumes playback on screen, unlock and call events. initialize runs the base
 * setup and then starts the player. createLayoutParams, createContentView and addToWindow supply
 * the window parameters, the content and the attach step. removeFromWindow detaches the window and
 * passes the play position and ad state to the large controller view held by MiniWindowManager,
 * then destroys the player.
 */
package com.alnolia.phone.mini.window;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.core.KankanControllerViewBase;
import com.cyvolio.kankan.player.core.KankanControllerViewLarge;
import com.cyvolio.kankan.player.core.KankanPlayerView;

public class VideoViewMiniView extends AbstractMiniView {
	
	private KankanPlayerView playerView;
	private WindowManager.LayoutParams layoutParams;
	private View containerView;
	private int touchDownY;
	private int initialY;
	/**
	 * Set while the window is detached; touch handling ignores all events then.
	 */
	private boolean detached;
	
	public VideoViewMiniView(Context context, WindowManager windowManager) {
		super(context, windowManager);
	}

	@Override
	public void initialize() {
		super.initialize();
		setupPlayer();
	}

	@TargetApi(19)
	@Override
	public void createLayoutParams() {
		layoutParams = new WindowManager.LayoutParams();
		layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
		// Before KitKat the window uses TYPE_SYSTEM_ALERT. From KitKat on it uses TYPE_TOAST, and
		// from Oreo on, which refuses both, TYPE_APPLICATION_OVERLAY.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		} else {
			layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		}
		layoutParams.format = PixelFormat.RGBA_8888;
		// NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL lets touches
		// outside the window reach the windows behind it. KEEP_SCREEN_ON keeps the display on
		// while the window is shown.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.width = context
				.getResources()
				.getDimensionPixelSize(R.dimen.mini_big_video_width);
		layoutParams.height = context
				.getResources()
				.getDimensionPixelSize(R.dimen.mini_big_video_height);
		
	}

	@Override
	public void createContentView() {
		// With a non-null root, inflate attaches the layout to this view and returns this, so
		// containerView is the mini view itself.
		containerView = LayoutInflater.from(context).inflate(R.layout.video_page_mini,
				this);
		playerView = (KankanPlayerView) containerView.findViewById(R.id.kankan_mini_player_view);
	}

	@Override
	public void addToWindow() {
		detached = false;
		windowManager.addView(containerView, layoutParams);
	}
	
	private void setupPlayer() {
		// Does nothing unless createLayoutParams has already run, so the player never starts
		// before the window parameters exist.
		if (layoutParams != null) {
			playerView.setVideoPlayList(videoPlayList);
			playerView.setIntentInfo(playerInitIntent);

			playerView.onResume();
			playerView.start();
		}
	}
	
	@Override
	public void removeFromWindow() {
		detached = true;
		// hand the play position and ad state back to the large controller view.
		int pos = 0;
		// Position and ad state are read before the view is removed and the player destroyed.
		// Without a media controller the position stays 0.
		KankanControllerViewBase.PlayerControl control = playerView.getMediaPlayerController();
		if (control != null) {
			pos = control.getCurrentPosition();
		}
		boolean isAdPlayed = playerView.isAdPlaying();
		windowManager.removeView(containerView);
		((ViewGroup) containerView).removeAllViews();
		containerView = null;
		KankanControllerViewLarge controllerView = MiniWindowManager.getInstance().getControllerView();
		if (controllerView != null) {
			// Lets the large controller continue the same playlist from pos.
			controllerView.setPlayerSource(videoPlayList, pos, isAdPlayed);
		}
		playerView.onPause();
		playerView.onDestroy();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Touches are refused before the window exists and after removeFromWindow, so a late event
		// cannot move a removed view.
		if (layoutParams == null || windowManager == null || containerView == null || detached) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN :
			touchDownY = (int)event.getRawY();
			// Only y is tracked, and the window stays centred horizontally.
			initialY = layoutParams.y;
			break;
		case MotionEvent.ACTION_MOVE :
			int yDistance = (int)event.getRawY() - touchDownY;
			// The offset is measured from the touch-down point. For example, a touch down at raw y
			// 500 with the window at y 100, followed by a move to raw y 560, puts the window at y
			// 160.
			layoutParams.y = initialY + yDistance;
			
			if (windowManager != null && containerView != null) {
				windowManager.updateViewLayout(containerView, layoutParams);
			}

			break;
		default :
			break;
		}
		// Every accepted event, drags included, is still passed on to the player view.
		return playerView.dispatchTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void onScreenOff() {
		super.onScreenOff();
		KankanControllerViewBase.PlayerControl control = playerView.getMediaPlayerController();
		// Pauses only if the player is playing; the ringing, off-hook and outgoing-call handlers
		// use the same check.
		if (control != null && control.isPlaying()) {
			control.pause();
		}
	}

	@Override
	public void onUserPresent() {
		super.onUserPresent();
		KankanControllerViewBase.PlayerControl control = playerView.getMediaPlayerController();
		// Starts playback whenever the player is not playing, even if it was paused before the
		// screen went off.
		if (control != null && !control.isPlaying()) {
			control.start();
		}
	}

	@Override
	public void onCallIdle() {
		super.onCallIdle();
		KankanControllerViewBase.PlayerControl control = playerView.getMediaPlayerController();
		// Resumes whenever the player is not playing, even if playback was paused before the call
		// began.
		if (control != null && !control.isPlaying()) {
			control.start();
		}
	}

	@Override
	public void onCallRinging() {
		super.onCallRinging();
		KankanControllerViewBase.PlayerControl control = playerView.getMediaPlayerController();
		if (control != null && control.isPlaying()) {
			control.pause();
		}
	}

	@Override
	public void onCallOffhook() {
		super.onCallOffhook();
		KankanControllerViewBase.PlayerControl control = playerView.getMediaPlayerController();
		if (control != null && control.isPlaying()) {
			control.pause();
		}
	}

	@Override
	public void onOutgoingCall() {
		super.onOutgoingCall();
		KankanControllerViewBase.PlayerControl control = playerView.getMediaPlayerController();
		if (control != null && control.isPlaying()) {
			control.pause();
		}
	}
}
