/*
 * Wraps the JPush SDK for the app: delayed setup, alias and tag registration, notification
 * builders, and the intents a tapped push opens. initJPush waits one second on a Timer thread,
 * initialises the SDK and registers both builders, then posts to a Handler so that
 * syncAliasAndTags starts on the initialising thread; the tags are the movie IDs of the local
 * collection. The static isCustomNotification flag, read here and by the receiver and the
 * notification helper, chooses between opening detail screens directly and routing through
 * MainActivity, which later calls handleOpenFromNotification. openedActivities is a shared
 * registry that finishAllActivities empties.
 */
package com.alnolia.phone.jpush;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.CustomPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.google.gson.Gson;
import com.alnolia.app.KankanApplication;
import com.alnolia.data.local.VideoCollection;
import com.alnolia.data.local.VideoCollectionDao;
import com.alnolia.logging.Log2;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.FragmentActivity;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.app.KankanPlayerSDK;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.jpush.data.PushMovieInfo;
import com.alnolia.phone.tab.detail.shortvideoflow.ShortVideoFlowFragment;
import com.alnolia.phone.tab.my.follow.FollowVideoFragment;
import com.alnolia.phone.user.UserManager;
import com.quavelio.kankan.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class PushManager {
	/**
	 * IDs 1 and 2, under which initJPush registers the basic and the custom notification builder
	 * with JPush.
	 */
	public static final Integer defaultBuilderId = 1;
	public static final Integer customBuilderId = 2;
	/**
	 * Mode flag: when true, a tapped notification goes straight to a detail or short-video screen;
	 * when false, it goes to MainActivity with the push extras. The receiver reads it at tap time,
	 * while PushNotificationHelper reads it when it builds the notification.
	 */
	public static boolean isCustomNotification = false;

	/**
	 * Activities registered through addActivity, kept in insertion order without duplicates until
	 * removeActivity or finishAllActivities drops them.
	 */
	private static List<Activity> openedActivities = new ArrayList<Activity>();
	/**
	 * Cached by the first getBuildVersion call and never reset afterwards.
	 */
	private static KankanApplication.BUILD_VERSION buildVersion = null;

	/** 云推送的最大通知数 */
	public static int latestNotificationNumber = 3;

	public static KankanApplication.BUILD_VERSION getBuildVersion(Context context) {
		// Resolved once. A KankanApplication detects the version itself; otherwise the player
		// SDK's version is mapped by enum name, so both enums must share constant names or valueOf
		// throws IllegalArgumentException.
		if (buildVersion == null) {
			// In player SDK mode the application is the host's own; the SDK's build version stands.
			Context app = context.getApplicationContext();
			buildVersion = app instanceof KankanApplication ? ((KankanApplication) app).detectBuildVersion(context)
					: KankanApplication.BUILD_VERSION.valueOf(KankanPlayerSDK.buildVersion.name());
		}
		return buildVersion;
	}

	public static void addActivity(Activity needFinishActivity) {
		// Null and already registered activities are ignored, so registering the same activity
		// twice still needs only one removal.
		if (needFinishActivity != null && !openedActivities.contains(needFinishActivity)) {
			openedActivities.add(needFinishActivity);
		}
	}

	public static void removeActivity(Activity needFinishActivity) {
		if (needFinishActivity != null) {
			openedActivities.remove(needFinishActivity);
		}
	}

	public static void finishAllActivities() {
		// Every registered activity is finished and the list is cleared only after the loop, so
		// the list is not changed while it is being iterated.
		for (Activity activity : openedActivities) {
			activity.finish();
		}
		openedActivities.clear();
	}

	/**
	 * 延迟初始化
	 */
	public static void initJPush(final Context context) {
		// The Handler binds to the Looper of the thread that calls initJPush, so that thread needs
		// a Looper, such as the main thread. Message 0, the only one handled, runs
		// syncAliasAndTags there once the timer thread has finished SDK setup.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					syncAliasAndTags(context);
				}
			}
		};

		// One second after the call, on the Timer's own thread, the SDK is initialised with the
		// notification cap and both builders before alias and tags are sent. This path therefore
		// registers only after init.
		new Timer().schedule(new TimerTask() {
			public void run() {
				JPushInterface.setDebugMode(false);
				JPushInterface.init(context);
				JPushInterface.setLatestNotificationNumber(context, latestNotificationNumber);
				setNotificationBuilder(context);
				setCustomNotificationBuilder(context);

				handler.sendEmptyMessage(0);
			}
		}, 1000);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void syncAliasAndTags(final Context context) {
		// Reads the collection tags off the main thread, then applies them in onPostExecute;
		// setTags skips the SDK call if the task was cancelled.
		AsyncTask<Void, Void, Set<String>> task = new AsyncTask<Void, Void, Set<String>>() {
			@Override
			protected Set<String> doInBackground(Void... voids) {
				return getLocalCollectionTags(context);
			}

			@Override
			protected void onPostExecute(Set<String> tags) {
				setTags(tags);
			}

			private void setTags(final Set<String> tags) {
				if (!isCancelled()) {
					TagAliasCallback callback = new TagAliasCallback() {
						@Override
						public void gotResult(int code, String alias, Set<String> tags) {
							Log.d("JPush code", code + "");
							// Code 0 is success and 6002 is logged as a timeout. Any other code is
							// only logged, and nothing is retried.
							switch (code) {
								case 0:
									Log.d("setAliasAndTags,alias=" + alias, " tags=" + tags);
									break;
								case 6002:
									Log.d("JPush over time", "6002");
									break;
								default:
									Log.d("JPush errorcode", code + "");
									break;
							}
						}
					};

					// Alias and tags go in one call; when there are no collections, or reading
					// them failed, an empty tag set is sent as it is.
					JPushInterface.setAliasAndTags(context, getPushAlias(context), tags, callback);
				}
			}
		};

		// Before Honeycomb, execute() already runs tasks in parallel. From Honeycomb on it is
		// serial, so the thread pool executor is named to keep this task from waiting behind other
		// AsyncTasks.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			task.execute();
		} else {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private static Set<String> getLocalCollectionTags(Context context) {
		// Each collected video adds its movie ID as a decimal string, and duplicates collapse in
		// the set: IDs 12, 12 and 40 give {"12","40"}. An exception while reading ends the loop
		// and returns whatever was gathered, possibly nothing.
		Set<String> tagSet = new HashSet<String>();
		try {
			VideoCollectionDao videoCollectionDao = new VideoCollectionDao();
			List<VideoCollection> collectionlist = videoCollectionDao.findAllOrderByUpdatedAt();
			for (VideoCollection vc : collectionlist) {
				tagSet.add(String.valueOf(vc.movieId));
			}
		} catch (Exception throwable) {
			Log2.debug(throwable.toString());
		}

		return tagSet;
	}

	private static String getPushAlias(Context context) {
		// A saved user ID is used as the alias when present. Without one, a shared alias is chosen
		// by build version: "product" for FORMAL builds and "jpush_test" for every other version.
		String alias = UserManager.getSavedUid(context);
		if (TextUtils.isEmpty(alias)) {
			KankanApplication.BUILD_VERSION buildVersion = PushManager.getBuildVersion(context);
			if (buildVersion == KankanApplication.BUILD_VERSION.FORMAL) {
				alias = "product";
			} else {
				alias = "jpush_test";
			}
		}
		return alias;
	}

	public static void handleOpenFromNotification(Activity activity) {
		// Acts only on intents from buildMainActivityIntent, which carry this marker extra with
		// the same string as its value. Then play_type "S" opens the short-video flow, and
		// anything else, including unparsable extras, opens detail, which falls back to the follow
		// list.
		String openFlag = activity.getIntent().getStringExtra("open_app_from_jpush_notification");
		if (openFlag != null && openFlag.equals("open_app_from_jpush_notification")) {
			Bundle bundle = activity.getIntent().getExtras();
			if (bundle != null) {
				Intent intent = null;
				PushMovieInfo info = PushManager.parsePushMovieInfo(bundle);
				if (info != null && !TextUtils.isEmpty(info.play_type) && info.play_type.equals("S")) {
					intent = PushManager.buildShortVideoIntent(activity, bundle);
				} else {
					intent = PushManager.buildDetailIntent(activity, bundle);
				}

				if (intent != null) {
					activity.startActivity(intent);
				}
			}
		}
	}

	public static PushMovieInfo parsePushMovieInfo(Bundle bundle) {
		// Returns null when the JPush extra string is missing, empty or exactly "{}". Otherwise
		// Gson maps its JSON fields onto PushMovieInfo by name, and malformed JSON makes fromJson
		// throw JsonSyntaxException.
		PushMovieInfo info = null;
		Gson gson = new Gson();
		String extra = bundle.getString(JPushInterface.EXTRA_EXTRA);
		if (!TextUtils.isEmpty(extra) && !extra.equals("{}")) {
			info = gson.fromJson(extra, PushMovieInfo.class);
		}
		return info;
	}

	private static void setNotificationBuilder(Context context) {
		// Basic style for builder 1: the status-bar icon, auto-cancel on tap, and default sound,
		// vibration and lights.
		BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(context);
		builder.statusBarDrawable = R.drawable.notification_bar_icon;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		builder.notificationDefaults = Notification.DEFAULT_ALL;
		JPushInterface.setPushNotificationBuilder(defaultBuilderId, builder);
	}

	/**
	 * 自定义builder
	 */
	private static void setCustomNotificationBuilder(Context context) {
		// Builder 2 inflates the custom layout and fills the icon, title and content views named
		// by these IDs, with the app icon inside the layout.
		CustomPushNotificationBuilder builder = new CustomPushNotificationBuilder(context,
				R.layout.jpush_custom_notification,
				R.id.jpush_custom_notification_icon_iv,
				R.id.jpush_custom_notification_title_tv,
				R.id.jpush_custom_notification_content_tv);
		builder.statusBarDrawable = R.drawable.notification_bar_icon;
		builder.layoutIconDrawable = R.drawable.icon;
		builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
		builder.notificationDefaults = Notification.DEFAULT_ALL;
		JPushInterface.setPushNotificationBuilder(customBuilderId, builder);
	}

	public static Intent buildMainActivityIntent(Context context, Bundle bundle) {
		// NEW_TASK is required because the receiver starts this intent from a non-activity
		// context. The marker extra is what handleOpenFromNotification checks, and the whole push
		// bundle is copied so that the movie info can be parsed again there.
		Intent showIntent = new Intent(context, MainActivity.class);
		showIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showIntent.putExtra("open_app_from_jpush_notification", "open_app_from_jpush_notification");
		showIntent.putExtras(bundle);
		return showIntent;
	}

	public static Intent buildDetailIntent(Context context, Bundle bundle) {
		Intent showIntent = null;

		// With parsed info, the detail screen gets the movie ID, the type mapped through
		// ChannelType, the title, productId, index and a fixed referer. Without info (no extra, or
		// "{}") the follow list opens instead, so the result is never null.
		PushMovieInfo info = PushManager.parsePushMovieInfo(bundle);
		if (info != null) {
			showIntent = new Intent(context, DetailActivity.class);
			showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			showIntent.putExtra("id", info.movieid);
			showIntent.putExtra("type", ChannelType.getMovieType(info.type));
			showIntent.putExtra("title", info.title);
			showIntent.putExtra("productId", info.productid);
			showIntent.putExtra("index", info.index);
			showIntent.putExtra("referer", "107");
		} else {
			showIntent = PushManager.buildFollowIntent(context);
		}
		return showIntent;
	}

	public static Intent buildShortVideoIntent(Context context, Bundle bundle) {
		// Unlike buildDetailIntent, this returns null when the bundle has no parsable movie info.
		// Otherwise FragmentActivity hosts ShortVideoFlowFragment, named by class name, and gets
		// the album ID plus the push title as album title.
		Intent showIntent = null;
		PushMovieInfo info = PushManager.parsePushMovieInfo(bundle);
		if (info != null) {
			showIntent = new Intent(context, FragmentActivity.class);
			showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			showIntent.putExtra("id", info.movieid);
			showIntent.putExtra("type", ChannelType.getMovieType(info.type));
			showIntent.putExtra("productId", info.productid);
			showIntent.putExtra("albumid", info.albumid);
			showIntent.putExtra("album_title", info.title);
			showIntent.putExtra("intent_fragment_name", ShortVideoFlowFragment.class.getName());
		}
		return showIntent;
	}

	/** 清空所有通知 */
	public static void clearNotifications(Context context) {
		// Clears the notifications the SDK posted and also the two that PushNotificationHelper
		// posts under its layout-ID keys.
		JPushInterface.clearAllNotifications(context);
		PushNotificationHelper.cancelNotifications();
	}

	/** 关闭云推送 */
	public static void stopPush(Context context) {
		JPushInterface.stopPush(context);
	}

	/** 开启云推送 */
	public static void resumePush(Context context) {
		JPushInterface.resumePush(context);
	}

	public static void onResume(Activity activity) {
		JPushInterface.onResume(activity);
	}

	public static void onPause(Activity activity) {
		JPushInterface.onPause(activity);
	}

	/**
	 * Sets the alias alone. The result code is always logged, and code 0 also logs the alias and
	 * tags that were applied.
	 */
	public static void setJPushAlias(final Context context, final String alias) {
		// 设置alias
		JPushInterface.setAlias(context, alias, new TagAliasCallback() {

			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
				Log.d("JPush code", "" + code);

				switch (code) {
					case 0:
						Log.d("setJPushAlias,alias=" + alias, " tags=" + tags);
						break;
				}
			}
		});
	}

	/**
	 * 关注列表
	 */
	public static Intent buildFollowIntent(Context context) {
		// Fallback target for detail requests without movie info: FragmentActivity hosting
		// FollowVideoFragment, found by its class name.
		Intent showIntent = new Intent(context, FragmentActivity.class);
		showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		showIntent.putExtra("intent_fragment_name", FollowVideoFragment.class.getName());
		return showIntent;
	}

	/**
	 * 上报通知被点击
	 */
	public static void reportNotificationOpened(Context context, String id) {
		// Tells JPush that the message with this ID was opened; the receiver passes the
		// EXTRA_MSG_ID string from the broadcast.
		JPushInterface.reportNotificationOpened(context, id);
	}
}
