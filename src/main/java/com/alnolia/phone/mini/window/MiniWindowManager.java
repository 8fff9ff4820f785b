/*
 * Owns the floating mini player window. It keeps the playlist, player intent, activity and large
 * controller view that a new mini view needs, then creates and initializes a VideoViewMiniView and
 * later tears it down. Callers set those values first and then call start. release, closeActivity,
 * backToDetail and backToStartup each tear the window down before they finish or launch an
 * activity.
 */
package com.alnolia.phone.mini.window;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.StartupActivity;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.player.Playlist;
import com.cyvolio.kankan.player.core.KankanControllerViewLarge;

public class MiniWindowManager {
	
	/** 播放的视频列表 play list video */
	private Playlist videoPlayList;
	private Intent playerInitIntent;
	private WindowManager windowManager;
	private KankanControllerViewLarge controllerView;
	private AbstractMiniView miniView;
	private MiniReceiverRegistrar netReceiver;
	private Activity activity;
	private Context context;
	private static MiniWindowManager instance;
	
	private MiniWindowManager(Context context) {
		super();
		this.context = context;
	}
	
	public static MiniWindowManager getInstance() {
		if (instance == null) {
			// Uses the application context, which lasts as long as the process does.
			instance = new MiniWindowManager(PhoneKankanApplication.appContext);
		}
		return instance;
	}
	
	/** 启动 */
	public void start() {
		windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		netReceiver = new MiniReceiverRegistrar();
		// Registers with the field's current value, which is null unless a view is left over from
		// an earlier start. createMiniView then hands the new view to the registrar.
		netReceiver.register(context, miniView);
		createMiniView();
		// Must come after createMiniView, because setupMiniView skips everything while miniView is
		// null.
		setupMiniView();
		
	}
	/** 创建 */
	public void createMiniView() {
		miniView = new VideoViewMiniView(context, windowManager);
		if (netReceiver != null) {
			netReceiver.setMiniView(miniView);
		}
	}
	/** 建立内部视图 */
	public void setupMiniView() {
		if (miniView != null) {
			// Values set before start are copied in here. Later setter calls change only this
			// manager's fields, not a view that already exists.
			miniView.setVideoPlayList(videoPlayList);
			miniView.setPlayerInitIntent(playerInitIntent);
			miniView.setActivity(activity);
			miniView.initialize();
		}
	}
	
	/** 销毁 */
	public void destroyMiniView() {
		if (miniView != null) {
			miniView.removeFromWindow();
			miniView = null;
		}
		if (netReceiver != null) {
			// The registrar's view reference is cleared before unregistering, so no further
			// broadcast reaches the removed view.
			netReceiver.setMiniView(null);
			netReceiver.unregister(context);
			netReceiver = null;
		}
	}
	
	/** 释放 */
	public void release() {
		if (controllerView != null) {
			controllerView.setMiniWindowClickable(true);
		}
		destroyMiniView();
		if (netReceiver != null) {
			netReceiver.unregister(context);
			netReceiver = null;
		}
		videoPlayList = null;
		playerInitIntent = null;
		// Cleared only after destroyMiniView, because VideoViewMiniView.removeFromWindow fetches
		// the controller view through this manager to hand back the play position.
		controllerView = null;
	}
	
	public void closeActivity() {
		release();
		if (activity != null) {
			activity.finish();
			activity = null;
		}
	}
	
	/** 返回DetailActivity */
	public void backToDetail() {
		release();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK is required because the start comes from the application context rather than
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Relaunches the stored activity's class, or DetailActivity when no activity is stored.
		intent.setComponent(
				activity != null
					? new ComponentName(
							PhoneKankanApplication.appContext,
							activity.getClass())
					: new ComponentName(
							PhoneKankanApplication.appContext,
							DetailActivity.class));
		PhoneKankanApplication.appContext.startActivity(intent);
		activity = null;
	}
	
	/** 返回主界面 */
	public void backToStartup() {
		release();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(
				new ComponentName(
						PhoneKankanApplication.appContext,
						StartupActivity.class));
		PhoneKankanApplication.appContext.startActivity(intent);
		// Unlike closeActivity, this keeps the activity reference after calling finish.
		if (activity != null) {
			activity.finish();
		}
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	public KankanControllerViewLarge getControllerView() {
		return controllerView;
	}
	
	public void setControllerView(KankanControllerViewLarge controllerView) {
		this.controllerView = controllerView;
	}
	
	public void setVideoPlayList(Playlist videoPlayList) {
		this.videoPlayList = videoPlayList;
	}
	
	public void setPlayerInitIntent(Intent playerInitIntent) {
		this.playerInitIntent = playerInitIntent;
	}
}
