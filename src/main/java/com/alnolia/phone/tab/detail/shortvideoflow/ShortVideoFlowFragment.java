/*
 * Shows a vertical list of short videos for one movie or album and drives inline playback through
 * a HotVideoPlayer attached to that list. Loading runs as a chain: an unknown movie type is
 * resolved first, album recommendations are fetched when an album id exists, then the movie
 * detail, then the movie's recommendations, which are merged with the album result and turned into
 * the adapter's HotVideoBean. The fields movie, albumRecommend, title and episodeList are written
 * on worker threads and read by the next step, so the steps depend on running in that order. The
 * active flag gates every call into the player, and showState keeps the list, the empty view and
 * shownStatus in step.
 */
package com.alnolia.phone.tab.detail.shortvideoflow;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alnolia.data.MovieType;
import com.alnolia.device.DeviceInfo;
import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.FLV;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.RecommendResponse;
import com.alnolia.phone.player.PlayerDataMapper;
import com.alnolia.phone.player.PlaybackSession;
import com.alnolia.phone.tab.hot.HotVideoListAdapter;
import com.alnolia.phone.tab.hot.HotVideoListAdapter.PlayerCallback;
import com.alnolia.phone.tab.hot.HotVideoListAdapter.ViewHolder;
import com.alnolia.phone.tab.hot.HotVideoPlayer;
import com.alnolia.phone.tab.hot.data.HotVideoBean;
import com.alnolia.phone.tab.hot.data.HotVideoBean.HotVideo;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.xlistview.XListView;
import com.alnolia.util.StringUtils2;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.floatview.FloatVideoData;
import com.cyvolio.kankan.player.floatview.FloatVideoManager;
import com.cyvolio.kankan.player.floatview.FloatVideoManager.FloatVideoListener;
import com.cyvolio.kankan.player.playerutils.PlaybackUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements PlayerCallback so the adapter can ask this fragment to play a row and can learn which
 * row is playing.
 */
