/*
 * Builds the list of videos to download in the background. It drops the videos the caller hands
 * in, reloads the stored ones with their current download tasks, and on wifi tops the list up to
 * four by starting downloads for new movies from the random list. start and reload put the request
 * in the loader's fields and create a LoadTask, which reads those fields when it is constructed.
 * Only one task runs at a time; later ones wait in pendingTasks until deliverVideos starts them in
 * order. The listener hears onLoadStart before each load and onLoadFinished with its result, both
 * on the main thread as AsyncTask does.
 */
package com.alnolia.phone.local.random;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.alnolia.data.local.RandomVideo;
import com.alnolia.data.local.RandomVideoDao;
import com.alnolia.data.local.RandomVideoPlayRecordDao;
import com.alnolia.logging.Log2;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.MovieList;
import com.alnolia.phone.data.RecommendResponse;
import com.alnolia.phone.local.LocalFragment;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.player.PlayerDataMapper;
import com.alnolia.phone.service.KankanService;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class RandomVideoLoader {

	private RandomVideoDao dao;
	private KankanService service;
	private List<RandomVideo> videos;
	private boolean localOnly;
	private boolean reinit;
	/**
	 * The single shared loader, created on the first getInstance call; its fields hold the most
	 * recent request.
	 */
	private static RandomVideoLoader instance;
	/**
	 * True from the moment a task starts until its result is delivered. While it is true, new
	 * tasks are queued instead of run.
	 */
	private boolean loading = false;
	private LoadTask loadTask;
	private final List<LoadTask> pendingTasks = new ArrayList<LoadTask>();
	private LoadListener listener;

	interface LoadListener {
		void onLoadStart();
		void onLoadFinished(List<RandomVideo> internalRandomVideos);
	}

	private RandomVideoLoader() {
	}

	public static RandomVideoLoader getInstance() {
		if (instance == null) {
			instance = new RandomVideoLoader();
		}
		return instance;
	}

	/**
	 * Does nothing until the download path is ready. Otherwise it runs a load with no videos to
	 * drop, keeps the listener from the last start, and sets reinit so the task opens a fresh dao
	 * and checks the local random-video switch.
	 */
	public void reload() {
		if (PhoneKankanApplication.downloadPathReady) {
			localOnly = false;
			reinit = true;
			videos = null;
			loadTask = new LoadTask();
			loadTask.startLoading();
		}
	}

	public void start(final RandomVideoDao dao, final List<RandomVideo> videos,
			final boolean localOnly, final LoadListener listener) {
		this.listener = listener;
		this.dao = dao;
		this.videos = videos;
		this.localOnly = localOnly;
		this.reinit = false;		
		service = KankanService.getInstance();
		loadTask = new LoadTask();
		loadTask.startLoading();
	}

	class LoadTask extends AsyncTask<Void, List<RandomVideo>, List<RandomVideo>> {
		// Each task keeps its own copy of the request so a later call cannot change it mid-run.
		private final List<RandomVideo> videos = RandomVideoLoader.this.videos;
		private RandomVideoDao dao = RandomVideoLoader.this.dao;
		private final boolean localOnly = RandomVideoLoader.this.localOnly;
		private final boolean reinit = RandomVideoLoader.this.reinit;
		@Override
		protected List<RandomVideo> doInBackground(Void... params) {
			return loadVideos(params);
		}

		@Override
		protected void onPostExecute(List<RandomVideo> internalRandomVideos) {
			deliverVideos(internalRandomVideos);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (listener != null) {
				listener.onLoadStart();
			}
		}

		protected List<RandomVideo> loadVideos(Void... params) {
			
			if (service == null) {
				service = KankanService.getInstance();
			}
			
			List<RandomVideo> list = new ArrayList<RandomVideo>();
			
			// Without player support nothing is dropped or loaded, and an empty list is delivered.
			if (!AppUtils.checkPlayerSupport()) {
				return list;
			}
			
			RandomVideoPlayRecordDao playRecordDao = new RandomVideoPlayRecordDao();
			// Movie ids already used in this load. They keep one video per movie and stop the
			// top-up from picking the same movie twice.
			List<Integer> playedIds = new ArrayList<Integer>();
			
			// Remove the given videos and their download tasks
			if (videos != null) {
				for (RandomVideo video : videos) {
					dao.delete(video.playUrl);
					if (service != null && video != null && video.taskInfo != null) {
						service.deleteTask(video.taskInfo.taskId, true);
					}
					if (!localOnly) {
						// A recorded play makes the top-up below skip this movie in later loads.
						playRecordDao.save(video.movieId);
					}
				}
				videos.clear();
			}
			
			if (!localOnly) {
				if(reinit) {
					service = KankanService.getInstance();
					dao = new RandomVideoDao();
					// With the switch off, a reload stops after the drops and delivers an empty
					// list.
					if (!AppPrefs.getInstance().isLocalRandomVideoSwitch()) {
						return list;
					}
				}

				boolean wifiConnected = NetworkStateManager.isWifiConnected();

				DataProxy dataProxy = DataProxy.getInstance();
				MovieList movieList = dataProxy.getRandomVideoList();
				// Stored videos come first. A stored video whose download task no longer exists is
				// removed from the dao instead of being shown.
				List<RandomVideo> cacheList = dao.getAll();
				if (cacheList != null) {
					for (RandomVideo video : cacheList) {
						if (video != null) {
							video.taskInfo = service.getTaskInfo(
									video.playUrl);
							if (video.taskInfo != null) {
								// state 2: paused, resumed on wifi
								if (video.taskInfo.state == 2 && wifiConnected) {
									service.startTask(video.taskInfo.taskId);
								}
								// A second stored video for the same movie is left out of the
								// list, though its paused task is still resumed above.
								if (playedIds.contains(video.movieId)) {
									continue;
								}
								list.add(video);
								playedIds.add(video.movieId);
							} else {
								dao.delete(video.playUrl);
							}
						}
					}
				}
				
				// Fill up to four videos with new downloads from the random list
				if (list.size() < 4 && wifiConnected) {
					if (movieList != null && movieList.items != null) {
						EpisodeList episodeList = null;
						Episode episode = null;
						Episode.Part.URL urlData = null;
						METHOD:
						for (Movie item : movieList.items) {
							if (list.size() >= 4) {
								break;
							}
							
							if (playRecordDao.getRandomPlayRecord(item.id) != null) {
								continue;
							}
							
							if (playedIds.contains(item.id)) {
								continue;
							}
							// The id is marked before any network call, so a movie whose data
							// fails is not tried again in this load.
							playedIds.add(item.id);
							episodeList = null;
							RecommendResponse recommend = dataProxy.getMovieRecommendData(item.id, item.type);
							if (recommend != null) {
								episodeList = PlayerDataMapper.toEpisodeListFromRecommend(recommend, item.type);
							}

							if (episodeList == null || episodeList.episodes == null || episodeList.episodes.length == 0) {
								continue;
							}
							
							episode  = episodeList.episodes[0];
							RandomVideo video = null;
							try {
								video = new RandomVideo();
								video.title = episode.title;
								video.poster = Movie.getPosterUrl(episode.parts[0].screen_shot, item.type);
								// Uses the first URL of the first part of the first episode. If
								// any of these is missing an exception is thrown, and like any
								// exception here it just skips this movie.
								urlData = (Episode.Part.URL) episode.parts[0].getURLS().get(0);
								video.playUrl = urlData.url;
								video.label = item.label;
								video.movieId = item.id;
								service.addDownload(video.playUrl, video.title);

								TaskInfo info = service.getTaskInfo(video.playUrl);
								// A video is saved and listed only when the service reports a task
								// for its URL after addDownload.
								if (info != null) {
									video.taskInfo = info;
									video.localPath = service
											.getFilePath(info);
									if (info.state == 2) {
										service.startTask(info.taskId);
									}
									dao.save(video);
									list.add(video);
								}
							} catch (Exception e) {
								Log2.debug(e.toString());
								continue METHOD;
							}
						}
					}
				}
			}

			return list;
		}
 
		protected void deliverVideos(List<RandomVideo> internalRandomVideos) {
			super.onPostExecute(internalRandomVideos);
			// The load is marked done before the listener is told, so a start or reload made from
			// onLoadFinished runs at once instead of being queued.
			loading = false;	
			if (listener != null) {
				listener.onLoadFinished(internalRandomVideos);
			}
			if (!loading && !pendingTasks.isEmpty()) {
				// Runs the oldest queued task, which still holds the request it read when it was
				// created.
				pendingTasks.remove(0).startLoading();
			}
		}

		@TargetApi(11)
		public void startLoading() {
			// A call made while a load is running is queued and run with its own data once the
			// running load finishes.
			if (!loading ) {
				loading = true;
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					LoadTask.super.execute();					
				} else {
					// Even on the thread pool only one LoadTask runs at a time, because the
					// loading flag gates every start.
					executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				pendingTasks.add(this);
			}
		}
	}  ///////////////////////////////// LoadTask ////////////////////////////////////////

	public void openLocalVideo(Context context, RandomVideo randomVideo) {
	   	// A null video, or one without a TaskInfo, is ignored.
	   	if (randomVideo == null || randomVideo.taskInfo == null) {
		  return;
	   	}

	    // only finished downloads (state 3) can be played
	    if (randomVideo.taskInfo.state != 3) {
		  return;
	    }
	   	
	   	LocalFragment.playVideo(
			context,
			randomVideo.title,
			randomVideo.localPath,
			"104");
	}

}
