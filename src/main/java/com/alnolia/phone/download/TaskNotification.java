/*
 * Shows one download task as a status-bar notification built from custom RemoteViews. The icon,
 * ticker, progress bar and texts are chosen by the task state, and tapping it opens MainActivity's
 * local fragment with the task. updateTask must run before showNotification or
 * startForegroundService, because until then the notification is null. The notification id is
 * R.layout.download_notification, so each notify replaces the previous task's notification and
 * DownloadManager2.cancelNotification removes it.
 */
package com.alnolia.phone.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.settings.AppUtils;
import com.quavelio.kankan.R;

class TaskNotification {
	private Context context;
	private NotificationManager notificationManager;
	private Notification notification;
	private TaskInfo task;
	/**
	 * Set by either foreground call; hideNotification stops foreground through it when present.
	 */
	private Service service;
	
	TaskNotification(Context context) {
		this.context = context;
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	void updateTask(TaskInfo task) {
		this.task = task;
		notification = buildNotification(this.task);
	}
	
	void showNotification() {
		notificationManager.notify(R.layout.download_notification, notification);
	}

	void hideNotification() {
		// isForegroundAllowed is always true, so the branch depends only on whether a service was
		// passed in.
		if(DownloadManager2.peekInstance().isForegroundAllowed() && service != null) {
			service.stopForeground(true);
		}
		else {
			notificationManager.cancel(R.layout.download_notification);
		}
	}

	void startForegroundService(Service service) {
		this.service = service;
		service.startForeground(R.layout.download_notification, notification);
	}

	void stopForegroundService(Service service) {
		this.service = service;
		service.stopForeground(true);
	}
	
	@SuppressWarnings("deprecation")
	private Notification buildNotification(TaskInfo task) {
		int layout = (Build.VERSION.SDK_INT < 11) ? R.layout.download_notification_old_version : R.layout.download_notification;
		RemoteViews contentView = new RemoteViews(context.getPackageName(), layout);
		contentView.setTextViewText(R.id.tv_title, getTaskTitle(task));
		contentView.setImageViewResource(R.id.iv_icon, android.R.drawable.stat_sys_download_done);
		// From API 26 a notification needs a channel, so it is built with
		// DownloadNotificationService.CHANNEL_ID. Either way, the fields are then set directly on
		// the instance.
		Notification n = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, DownloadNotificationService.CHANNEL_ID).build() : new Notification();
		// task states: 0 waiting, 1 downloading, 2 paused, 3 finished, 4 failed
		switch (task.state) {
		case 0:
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.tickerText = getTaskTitle(task) + context.getString(R.string.download_waiting);
			n.icon = android.R.drawable.stat_sys_download;
			contentView.setViewVisibility(R.id.pb_download_progress, View.VISIBLE);
			contentView.setViewVisibility(R.id.tv_speed, View.INVISIBLE);
			contentView.setViewVisibility(R.id.tv_progress, View.INVISIBLE);
			// Indeterminate while waiting and paused; only the downloading state draws real
			// progress.
			contentView.setProgressBar(R.id.pb_download_progress, (int)task.fileSize, (int)task.downloadedSize, true);
			contentView.setTextViewText(R.id.tv_status, context.getString(R.string.download_waiting));
			break;
		case 1:
			// The ongoing flag keeps a downloading notification from being swiped away. The other
			// states use auto-cancel, so a tap dismisses them.
			n.flags = Notification.FLAG_ONGOING_EVENT;
			n.tickerText = context.getString(R.string.download_start) + getTaskTitle(task);
			n.icon = android.R.drawable.stat_sys_download;
			contentView.setViewVisibility(R.id.pb_download_progress, View.VISIBLE);
			contentView.setViewVisibility(R.id.tv_speed, View.VISIBLE);
			contentView.setViewVisibility(R.id.tv_progress, View.VISIBLE);
			contentView.setProgressBar(R.id.pb_download_progress, (int)task.fileSize, (int)task.downloadedSize, false);
			contentView.setTextViewText(R.id.tv_status, context.getString(R.string.download_progress));
			contentView.setTextViewText(R.id.tv_speed, getSpeedText(task));
			contentView.setTextViewText(R.id.tv_progress, getProgressText(task));
			break;
		case 2:
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.tickerText = context.getString(R.string.download_pause) + getTaskTitle(task);
			n.icon = android.R.drawable.stat_sys_download_done;
			contentView.setViewVisibility(R.id.pb_download_progress, View.VISIBLE);
			contentView.setViewVisibility(R.id.tv_speed, View.VISIBLE);
			contentView.setViewVisibility(R.id.tv_progress, View.VISIBLE);
			contentView.setProgressBar(R.id.pb_download_progress, (int)task.fileSize, (int)task.downloadedSize, true);
			contentView.setTextViewText(R.id.tv_status, context.getString(R.string.download_pausing));
			contentView.setTextViewText(R.id.tv_speed, getSpeedText(task));
			contentView.setTextViewText(R.id.tv_progress, getProgressText(task));
			break;
		case 3:
			n.flags = Notification.FLAG_AUTO_CANCEL;
			// Only finished and failed tasks play the default sound.
			n.defaults = Notification.DEFAULT_SOUND;
			n.tickerText = getTaskTitle(task) + context.getString(R.string.download_finish);
			n.icon = android.R.drawable.stat_sys_download_done;
			contentView.setViewVisibility(R.id.pb_download_progress, View.GONE);
			contentView.setViewVisibility(R.id.tv_speed, View.INVISIBLE);
			contentView.setViewVisibility(R.id.tv_progress, View.INVISIBLE);
			contentView.setTextViewText(R.id.tv_status, context.getString(R.string.download_finish));
			break;
		case 4:
			n.flags = Notification.FLAG_AUTO_CANCEL;
			n.defaults = Notification.DEFAULT_SOUND;
			n.tickerText = context.getString(R.string.download_failed) + getTaskTitle(task);
			n.icon = android.R.drawable.stat_sys_download;
			contentView.setViewVisibility(R.id.pb_download_progress, View.GONE);
			contentView.setViewVisibility(R.id.tv_speed, View.INVISIBLE);
			contentView.setViewVisibility(R.id.tv_progress, View.INVISIBLE);
			contentView.setTextViewText(R.id.tv_status, context.getString(R.string.download_failed));
			break;
		}
		
		Intent i = new Intent(context, MainActivity.class);
		i.putExtra("fragment", "local_fragment");
		i.putExtra("task", task);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The request code is the notification id. FLAG_UPDATE_CURRENT replaces the extras of the
		// existing pending intent, so a tap carries the latest task. FLAG_IMMUTABLE meets newer
		// Android versions that demand an explicit mutability flag.
		PendingIntent pi = PendingIntent.getActivity(context,R.layout.download_notification,i,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		n.contentView = contentView;
		n.contentIntent = pi;
		// Relies on a state from 0 to 4, the only cases that set tickerText. The title inside was
		// already shortened, and the whole ticker is cut again here.
		n.tickerText = ellipsize(n.tickerText.toString());
		return n;
	}

	private String getTaskTitle(TaskInfo task) {
		// Shows the name without the id prefix removed by stripTaskIdPrefix.
		return ellipsize(DownloadHelper.stripTaskIdPrefix(task.name));
	}

	private String getSpeedText(TaskInfo task) {
		return AppUtils.formatFileSize(task.downloadRate, 0) + "/s";
	}
	
	private static String getProgressText(TaskInfo task) {
		// Keeps one decimal place. 512 of 2048 bytes gives 0.25 * 1000 = 250, which rounds and
		// divides by 10 to "25.0%". 0 of 0 is NaN, which Math.round turns into 0, giving "0.0%".
		return (Math.round((task.downloadedSize / (float)task.fileSize) * 1000.0f) / 10.0f) + "%";
	}
	
	private String ellipsize(String text) {
		// Text over 12 characters keeps its first 11 plus "...", so "ABCDEFGHIJKLM" becomes
		// "ABCDEFGHIJK...". Text of exactly 12 characters stays as it is.
		return text.length() > 12 ? text.substring(0, 11) + "..." : text;
	}
}