public class ShortVideoFlowFragment extends CustomActionBarFragment implements
		PlayerCallback {
	private XListView listView;
	private HotVideoListAdapter adapter;
	private HotVideoPlayer hotController;
	private CommonEmptyView emptyView;
	/**
	 * Set from the arguments; when present it wins over the movie's own title in every later
	 * setTitle call.
	 */
	String albumTitle;
	/**
	 * Holds the movie title after updateTitle, or the album title after a merge; the recommend
	 * task shows it on the UI thread.
	 */
	private String title;

	private DataProxy dataProxy;

	private Movie movie;
	/**
	 * Written by the album task and read, then set to null, by the recommend task once its videos
	 * have been merged or used in place of the movie's own recommendations.
	 */
	private RecommendResponse albumRecommend;
	private EpisodeList episodeList;

	private MovieDetailTask movieDetailTask;
	private AlbumRecommendTask albumTask;
	private MovieRecommendTask movieRecommendTask;

	/**
	 * movieType below 1 means the type is unknown and must be resolved before any fetch; albumId
	 * is -1 when the argument is absent, and only values above 0 start the album task.
	 */
	private int movieId;
	private int movieType;
	private int albumId;

	private int productId ;
	
	/**
	 * Starts true; while false the fragment neither forwards lifecycle calls nor play requests to
	 * the player.
	 */
	private boolean active = true;
	/**
	 * Last state passed to showState, read by onRecommendLoaded to tell whether the spinner is
	 * still up.
	 */
	private EmptyStatus shownStatus;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DeviceInfo.initDisplayMetrics(getActivity());
		dataProxy = DataProxy.getInstance();

		// Must run before initViews, because initViews starts loading with movieId, movieType and
		// albumId.
		readArguments();

		View root = inflater.inflate(R.layout.fragment_tab_hot_content,
				container, false);
		root.setBackgroundResource(R.drawable.app_default_bg);

		initViews(root);

		return root;
	}

	/**
	 * The local title shadows the field; an album title replaces it, and an empty result skips
	 * setTitle so the bar stays unchanged until updateTitle runs. Example: id 5, type 0, no album
	 * gives albumId -1 and movieType 0, so loadData resolves the type first.
	 */
	private void readArguments() {
		Bundle extras = getArguments();
		if (extras != null) {
			albumId = extras.getInt("albumid", -1);
			movieId = extras.getInt("id");
			String title = extras.getString("title");
			movieType = extras.getInt("type");
			productId = extras.getInt("productId", -1);
			
			albumTitle = extras.getString("album_title");
			if (albumTitle != null) {
				title = albumTitle;
			}
			if (!TextUtils.isEmpty(title)) {
				setTitle(title, true);
			}
		}
	}

	/**
	 * cancel(true) also interrupts the worker, and handleDetailResult checks isCancelled, so a
	 * cancelled detail task stops before it can start the recommend task.
	 */
	public void cancelTasks() {
		if (movieRecommendTask != null) {
			if (!movieRecommendTask.isCancelled()) {
				movieRecommendTask.cancel(true);
			}
			movieRecommendTask = null;
		}
		if (movieDetailTask != null) {
			if (!movieDetailTask.isCancelled()) {
				movieDetailTask.cancel(true);
			}
			movieDetailTask = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancelTasks();
		if (active) {
			hotController.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (active) {
			hotController.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (active) {
			hotController.onStart();
		}
	}

	/**
	 * Sets active even when called before the views exist; once the list exists the player becomes
	 * its scroll listener and, if rows are loaded, picks a row to start on its own.
	 */
	public void enableScrollListener() {
		active = true;
		if (listView != null) {
			listView.setOnScrollListener(hotController);
			if (adapter.getCount() > 0) {
				hotController.checkAutoPlay();
			}
		}
	}

	private void initViews(View contentView) {
		emptyView = (CommonEmptyView) contentView.findViewById(R.id.empty_view);
		// The adapter is created before the player because the player takes it as an argument.
		adapter = new HotVideoListAdapter(getActivity(), this);
		listView = (XListView) contentView.findViewById(R.id.lv_hot);
		listView.setPullLoadEnable(false);
		listView.setPullRefreshEnable(false);
		listView.setAdapter(adapter);
		listView.initFooter();
		hotController = new HotVideoPlayer(getActivity(), adapter, listView,
				true);
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The retry button reruns only the detail task, not the type resolve or the album
				// fetch.
				startDetailTask();
			}
		});
		// The loading page is shown before loading starts so it covers the whole chain.
		showState(EmptyStatus.LOADING);
		loadData();
	}

	private void loadData() {
		// A type below 1 is looked up through FloatVideoManager; onReady copies the resolved type
		// back before the chain starts, failure or no video goes straight to the failed page, and
		// onLoading is ignored.
		if (movieType < 1) {
			final FloatVideoData videoData = new FloatVideoData();
			videoData.setVideoId("" + movieId);
			FloatVideoManager videoManager = new FloatVideoManager(
					getActivity(), videoData);
			videoManager.resolve(new FloatVideoListener() {
				@Override
				public void onReady() {
					movieType = videoData.getMovieType();
					if (albumId > 0) {
						startAlbumTask();
					} else {
						startDetailTask();
					}

				}

				@Override
				public void onFailed(int errorCode) {
					showState(EmptyStatus.LOAD_FAILED);
				}

				@Override
				public void onNoVideo() {
					showState(EmptyStatus.LOAD_FAILED);
				}

				@Override
				public void onLoading() {
				}
			});
		} else {
			if (albumId > 0) {
				startAlbumTask();
			} else {
				startDetailTask();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 200 returns the row as "index" and the seek point as "position", both 0 when
		// absent. For a different row the list first scrolls there and plays after 500 ms so the
		// row has time to be laid out; for the playing row it plays at once. Example: index 7 with
		// first visible row 5 gives child 2. A row off screen gets a detached view from the
		// adapter just to obtain its holder, and an index at or past the count is ignored.
		if (requestCode == 200
				&& data != null) {
			final int index = data.getIntExtra(
					"index", 0);
			final int position = data.getIntExtra(
					"position", 0);
			if (index != hotController.getPlayingPosition()) {
				if (index < adapter.getCount()) {
					listView.post(new Runnable() {
						@Override
						public void run() {
							listView.setSelection(index);
							listView.postDelayed(new Runnable() {
								@Override
								public void run() {
									View child = listView.getChildAt(index
											- listView.getFirstVisiblePosition());
									if (child == null) {
										child = adapter.getView(index, null,
												listView);
									}
									if (child != null) {
										active = true;
										// seekPosition is set before onItemPlay so playback starts
										// at the returned point, and active is forced true so the
										// request is not dropped.
										hotController.seekPosition = position;
										onItemPlay(index,
												(ViewHolder) child.getTag());
									}
								}
							}, 500);
						}
					});

				}
			} else {
				View child = listView.getChildAt(index
						- listView.getFirstVisiblePosition());
				if (child == null) {
					child = adapter.getView(index, null, listView);
				}
				if (child != null) {
					active = true;
					hotController.seekPosition = position;
					onItemPlay(index, (ViewHolder) child.getTag());
				}
			}
		}
	}

	/**
	 * A null bean or list shows the failed page, an empty list the not-found page. toHotVideoBean
	 * returns null when no item survives, so an empty response shows failed rather than not-found.
	 */
	public void onVideosLoaded(HotVideoBean hotVideoBean) {
		if (hotVideoBean == null) {
			showState(EmptyStatus.LOAD_FAILED);
		} else if (hotVideoBean.video_list == null) {
			showState(EmptyStatus.LOAD_FAILED);
		} else if (hotVideoBean.video_list.size() > 0) {
			adapter.setData(hotVideoBean);
			adapter.notifyDataSetChanged();
			showState(EmptyStatus.LOAD_SUCCESS);
			if (active) {
				enableScrollListener();
			}
		} else {
			showState(EmptyStatus.NOT_FOUND_MOVIE);
		}
	}

	public static enum EmptyStatus {
		UNKNOWN_STATE, 
		LOADING, 
		LOAD_FAILED, 
		LOAD_SUCCESS, 
		NOT_FOUND_MOVIE
	}

	// 设置异常情况下的界面样式
	private void showState(EmptyStatus status) {
		// Stored before any view changes so onRecommendLoaded sees the latest state.
		shownStatus = status;
		switch (status) {
		case LOAD_FAILED:
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
			emptyView.setTopText(R.string.common_top_empty_notice);
			emptyView.setBottomText(R.string.common_bottom_empty_notice);
			break;
		case UNKNOWN_STATE:
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
			emptyView.setTopText(R.string.common_top_empty_notice);
			emptyView.setBottomText(R.string.common_bottom_empty_notice);
			break;
		case LOAD_SUCCESS:
			listView.setVisibility(View.VISIBLE);
			emptyView.hideLoadingIndicator();
			emptyView.setVisibility(View.GONE);
			break;
		// Leaves the list's visibility as it was.
		case LOADING:
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showLoadingPage();
			break;
		case NOT_FOUND_MOVIE:
			listView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
			emptyView.resetViews();
			emptyView.showEmptyNotice();
			emptyView.setTopText(R.string.channel_filter_top_empty_notice);
			// The not-found page has no refresh button and clears the bottom text.
			emptyView.setBottomText(null);
			break;
		}
	}

	@Override
	public void onItemPlay(int position, ViewHolder holder) {
		if (active) {
			hotController.requestPlay(position, holder);
		}
	}

	@Override
	public int getPlayingIndex() {
		// Returns -1 while inactive so no row is marked as playing.
		return active ? hotController.getPlayingPosition() : -1;
	}
	
	/**
	 * The detail fetch swallows its exceptions, so a failed fetch arrives here as a null movie and
	 * shows the failed page.
	 */
	public void onDetailLoaded() {
		if (movie != null) {
			updateTitle();
			startRecommendTask();
		} else {
			showState(EmptyStatus.LOAD_FAILED);
		}
	}

	/**
	 * The title field keeps the unstripped title, which the recommend task later passes to
	 * setTitle when no album title is set.
	 */
	private void updateTitle() {
		if (movie != null) {
			title = movie.title;
			if (albumTitle == null) {
				setTitle(StringUtils2.stripHtml(movie.title));
			}
		}
	}

	/**
	 * Any earlier detail task is cancelled first so a retry cannot let two results race. From API
	 * 11 plain execute runs tasks one at a time, so the thread pool is named to let this task run
	 * alongside others; below 11 execute already uses a pool.
	 */
	private void startDetailTask() {
		if (movieDetailTask != null) {
			if (!movieDetailTask.isCancelled()) {
				movieDetailTask.cancel(true);
			}
			movieDetailTask = null;
		}
		movieDetailTask = new MovieDetailTask();
		if (Build.VERSION.SDK_INT < 11) {
			movieDetailTask.execute();
		} else {
			movieDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private void startAlbumTask() {
		if (albumTask != null) {
			if (!albumTask.isCancelled()) {
				albumTask.cancel(true);
			}
			albumTask = null;
		}
		albumTask = new AlbumRecommendTask();
		if (Build.VERSION.SDK_INT < 11) {
			albumTask.execute();
		} else {
			albumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	private void startRecommendTask() {
		if (movieRecommendTask != null) {
			if (!movieRecommendTask.isCancelled()) {
				movieRecommendTask.cancel(true);
			}
			movieRecommendTask = null;
		}
		movieRecommendTask = new MovieRecommendTask();
		if (Build.VERSION.SDK_INT < 11) {
			movieRecommendTask.execute();
		} else {
			movieRecommendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class MovieDetailTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return fetchMovieDetail(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			handleDetailResult(result);
		}

		protected Integer fetchMovieDetail(Void... params) {
			try {
				// The fetch duration in milliseconds is sent as the value of an analytics event,
				// with the movie id and a fixed isVip of "No".
				long t1 = System.currentTimeMillis();
				movie = dataProxy.getMovieDetail(movieType, movieId, false);
				long t2 = System.currentTimeMillis();
				Map<String, String> map = new HashMap<String, String>();
				map.put("movieId", "" + movieId);
				map.put("isVip", "No");
				MobclickAgent.onEventValue(PhoneKankanApplication.appContext,
						"getMovieDetail", map, (int) (t2 - t1));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Returns 0 even when the fetch threw, leaving movie null for onDetailLoaded to
			// handle.
			return 0;
		}

		protected void handleDetailResult(Integer result) {
			// A cancelled task touches no views.
			if (!isCancelled()) {
				switch (result) {
				case 0:
					onDetailLoaded();
					break;
				case 1:
					emptyView.hideLoadingIndicator();
					break;
				case 2:
					emptyView.hideLoadingIndicator();
					showReloadDialog();
					break;
				case 3:
					emptyView.hideLoadingIndicator();
					break;
				case 4:
					emptyView.hideLoadingIndicator();
					showRemovedMovieAndExit();
					break;
				default:
					break;
				}
			}
		}
	}

	private class AlbumRecommendTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return fetchAlbumRecommend(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onAlbumLoaded(result);
		}

		protected Void fetchAlbumRecommend(Void... params) {
			try {
				if (!isCancelled() && albumId >= 1) {
					albumRecommend = dataProxy.getAlbumRecommendData(movieId,
							albumId, 100, 1);
					if (albumRecommend != null) {
						// Copies videos into flvs so later code can treat the album result like
						// any other RecommendResponse.
						albumRecommend.flvs = albumRecommend.videos;
					}
				}
			} catch (Exception e) {
				Log.e("ShortVideoFlowFragment", "error = " + e.getMessage());
			}
			return null;
		}

		protected void onAlbumLoaded(Void result) {
			// Starts the detail fetch whether or not the album fetch worked; a failure only leaves
			// albumRecommend null.
			startDetailTask();
		}

	}

	private class MovieRecommendTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return fetchMovieRecommend(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			onRecommendLoaded(result);
		}

		protected Void fetchMovieRecommend(Void... params) {
			try {
				if (!isCancelled()) {
					
					RecommendResponse recommendResponse = dataProxy
							.getMovieRecommendData(movieId, movieType);

					// When the movie has no recommendations the album result is used on its own,
					// and albumRecommend is cleared so the merge below is skipped.
					if (recommendResponse == null && albumRecommend != null) {
						recommendResponse = albumRecommend;
						albumRecommend = null;
					}

					if (recommendResponse != null) {
						if (albumRecommend != null) {
							title = albumRecommend.title;
							recommendResponse.albumid = albumRecommend.albumid;
							recommendResponse.page = albumRecommend.page;
							recommendResponse.title = albumRecommend.title;
							// total_count holds the sum of both counts; the merged array is sized
							// by the items actually returned.
							recommendResponse.total_count += albumRecommend.total_count;
							FLV []flvs = new FLV[albumRecommend.videos.length
									+ recommendResponse.flvs.length];
							
							// album videos first, then the movie's own recommendations
							for (int i = 0; i < flvs.length; i++) {
								// Example: 3 album videos and 4 movie items give 7 slots; i 0 to 2
								// take album videos, i 3 to 6 take movie items 0 to 3. Null
								// entries leave their slot null, and toHotVideoBean skips them.
								if (i < albumRecommend.videos.length) {
									if (albumRecommend.videos[i] != null) {
										flvs[i] = albumRecommend.videos[i];
									}
								} else {
									int index = i - albumRecommend.videos.length;
									if (recommendResponse.flvs[index] != null) {
										flvs[i] = recommendResponse.flvs[index];
									}
								}
							}
							recommendResponse.flvs = flvs;
							albumRecommend = null;
						}
						// The bean is built on the worker and handed to the UI thread. This
						// runnable is queued before onPostExecute, so onVideosLoaded changes
						// shownStatus first; with no activity nothing is queued and
						// onRecommendLoaded shows the failed page.
						final HotVideoBean hotVideoBean = toHotVideoBean(recommendResponse);
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (albumTitle == null) {
										setTitle(title, true);
									}
									onVideosLoaded(hotVideoBean);
								}
							});
						}
						episodeList = PlayerDataMapper.toEpisodeListFromRecommend(
								recommendResponse, movieType);
					} else {
						// Without any recommendation the list falls back to the movie's single
						// video from the detail fetch.
						final HotVideoBean hotVideoBean = movieToHotVideoBean(movie);
						if (getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									onVideosLoaded(hotVideoBean);
								}
							});
						}
						episodeList = PlayerDataMapper.toEpisodeListFromRecommend(
								movieToRecommendResponse(movie), movieType);
					}
					
					// Short video types use their own poster URL in place of the general one; the
					// adapter is enabled only after the playback session has its episode list.
					if (episodeList != null && movie != null) {
						episodeList.posterUrl = movie.getPosterUrl();
						if (MovieType.isShortVideo(movieType)) {
							episodeList.posterUrl = movie
									.getShortVideoPosterUrl(movieType);
						}
						PlaybackSession.start(episodeList, 0, 0);
						if (adapter != null) {
							adapter.enabled = true;
						}
					}
				}
			} catch (Exception e) {
				Log.e("ShortVideoFlowFragment", "error = " + e.getMessage());
			}
			return null;
		}

		protected void onRecommendLoaded(Void result) {
			// Called after the background fetch regardless of its outcome, so a fetch that posted
			// no result leaves the failure state instead of the loading spinner.
			if (shownStatus == EmptyStatus.LOADING) {
				showState(EmptyStatus.LOAD_FAILED);
			}
		}

	}

	/**
	 * Skips null items and items whose first URL entry is null. movie_length is seconds as a
	 * string, so "90" becomes 90000 ms before formatting; a parse failure leaves playtime unset
	 * but keeps the item, and a null display level becomes 0. Returns null when no item is kept.
	 */
	public HotVideoBean toHotVideoBean(RecommendResponse response) {
		HotVideoBean hotVideoBean = null;
		if (response == null || response.flvs == null || response.flvs.length < 1) {
			return null;
		}
		hotVideoBean = new HotVideoBean();
		hotVideoBean.albumid = response.albumid;
		List<HotVideo> video_list = new ArrayList<HotVideoBean.HotVideo>();
		HotVideo demoHotVideo = null;
		
		for (FLV item : response.flvs) {
			if (item != null) {
				demoHotVideo = new HotVideoBean.HotVideo();
				demoHotVideo.videoid = item.movie_id;
				demoHotVideo.playType = item.movie_type;
				
				if (item.urls[0] != null) {
					demoHotVideo.url_play = item.urls[0].url_play;
					demoHotVideo.display_level = item.urls[0].display_level == null ? 0
							: item.urls[0].display_level.value;
					demoHotVideo.img = Movie.getPosterUrl(item.img,
							item.movie_type);
					demoHotVideo.playtimes = item.playtimes;
					try {
						demoHotVideo.playtime = PlaybackUtils
								.formatTime(Integer
										.parseInt(item.movie_length) * 1000);
					} catch (Exception e) {
						Log.e("ShortVideoFlowFragment",
								"error = " + e.getMessage());
					}
					demoHotVideo.title = item.episode_title;
					video_list.add(demoHotVideo);
				}
			}
		}
		
		if (video_list.size() > 0) {
			hotVideoBean.video_list = video_list;
		} else {
			hotVideoBean = null;
		}
		return hotVideoBean;
	}

	/**
	 * Builds a one-item bean from the movie's own video, or null when the movie, its video or its
	 * first URL entry is missing.
	 */
	public HotVideoBean movieToHotVideoBean(Movie movie) {
		HotVideoBean bean = null;
		if (movie == null || movie.flvs == null
				|| movie.flvs.urls[0] == null) {
			return bean;
		}
		bean = new HotVideoBean();
		List<HotVideo> video_list = new ArrayList<HotVideoBean.HotVideo>();
		HotVideo demoHotVideo = new HotVideo();
		demoHotVideo.videoid = movie.movie_id;
		demoHotVideo.playType = movie.movie_type;
		demoHotVideo.url_play = movie.flvs.urls[0].url_play;
		demoHotVideo.display_level = movie.flvs.urls[0].display_level == null ? 0
				: movie.flvs.urls[0].display_level.value;
		demoHotVideo.img = Movie.getPosterUrl(movie.flvs.img, movie.movie_type);
		demoHotVideo.playtimes = movie.play_times;
		try {
			demoHotVideo.playtime = PlaybackUtils
					.formatTime(Integer.parseInt(movie.flvs.movie_length) * 1000);
		} catch (Exception e) {
			Log.e("ShortVideoFlowFragment", "error = " + e.getMessage());
		}
		demoHotVideo.title = movie.flvs.episode_title;
		video_list.add(demoHotVideo);
		if (video_list.size() > 0) {
			bean.video_list = video_list;
		} else {
			bean = null;
		}
		return bean;
	}

	public RecommendResponse movieToRecommendResponse(Movie movie) {
		RecommendResponse recommenResponse = null;
		if (movie == null || movie.flvs == null) {
			return recommenResponse;
		}
		recommenResponse = new RecommendResponse();
		recommenResponse.movie_id = movie.movie_id;
		recommenResponse.title = movie.title;
		recommenResponse.total_count = 1;

		// The array holds the movie's own FLV object, so the id, type and play count are written
		// onto movie.flvs itself.
		FLV[] flvs = new FLV[]{movie.flvs};
		flvs[0].movie_id = movie.movie_id;
		flvs[0].movie_type = movie.movie_type;
		flvs[0].playtimes = movie.play_times;
		recommenResponse.flvs = flvs;

		return recommenResponse;
	}
	
	/**
	 * Shows a short toast, then leaves the screen through the activity's back handling.
	 */
	private void showRemovedMovieAndExit() {
		Toast.makeText(getActivity(), "对不起，亲，该影片已经下架了", Toast.LENGTH_SHORT).show();
		getActivity().onBackPressed();
	}
}
