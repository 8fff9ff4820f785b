/*
 * Keeps one lazily created manager that starts and stops DownloadNotificationService, cancels its
 * notification, and holds active and deleting flags that other code sets and reads. getInstance
 * must run before peekInstance, which only returns the current instance.
 */
package com.alnolia.phone.download;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.quavelio.kankan.R;

public class DownloadManager2 {
	private static DownloadManager2 instance;
	private boolean active = false;
	private boolean deleting = false;
	private NotificationManager notificationManager;

	private DownloadManager2() {
		notificationManager = (NotificationManager) PhoneKankanApplication.appContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static DownloadManager2 getInstance() {
		if (instance == null) {
			instance = new DownloadManager2();
		}
		return instance;
	}

	/**
	 * Can return null, because the assert only runs when assertions are enabled.
	 */
	public static DownloadManager2 peekInstance() {
		assert instance != null;
		return instance;
	}

	public static boolean hasNoInstance() {
		return instance == null;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean getActive() {
		return active;
	}

	public void startDownloadService() {

		Intent intent = new Intent(PhoneKankanApplication.appContext,
				DownloadNotificationService.class);
		intent.setAction("startdownload");
		PhoneKankanApplication.appContext.startService(intent);
	}

	public void cancelNotification() {
		// The layout id doubles as the notification id, the same one TaskNotification uses.
		notificationManager.cancel(R.layout.download_notification);
	}

	public boolean isForegroundAllowed() {
		return true;
	}

	/**
	 * While deleting, the notification service leaves the task list alone.
	 */
	public void setDeleting(boolean deleting) {
		this.deleting = deleting;
	}

	public boolean isDeleting() {
		return deleting;
	}

	/**
	 * Lets the notification service re-read the task list, unless a deletion is running.
	 */
	public void refresh() {
		if (!deleting) {
			startDownloadService();
		}
	}

	/**
	 * Undoes startDownloadService and clears active. The singleton instance itself stays.
	 */
	public void release() {
		cancelNotification();
		PhoneKankanApplication.appContext.stopService(new Intent(PhoneKankanApplication.appContext,
				DownloadNotificationService.class));
		active = false;
	}
}
