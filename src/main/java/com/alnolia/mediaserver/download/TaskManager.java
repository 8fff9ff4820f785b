/*
 * Serves the task Binder interface by forwarding each operation to native methods and caching the
 * native task list. Read methods rebuild the cache through refreshTasks, which parses the native
 * JSON into an array plus lookups by id and by URL. Every operation that changes tasks except
 * addServerResource clears the cache, so the next read reloads from the native side.
 */
package com.alnolia.mediaserver.download;

import android.net.Uri;
import android.os.Environment;

import com.alnolia.logging.Logger;

import java.util.HashMap;
import java.util.Map;

public class TaskManager extends ITaskManager.TaskManagerStub {

	private static final Logger logger = Logger.getLogger(TaskManager.class);

	/**
	 * Last parsed task array; null after clearCache or when the native side returned nothing
	 * usable.
	 */
	private TaskInfo[] tasks;

	private Map<Long, TaskInfo> tasksById;

	private Map<String, TaskInfo> tasksByUrl;

	/**
	 * Time in milliseconds of the last successful reload, or -1 to force the next read to reload.
	 */
	private long lastRefreshTime;

	public TaskManager() {
		logger.debug("construction.");
		tasks = null;
		tasksById = new HashMap<Long, TaskInfo>();
		tasksByUrl = new HashMap<String, TaskInfo>();
		lastRefreshTime = -1;
	}

	@Override
	public int createTask(String url, String name, boolean isDownload) {
		logger.infoFormatted("create task. url={} name={} start={}", url, name, isDownload);
		// Stays 1 when external storage is not mounted; otherwise it holds the native result,
		// where 0 means success.
		int result = 1;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// Builds the file name from name and the URL's extension: url ".../clip.mp4?x=1" with
			// name "a" gives "a.mp4", and a URL with no dot in its path gives "a.".
			result = native_createTask(url, name + "." + getExtension(url), isDownload);
			if (result == 0) {
				clearCache();
			} else {
				logger.warn("create task failed. err={}", result);
			}
		} else {
			logger.warn("external storage have not mounted. state={}", Environment.getExternalStorageState());
		}
		return result;
	}
	
	@Override
	public int startTask(long taskId) {
		int result = native_startTask(taskId);
		if (result == 0) {
			clearCache();
		}
		return result;
	}

	@Override
	public void stopTask(long taskId) {
		// Clears the cache whatever the native call did, since it returns no status.
		native_stopTask(taskId);
		clearCache();
	}

	@Override
	public void destroyTask(long taskId, boolean isTaskOnly) {
		native_destroyTask(taskId, isTaskOnly);
		clearCache();
	}

	@Override
	public void addServerResource(long taskId, String path) {
		native_addServerResource(taskId, path);
	}

	@Override
	public synchronized TaskInfo getTaskById(long taskId) {
		refreshTasks();
		return tasksById.get(taskId);
	}

	@Override
	public synchronized TaskInfo getTaskByUrl(String url) {
		refreshTasks();
		return tasksByUrl.get(url);
	}

	@Override
	public synchronized TaskInfo[] getTasks() {
		refreshTasks();
		return tasks;
	}

	@Override
	public synchronized long getTaskIdByUrl(String url) {
		refreshTasks();
		// The synchronized lock is reentrant, so this nested call on the same thread does not
		// block.
		TaskInfo task = this.getTaskByUrl(url);
		if (task != null) {
			return task.taskId;
		} else {
			return TaskInfo.defaultId;
		}
	}

	private synchronized void clearCache() {
		tasks = null;
		tasksById.clear();
		tasksByUrl.clear();
		lastRefreshTime = -1;
	}

	// Reloads the task list from the native side at most once per second.
	private synchronized void refreshTasks() {
		long now = System.currentTimeMillis();
		// Example: a reload at 5000 ms serves cached data to a call at 5800 ms; a call at 6000 ms
		// reloads.
		if (now - lastRefreshTime < 1000) {
			return;
		}
		clearCache();
		String json = native_getTasks();
		if (json != null) {
			tasks = TaskInfo.fromJson(json);
		}
		// If parsing failed, lastRefreshTime stays -1, so the next read retries instead of waiting
		// a second.
		if (tasks != null) {
			for (TaskInfo task : tasks) {
				// Tasks sharing an id or URL overwrite earlier entries, so lookups return the last
				// one in the array.
				tasksById.put(task.taskId, task);
				tasksByUrl.put(task.url, task);
			}
			lastRefreshTime = now;
		}
	}

	/**
	 * Returns the text after the last dot of the URL's path, ignoring query and fragment, or an
	 * empty string when the path has no dot.
	 */
	private String getExtension(String url) {
		Uri uri = Uri.parse(url);
		String path = uri.getPath();
		int index = path.lastIndexOf(".");
		if (index != -1) {
			return path.substring(index + 1);
		} else {
			return "";
		}
	}

	private native int native_createTask(String url, String name, boolean isDownload);
	
	private native int native_startTask(long taskId);

	private native void native_destroyTask(long taskId, boolean isTaskOnly);
	
	private native void native_stopTask(long taskId);

	private native void native_addServerResource(long taskId, String path);

	private native String native_getTasks();
}
