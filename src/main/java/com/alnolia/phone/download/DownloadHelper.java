/*
 * Creates download tasks for episode parts in the media server's task manager. It either adds one
 * URL at a time and shows a toast for the outcome, or adds whole lists and reports each part's
 * outcome to a caller's Handler. Task names come from buildTaskName, and stripTaskIdPrefix later
 * shortens them for display. URLs come from getUrlByProfile, with getBestUrl as the fallback. Each
 * new local task sets the shared KankanService.newTaskAdded flag, dispatches a "download" event
 * and starts the notification service through DownloadManager2.peekInstance, so
 * DownloadManager2.getInstance must already have been called.
 */
package com.alnolia.phone.download;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.alnolia.data.local.DownloadVideoInfo;
import com.alnolia.mediaserver.MediaServerManager;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.advertisement.util.report.DownloadAdReporter;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.remote.ReqTasksInfo;
import com.alnolia.phone.data.remote.ResTasksInfo;
import com.alnolia.phone.event.DownloadEvent;
import com.alnolia.phone.player.PlayerManager;
import com.alnolia.phone.player.EpisodeItem2;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.settings.StoragePaths;
import com.alnolia.util.StringUtils2;
import com.quavelio.kankan.R;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Set;

public class DownloadHelper {
	/**
	 * Returns the task manager's createTask code and shows a toast for 1 (no SD card), 3 (task
	 * exists), 4 (no space) and any other non-zero code. The result stays 12345 when there is no
	 * task manager or the remote call throws, and a RemoteException shows no toast.
	 */
	public static int addTaskWithPath(Context context, String path,
			String taskUrl) {
		ITaskManager taskManager = MediaServerManager.getInstance()
				.getTaskManager();

		int result = 12345;
		if (taskManager != null) {
			try {
				result = taskManager.createTask(taskUrl, path, true);
				switch (result) {
				case 0:
					KankanService.newTaskAdded = true;
					PlayerManager.getInstance().dispatchEvent(new DownloadEvent("download"));
				    Toast.makeText(context, context.getString(R.string.local_switch_download_path_InternalPath), Toast.LENGTH_SHORT).show();
					DownloadManager2.peekInstance().startDownloadService();
					break;
				case 1:
					Toast.makeText(context, "未检测到SDCard", Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					Toast.makeText(context, "任务已存在", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(context, "空间不足", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(context, "未知错误：" + result, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			} catch (RemoteException e) {
			}
		} else {
			Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
		}

		return result;
	}

	/**
	 * Same result handling as addTaskWithPath, but it cleans the file name first and returns
	 * nothing. On success it also saves info through VideoDownloadGroup and reports it with
	 * DownloadAdReporter.
	 */
	public static void addVideoDownload(final Context context, String path,
			String taskUrl, final DownloadVideoInfo info) {
		ITaskManager taskManager = MediaServerManager.getInstance()
				.getTaskManager();

		int result;
		if (taskManager != null) {
			// Replaces each of < > / | : " * ? and tab, CR and LF with a space, so "Ep 1/2: Pilot"
			// becomes "Ep 1 2  Pilot".
			path = path.replaceAll("[<>/\\|:\"*?\t\r\n]", " ");
			try {
				result = taskManager.createTask(taskUrl, path, true);
				switch (result) {
				case 0:
					KankanService.newTaskAdded = true;
					if (info != null) {
						// The movie detail lookup runs on its own thread, so the toast and service
						// start below don't wait for it. The info is saved even when no poster is
						// found.
						new Thread() {
							@Override
							public void run() {
								Movie movie = DataProxy.getInstance()
										.getMovieDetail(info.type,
												info.videoId,
												info.productId > 0);
								if (movie != null) {
									info.poster = movie.poster;
								}
								VideoDownloadGroup.saveInfo(context, info);
							}
						}.start();
					}

					PlayerManager.getInstance().dispatchEvent(new DownloadEvent("download"));
					Toast.makeText(context,
							context.getString(R.string.tips_add_to_my_video), 0)
							.show();
					DownloadManager2.peekInstance().startDownloadService();
					if (info != null) {
						new DownloadAdReporter(info).report();
					}
					break;
				case 1:
					Toast.makeText(context, "未检测到SDCard", Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					Toast.makeText(context, "任务已存在", Toast.LENGTH_SHORT).show();
					break;
				case 4:
					Toast.makeText(context, "空间不足", Toast.LENGTH_SHORT).show();
					break;
				default:
					Toast.makeText(context, "未知错误：" + result, Toast.LENGTH_SHORT)
							.show();
					break;
				}
			} catch (RemoteException e) {
			}
		} else {
			Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds "partId_episodeIndex[_displayTitle][ episodeTitle][ suffix]" and skips blank titles.
	 * The suffix is nothing for one part, 上/下 for two, 上/中/下 for three, else playIndex + 1.
	 * Example: part id 123, episode 5, "Show", "Pilot", two parts, playIndex 1 gives "123_5_Show
	 * Pilot 下". getPartByIndex must find a part, since its id is read without a check.
	 */
	public static String buildTaskName(String displayTitle, Episode episode,
			int playIndex) {
		Episode.Part part = episode.getPartByIndex(playIndex);
		StringBuilder name = new StringBuilder();
		name.append(part.id).append("_").append(episode.index);
		if (!StringUtils2.isBlank(displayTitle)) {
			name.append("_").append(displayTitle);
		}

		if (!StringUtils2.isBlank(episode.title)) {
			name.append(" ").append(episode.title);
		}

		String parts = "";
		switch (episode.parts.length) {
		case 1:
			break;
		case 2:
			parts = playIndex == 0 ? "上" : "下";
			break;
		case 3:
			parts = playIndex == 0 ? "上" : playIndex == 1 ? "中" : "下";
			break;
		default:
			parts = String.valueOf(playIndex + 1);
			break;
		}
		if (!StringUtils2.isBlank(parts)) {
			name.append(" ").append(parts);
		}
		return name.toString();
	}

	public static String buildTaskName(EpisodeItem2 item) {
		return buildTaskName(item.getTitle(), item.getEpisode(), item.getPartIndex());
	}

	/**
	 * Returns null when the chosen profile has no URL. When none of profiles 1 to 4 is present, it
	 * asks for profile 0.
	 */
	public static String getBestUrl(Episode data, int partIndex) {
		Episode.Part part = data.getPartByIndex(partIndex);
		Set<Integer> profiles = part.getProfiles();
		// prefer the highest available profile, from 4 down to 1
		int bestProfile = 0;
		if (profiles.contains(4)) {
			bestProfile = 4;
		} else if (profiles.contains(3)) {
			bestProfile = 3;
		} else if (profiles.contains(2)) {
			bestProfile = 2;
		} else if (profiles.contains(1)) {
			bestProfile = 1;
		}
		Episode.Part.URL videoUrl = part.getURLByProfile(bestProfile);
		return videoUrl != null ? videoUrl.url : null;
	}

	/**
	 * Returns null when the part or that profile's URL is missing; callers then fall back to
	 * getBestUrl.
	 */
	public static String getUrlByProfile(Episode data, int partIndex,
			int profile) {
		String url = null;
		Episode.Part part = data.getPartByIndex(partIndex);
		if (part != null) {
			Episode.Part.URL videoUrl = part.getURLByProfile(profile);
			if (videoUrl != null) {
				url = videoUrl.url;
			}
		}
		return url;
	}

	/**
	 * True as soon as any URL of the part has a task id other than TaskInfo.defaultId and 0,
	 * meaning a task exists whatever its state. A null episode, part or task manager gives false.
	 * A RemoteException on one URL moves on to the next.
	 */
	public static boolean isPartDownloaded(Episode data, int partIndex) {
		boolean isDownloaded = false;
		if (data != null) {
			Episode.Part part = data.getPartByIndex(partIndex);
			if (part != null) {
				List<Episode.Part.URL> urls = part.getURLS();
				ITaskManager taskManager = MediaServerManager.getInstance() == null ? null
						: MediaServerManager.getInstance().getTaskManager();
				if (taskManager != null) {
					for (int i = 0; i < urls.size(); i++) {
						long taskId = TaskInfo.defaultId;
						try {
							taskId = taskManager.getTaskIdByUrl(urls.get(i).url);
							if (taskId != TaskInfo.defaultId && taskId != 0) {
								isDownloaded = true;
								break;
							}
						} catch (RemoteException e) {
						}
					}
				}
			}
		}
		return isDownloaded;
	}

	/**
	 * Stops at the first task with a real id. If none matches, it returns whatever the last
	 * successful lookup gave, which can be null or a task with an unset id.
	 */
	public static TaskInfo getTaskInfo(Episode data, int partIndex) {
		Episode.Part part = data.getPartByIndex(partIndex);
		List<Episode.Part.URL> urls = part.getURLS();

		ITaskManager taskManager = MediaServerManager.getInstance()
				.getTaskManager();
		TaskInfo taskInfo = null;
		if (taskManager != null) {
			for (int i = 0; i < urls.size(); i++) {
				try {
					taskInfo = taskManager.getTaskByUrl(urls.get(i).url);
					if (taskInfo != null
							&& taskInfo.taskId != TaskInfo.defaultId
							&& taskInfo.taskId != 0) {
						break;
					}
				} catch (RemoteException e) {
				}
			}
		}
		return taskInfo;
	}

	/**
	 * Reports each part to handler in this order of cases: what 3 if a task already exists, the
	 * createTask code for 0, 1, 3 and 4, 4444 with the code in obj for other codes, or an empty
	 * 4444 without a task manager. Parts with no URL send nothing. getMovieDetail runs on the
	 * calling thread.
	 */
	public static void downloadEpisodes(final EpisodeList epList,
			final List<Episode> episodes, int profile, final Context context,
			final Handler handler) {
		List<DownloadVideoInfo> infos = new ArrayList<DownloadVideoInfo>();
		// Once a lookup yields a poster, no further lookups are made in this call. An empty result
		// is retried on the next created task.
		String poster = null;
		if (episodes != null) {
			try {
				for (Episode episode : episodes) {
					for (int i = 0; i < episode.parts.length; i++) {
						if (!isPartDownloaded(episode, episode.parts[i].index)) {
							String path = buildTaskName(epList.title, episode,
									episode.parts[i].index);
							String url = getUrlByProfile(episode,
									episode.parts[i].index, profile);

							// A part with neither the requested profile nor any best URL is
							// skipped.
							if (url == null) {
								url = getBestUrl(episode, episode.parts[i].index);
							}

							if (url == null) {
								continue;
							}
							DownloadVideoInfo infoTmp = new DownloadVideoInfo(
									episode.parts[i].id,
									epList.id,
									episode.parts[i].screen_shot,
									epList.title,
									epList.type,
									epList.displayType2,
									epList.productId,
									episode.index,
									episode.parts[i].index,
									episode.title,
									epList.episodes.length,
									episode.parts.length,
									epList.score,
									StoragePaths.isSecondaryStorageProfile(), epList.label);
							ITaskManager taskManager = MediaServerManager
									.getInstance().getTaskManager();
							if (taskManager != null) {
								int result = 0;
								path = path.replaceAll("[<>/\\|:\"*?\t\r\n]",
										" ");
								result = taskManager
										.createTask(url, path, true);
								if (result == 0) {
									KankanService.newTaskAdded = true;
									if (infoTmp != null) {
										if (TextUtils.isEmpty(poster)) {
											Movie movie = DataProxy
													.getInstance()
													.getMovieDetail(
															infoTmp.type,
															infoTmp.videoId,
															infoTmp.productId > 0);
											if (movie != null) {
												poster = movie.poster;
											}
										}
										if (!TextUtils.isEmpty(poster)) {
											infoTmp.poster = poster;
										}
										infos.add(infoTmp);
									}
									PlayerManager.getInstance().dispatchEvent(
											new DownloadEvent("download"));
									DownloadManager2.peekInstance()
											.startDownloadService();
								}

								// 4444 carries any result other than the known ones
								if (result != 0 && result != 4 && result != 3
										&& result != 1) {
									Message message = handler.obtainMessage();
									message.what = 4444;
									message.obj = result;
									handler.sendMessage(message);
								} else {
									handler.sendEmptyMessage(result);
								}
							} else {
								handler.sendEmptyMessage(4444);
							}

						} else {
							handler.sendEmptyMessage(3);
						}
					}
				}
				// The ad report runs only if the loop finishes. A caught exception skips it, but
				// finally still saves the infos gathered before the failure.
				new DownloadAdReporter(
						infos.toArray(new DownloadVideoInfo[infos.size()]))
						.report();
			} catch (RemoteException e) {
			} catch (ConcurrentModificationException e) {
			} finally {
				VideoDownloadGroup.saveInfos(context, infos);
			}
		}
	}

	/**
	 * Asks DataProxy.createTasksOnRemote for one task per part with a URL and maps each result
	 * onto the local handler codes. 202, 4216 and 203 give 3. 204, 108 and 112 give 4. Anything
	 * else gives 0 and marks the owning episode isRemoteDownloaded. A failed response sends 4444
	 * with resInfo.msg, and a null response sends an empty 4444.
	 */
	public static void createRemoteTasks(EpisodeList epList,
			List<Episode> episodes, int profile, String movieTitle,
			String savePath, final Context context, final Handler handler) {
		if (episodes != null && episodes.size() > 0) {
			ReqTasksInfo data = new ReqTasksInfo();
			data.path = savePath;
			// one task a part with a URL: owners[k] is the episode of tasks[k]
			List<Episode> owners = new ArrayList<Episode>();
			// This pass only sizes the array. The second pass must keep the same skip condition
			// and order so that tasks[k] and owners[k] stay paired.
			for (Episode episode : episodes) {
				for (int j = 0; j < episode.parts.length; j++) {
					if (getUrlByProfile(episode, episode.parts[j].index, profile) != null
							|| getBestUrl(episode, episode.parts[j].index) != null) {
						owners.add(episode);
					}
				}
			}
			ReqTasksInfo.ReqTask[] tasks = new ReqTasksInfo.ReqTask[owners
					.size()];
			int k = 0;
			for (int i = 0; i < episodes.size(); i++) {
				Episode episode = episodes.get(i);
				for (int j = 0; j < episode.parts.length; j++) {
					ReqTasksInfo.ReqTask rt = new ReqTasksInfo.ReqTask();
					String path = buildTaskName(epList.title, episode,
							episode.parts[j].index);
					String url = getUrlByProfile(episode,
							episode.parts[j].index, profile);
					if (url == null) {
						url = getBestUrl(episode, episode.parts[j].index);
					}
					if (url == null) {
						continue;
					}

					// Uses the text after the last underscore plus the URL's extension from its
					// last dot. For example, "123_5_Show Pilot 下" with a URL ending in "a.mp4"
					// gives "Show Pilot 下.mp4".
					rt.name = TextUtils.isEmpty(path) ? "" : path
							.substring(path.lastIndexOf("_") + 1)
							+ url.substring(url.lastIndexOf("."));
					rt.url = url;
					rt.gcid = "";
					rt.cid = "";
					tasks[k++] = rt;
				}
			}
			data.tasks = tasks;
			ResTasksInfo resInfo = DataProxy.getInstance()
					.createTasksOnRemote(data, movieTitle);
			if (resInfo != null) {
				if (resInfo.rtn == 0 && resInfo.tasks != null) {
					int i = 0;
					for (ResTasksInfo.ResTask resTask : resInfo.tasks) {
						switch (resTask.result) {
						case 202:
						case 4216:
						case 203:
							handler.sendEmptyMessage(3);
							break;
						case 204:
						case 108:
						case 112:
							handler.sendEmptyMessage(4);
							break;
						default:
							handler.sendEmptyMessage(0);
							// Assumes the response tasks come back in the order they were sent.
							owners.get(i).isRemoteDownloaded = true;
							break;
						}
						i++;
					}
				} else {
					Message message = handler.obtainMessage();
					message.what = 4444;
					message.obj = resInfo.msg;
					handler.sendMessage(message);
				}
			} else {
				handler.sendEmptyMessage(4444);
			}
		}
	}

	/**
	 * Drops the leading "digits_alphanumerics_" prefix that buildTaskName puts first, so
	 * "123_5_Show Pilot" becomes "Show Pilot". "123_5 Pilot", built without a displayTitle, has no
	 * second underscore and comes back unchanged.
	 */
	public static String stripTaskIdPrefix(String name) {
		return name.replaceFirst("^-?\\d+_[\\da-zA-Z]+_", "");
	}

	/**
	 * Moves a downloaded file from the secondary storage download directory to the primary one.
	 * Returns 0 when the task can be created again in the primary directory: the file was moved,
	 * or there was no file left to move (its download then starts over). Returns -1 when moving
	 * failed.
	 */
	public static int moveFile(Context context, String fileName, String url) {
		File targetDir = new File(StoragePaths.getPrimaryStoragePath() + PhoneKankanApplication.downloadPath);
		// mkdirs returns false for a directory that already exists, so its result is not checked.
		targetDir.mkdirs();
		String secondary = StoragePaths.getSecondaryStoragePath();
		if (!TextUtils.isEmpty(secondary) && !TextUtils.isEmpty(fileName)) {
			File source = new File(secondary + PhoneKankanApplication.downloadPath, fileName);
			File target = new File(targetDir, fileName);
			// An existing target leaves the source where it is and still returns 0. Commons IO's
			// moveFile would fail on an existing destination.
			if (source.exists() && !target.exists()) {
				try {
					FileUtils.moveFile(source, target);
				} catch (IOException e) {
					return -1;
				}
			}
		}
		return 0;
	}
}
