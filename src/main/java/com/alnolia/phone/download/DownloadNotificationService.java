/*
 * Runs a two-second polling loop on a main-thread Handler that asks KankanService for the active
 * task, moves TaskNotification between foreground and plain notices, and marks DownloadManager2
 * active or not. The loop starts only from a startdownload intent and ends with stopSelf once no
 * active task is found.
 */
package com.alnolia.phone.download;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.service.KankanService;

/**
 * Keeps the process in the foreground while a task is waiting or downloading, and shows that task
 * in the download notification. It re-reads the task list every two seconds and stops itself when
 * nothing is left to download, leaving a finished or failed notice for the last task.
 */
public class DownloadNotificationService extends Service {
	static final String CHANNEL_ID = "download";

	private static final long REFRESH_INTERVAL = 2000;

	private TaskNotification taskNotification;
	private Handler handler = new Handler();
	/**
	 * True between startForegroundService and the matching hide or stop; decides whether a pass
	 * starts the foreground notice or just reposts it.
	 */
	private boolean foreground = false;
	/**
	 * The last active task seen, kept so that once nothing is active its final state can be looked
	 * up again by url.
	 */
	private TaskInfo lastTask;

	private final Runnable refreshTask = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// Notification channels exist only from API 26; low importance keeps the two-second
		// updates silent.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "下载",
					NotificationManager.IMPORTANCE_LOW));
		}
		taskNotification = new TaskNotification(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "startdownload".equals(intent.getAction())) {
			// TaskManager answers from a task list up to a second old, so a task just created may
			// not be in it yet: the first look waits one interval
			handler.removeCallbacks(refreshTask);
			handler.postDelayed(refreshTask, REFRESH_INTERVAL);
		}
		// Not sticky: a killed process does not restart the service, and only a new startdownload
		// intent resumes polling.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Removes the queued pass so no refresh runs after destruction.
		handler.removeCallbacks(refreshTask);
		if (foreground) {
			taskNotification.stopForegroundService(this);
			foreground = false;
		}
		DownloadManager2.getInstance().setActive(false);
		super.onDestroy();
	}

	private void refresh() {
		// Each pass first removes the queued callback, so only one refresh stays queued even when
		// a startdownload intent has also posted one.
		handler.removeCallbacks(refreshTask);
		DownloadManager2 manager = DownloadManager2.getInstance();
		// While a delete is in progress the task list is not read; the pass is retried one
		// interval later.
		if (manager.isDeleting()) {
			handler.postDelayed(refreshTask, REFRESH_INTERVAL);
			return;
		}
		KankanService service = KankanService.getInstance();
		TaskInfo task = service != null ? service.getActiveTask() : null;
		if (task != null) {
			manager.setActive(true);
			lastTask = task;
			taskNotification.updateTask(task);
			if (foreground) {
				taskNotification.showNotification();
			} else {
				taskNotification.startForegroundService(this);
				foreground = true;
			}
			handler.postDelayed(refreshTask, REFRESH_INTERVAL);
		} else {
			manager.setActive(false);
			if (foreground) {
				taskNotification.hideNotification();
				foreground = false;
			}
			// The last task is looked up again by url; only states 3 and 4 leave a notice after
			// the foreground one is removed.
			TaskInfo finished = lastTask != null && service != null ? service.getTaskInfo(lastTask.url) : null;
			if (finished != null && (finished.state == 3 || finished.state == 4)) {
				taskNotification.updateTask(finished);
				taskNotification.showNotification();
			}
			lastTask = null;
			// No further refresh was posted on this branch, so stopping here ends the loop.
			stopSelf();
		}
	}
}
