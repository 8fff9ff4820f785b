/*
 * Turns a received JPush custom message into a locally built notification with a poster.
 * showPushNotification parses the movie info and loads its poster asynchronously; the loader
 * callbacks then pick a small-poster layout or an expandable large-poster layout. Each path builds
 * RemoteViews, wraps them in a Notification whose tap intent comes from PushManager, and posts it
 * through the system NotificationManager. The layout resource IDs double as notification IDs and
 * PendingIntent request codes, so at most one small and one large notification exist at a time,
 * and cancelNotifications removes exactly those two.
 */
package com.alnolia.phone.jpush;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.jpush.data.PushMovieInfo;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quavelio.kankan.R;

public class PushNotificationHelper {
	public static void showPushNotification(final Context context, final Bundle bundle) {
		// Nothing is shown unless the bundle exists, holds a non-empty message and parses to movie
		// info; info.title becomes the title and the message becomes the body.
		if (bundle != null) {
			final String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			final PushMovieInfo info = PushManager.parsePushMovieInfo(bundle);
			if (info != null && !TextUtils.isEmpty(message)) {
				// The notification is posted from the completion, failure or cancellation callbacks,
				// so a failed poster load still posts without a poster.
				ImageLoaderHelper.getImageLoader().loadImage(info.poster, new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						showSmallPosterNotification(context, bundle, info.title, message, null);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						// msg_type 2 asks for the expandable large poster, while 1 and any other
						// value get the small one. For example, msg_type 2 with a loaded bitmap
						// goes to showLargePosterNotification.
						switch (info.msg_type) {
							case 1:
								showSmallPosterNotification(context, bundle, info.title, message, loadedImage);
								break;
							case 2:
								showLargePosterNotification(context, bundle, info.title, message, loadedImage);
								break;
							default:
								showSmallPosterNotification(context, bundle, info.title, message, loadedImage);
								break;
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						showSmallPosterNotification(context, bundle, info.title, message, null);
					}
				});
			}
		}
	}

	private static Notification buildNotification(Context context, Bundle bundle, String title, RemoteViews views, int notificationKey) {
		// The builder only creates the object; the fields below are then set directly on it:
		// auto-cancel, ticker title, the custom RemoteViews as content, the tap intent, and
		// DEFAULT_ALL.
		Notification mNotification = new Notification.Builder(context).build();
		mNotification.icon = R.drawable.notification_bar_icon;
		mNotification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotification.tickerText = title;
		mNotification.contentView = views;
		mNotification.contentIntent = buildPendingIntent(context, bundle, notificationKey);
		mNotification.defaults = Notification.DEFAULT_ALL;
		return mNotification;
	}

	private static PendingIntent buildPendingIntent(Context context, Bundle bundle, int requestCode) {
		Intent intent = null;
		// In custom mode, the tap opens the short-video flow (play_type "S") or detail directly.
		// Otherwise it opens MainActivity, which reroutes through handleOpenFromNotification.
		if (PushManager.isCustomNotification) {
			PushMovieInfo info = PushManager.parsePushMovieInfo(bundle);
			if (!TextUtils.isEmpty(info.play_type) && info.play_type.equals("S")) {
				intent = PushManager.buildShortVideoIntent(context, bundle);
			} else {
				intent = PushManager.buildDetailIntent(context, bundle);
			}
		} else {
			intent = PushManager.buildMainActivityIntent(context, bundle);
		}
		// The notification key as request code gives each notification in the tray its own
		// PendingIntent; FLAG_UPDATE_CURRENT refreshes only the one under the same key.
		return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private static void sendNotification(Notification mNotification, int notificationKey) {
		// Uses the application context held by PhoneKankanApplication, not the caller's, and
		// notify with an existing key replaces that notification.
		NotificationManager mNotificationManager = (NotificationManager) PhoneKankanApplication.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notificationKey, mNotification);
	}

	private static RemoteViews buildSmallPosterView(Context context, String title, String content, Bitmap poster) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.jpush_custom_small_poster_notification);
		// Without a poster, the app icon takes the poster's place and the cover layer is hidden.
		// With one, the icon is hidden and the bitmap and its cover are shown; title, content and
		// the small app icon are set in both cases.
		if (poster == null) {
			views.setViewVisibility(R.id.jpush_custom_small_poster_notification_poster_iv, View.GONE);
			views.setViewVisibility(R.id.jpush_custom_small_poster_notification_icon_iv, View.VISIBLE);
			views.setViewVisibility(R.id.jpush_custom_small_poster_notification_poster_cover_layout, View.GONE);
			views.setImageViewResource(R.id.jpush_custom_small_poster_notification_icon_iv, R.drawable.icon);
		} else {
			views.setViewVisibility(R.id.jpush_custom_small_poster_notification_poster_iv, View.VISIBLE);
			views.setViewVisibility(R.id.jpush_custom_small_poster_notification_icon_iv, View.GONE);
			views.setViewVisibility(R.id.jpush_custom_small_poster_notification_poster_cover_layout, View.VISIBLE);
			views.setImageViewBitmap(R.id.jpush_custom_small_poster_notification_poster_iv, poster);
		}
		views.setTextViewText(R.id.jpush_custom_small_poster_notification_title_tv, title);
		views.setTextViewText(R.id.jpush_custom_small_poster_notification_content_tv, content);
		views.setImageViewResource(R.id.jpush_custom_small_poster_notification_small_icon_iv, R.drawable.icon);
		return views;
	}

	private static RemoteViews buildLargePosterView(Context context, String title, Bitmap poster) {
		// The expanded layout shows the poster bitmap with the title as its only text; the message
		// body is not used in this view.
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.jpush_custom_large_poster_notification);
		views.setImageViewBitmap(R.id.jpush_custom_large_poster_notification_icon_iv, poster);
		views.setTextViewText(R.id.jpush_custom_large_poster_notification_content_tv, title);
		return views;
	}

	private static void showSmallPosterNotification(Context context, Bundle bundle, String title, String content, Bitmap posterBitmap) {
		RemoteViews views = buildSmallPosterView(context, title, content, posterBitmap);
		// The layout ID also serves as request code, so each new small-poster notification
		// replaces the previous one together with its tap intent.
		Notification mNotification = buildNotification(context, bundle, title, views, R.layout.jpush_custom_small_poster_notification);
		// 以布局ID作为通知ID
		sendNotification(mNotification, R.layout.jpush_custom_small_poster_notification);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private static void showLargePosterNotification(Context context, Bundle bundle, String title, String content, Bitmap posterBitmap) {
		// A missing bitmap falls back to the small layout with the app icon in place of a poster.
		if (posterBitmap == null) {
			showSmallPosterNotification(context, bundle, title, content, null);
		} else {
			// The collapsed view is the small-poster layout. On API 16 and later, the large poster
			// is added as the expanded view and priority is raised to maximum; older versions show
			// only the collapsed view.
			RemoteViews views = buildSmallPosterView(context, title, content, posterBitmap);
			Notification mNotification = buildNotification(context, bundle, title, views, R.layout.jpush_custom_large_poster_notification);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				mNotification.bigContentView = buildLargePosterView(context, title, posterBitmap);
				mNotification.priority = Notification.PRIORITY_MAX;
			}
			sendNotification(mNotification, R.layout.jpush_custom_large_poster_notification);
		}
	}

	public static void cancelNotifications() {
		NotificationManager mManager = (NotificationManager) PhoneKankanApplication.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the two keys this class posts under are cancelled; PushManager.clearNotifications
		// clears the SDK's own notifications as well.
		mManager.cancel(R.layout.jpush_custom_small_poster_notification);
		mManager.cancel(R.layout.jpush_custom_large_poster_notification);
	}


}
