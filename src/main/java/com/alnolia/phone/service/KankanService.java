/*
 * Singleton between start() and stop() that forwards download task operations to the media
 * server's task manager and owns the local video scanner. Each operation looks up the task manager
 * anew. When the manager is missing, or a remote call throws RemoteException, the operation logs
 * the error and returns an empty array, null or -1.
 */
package com.alnolia.phone.service;

import android.os.RemoteException;

import com.alnolia.logging.Log2;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.local.LocalVideoScanner;

/**
 * 本地下载任务的入口：经媒体服务器的任务管理器读取、启动、暂停和删除下载任务，并持有本地视频扫描器。
 * 任务状态：0 等待，1 下载中，2 暂停，3 完成，4 失败。
 */
public class KankanService {

	/** 新建下载任务后置为 true，表示任务列表有了新内容 */
	public static boolean newTaskAdded = false;

	/**
	 * Null before start() and after stop().
	 */
	private static KankanService instance;

	private LocalVideoScanner videoScanner;

	/**
	 * The scanner is created once per instance and stopped in stop().
	 */
	private KankanService() {
		videoScanner = new LocalVideoScanner();
	}

	public static synchronized void start() {
		if (instance == null) {
			instance = new KankanService();
		}
	}

	public static synchronized void stop() {
		if (instance != null) {
			// Stops any scan before the instance is dropped; a later start() builds a new scanner.
			instance.videoScanner.stopScan();
			instance = null;
		}
	}

	/**
	 * start() 之前为 null
	 */
	public static synchronized KankanService getInstance() {
		return instance;
	}

	/**
	 * Null when the MediaServerManager instance is missing or has no task manager.
	 */
	private ITaskManager getTaskManager() {
		MediaServerManager manager = MediaServerManager.getInstance();
		return manager != null ? manager.getTaskManager() : null;
	}

	/**
	 * 全部任务；媒体服务器未连接时为空数组
	 */
	public TaskInfo[] getTaskList() {
		// Never returns null, so callers can loop over the result directly.
		TaskInfo[] tasks = null;
		ITaskManager taskManager = getTaskManager();
		if (taskManager != null) {
			try {
				tasks = taskManager.getTasks();
			} catch (RemoteException e) {
				Log2.warnThrowable(e);
			}
		}
		return tasks != null ? tasks : new TaskInfo[0];
	}

	/**
	 * 第一个等待或正在下载的任务，没有时为 null
	 */
	public TaskInfo getActiveTask() {
		// Returns the first matching task in the order getTasks() returns them.
		for (TaskInfo task : getTaskList()) {
			if (task.state == 0 || task.state == 1) {
				return task;
			}
		}
		return null;
	}

	public TaskInfo getTaskInfo(String url) {
		ITaskManager taskManager = getTaskManager();
		// A null url returns null without calling the task manager.
		if (taskManager != null && url != null) {
			try {
				return taskManager.getTaskByUrl(url);
			} catch (RemoteException e) {
				Log2.warnThrowable(e);
			}
		}
		return null;
	}

	/**
	 * 新建下载任务，以 title 作文件名；结果码与 ITaskManager.createTask 相同，0 为成功
	 */
	public int addDownload(String url, String title) {
		// Stays -1 when there is no task manager or the call throws.
		int result = -1;
		ITaskManager taskManager = getTaskManager();
		if (taskManager != null) {
			try {
				result = taskManager.createTask(url, title, true);
				// Only a result of 0 raises newTaskAdded. Nothing in this class lowers it again.
				if (result == 0) {
					newTaskAdded = true;
				}
			} catch (RemoteException e) {
				Log2.warnThrowable(e);
			}
		}
		return result;
	}

	/**
	 * 开始或继续下载，返回 0 表示成功
	 */
	public int startTask(long taskId) {
		// -1 when there is no task manager or the call throws; any other value comes from
		// ITaskManager.startTask.
		int result = -1;
		ITaskManager taskManager = getTaskManager();
		if (taskManager != null) {
			try {
				result = taskManager.startTask(taskId);
			} catch (RemoteException e) {
				Log2.warnThrowable(e);
			}
		}
		return result;
	}

	/**
	 * Forwards to stopTask; failures are only logged.
	 */
	public void pauseTask(long taskId) {
		ITaskManager taskManager = getTaskManager();
		if (taskManager != null) {
			try {
				taskManager.stopTask(taskId);
			} catch (RemoteException e) {
				Log2.warnThrowable(e);
			}
		}
	}

	/**
	 * 删除任务；deleteFile 为 true 时连同已下载的文件一起删除
	 */
	public void deleteTask(long taskId, boolean deleteFile) {
		ITaskManager taskManager = getTaskManager();
		if (taskManager != null) {
			try {
				// The second argument is the inverse of deleteFile.
				taskManager.destroyTask(taskId, !deleteFile);
			} catch (RemoteException e) {
				Log2.warnThrowable(e);
			}
		}
	}

	/**
	 * 任务文件在媒体服务器上的路径，播放和本地播放记录都以它为准
	 */
	public String getFilePath(TaskInfo task) {
		// MediaServerManager.getInstance() must be non-null here, because its result is used
		// directly.
		return MediaServerManager.getInstance().taskPath(task);
	}

	/**
	 * 本地视频扫描器，本地视频和文件选择页面共用
	 */
	public LocalVideoScanner getVideoScanner() {
		return videoScanner;
	}

	/**
	 * 是否正在扫描本地视频；扫描期间本地视频列表不可用
	 */
	public boolean isScanning() {
		// Needs an instance created by start(), since it calls the scanner that start() set up.
		return videoScanner.isScanning();
	}
}
