/*
 * Base for a small floating view that is added straight to a WindowManager. initialize runs three
 * subclass steps in a fixed order: build the window layout params, build the content, then add the
 * view to the window. Removal is a separate call. The playlist, player intent and activity are
 * held here for subclasses, and the screen and call hooks do nothing unless a subclass overrides
 * them.
 */
package com.alnolia.phone.mini.window;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.alnolia.phone.player.Playlist;

/**
 * 悬浮在其它界面之上的小窗：initialize 依次建窗口参数、内容视图并加入窗口；
 * 屏幕和来电事件由 MiniNetBoradcastReceiver 转来，子类按需处理。
 */
public abstract class AbstractMiniView extends FrameLayout {

	protected Context context;
	protected WindowManager windowManager;
	protected Playlist videoPlayList;
	protected Intent playerInitIntent;
	protected Activity activity;

	public AbstractMiniView(Context context, WindowManager windowManager) {
		super(context);
		this.context = context;
		this.windowManager = windowManager;
	}

	public void setVideoPlayList(Playlist videoPlayList) {
		this.videoPlayList = videoPlayList;
	}

	public void setPlayerInitIntent(Intent playerInitIntent) {
		this.playerInitIntent = playerInitIntent;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The order matters because addToWindow uses the params and content built by the two earlier
	 * steps.
	 */
	public void initialize() {
		createLayoutParams();
		createContentView();
		addToWindow();
	}

	public abstract void createLayoutParams();

	public abstract void createContentView();

	public abstract void addToWindow();

	public abstract void removeFromWindow();

	public void onScreenOff() {
	}

	public void onUserPresent() {
	}

	public void onOutgoingCall() {
	}

	public void onCallIdle() {
	}

	public void onCallRinging() {
	}

	public void onCallOffhook() {
	}
}
