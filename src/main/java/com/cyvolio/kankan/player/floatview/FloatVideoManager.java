/*
 * Resolves a FloatVideoData to a playable URL and reports progress through FloatVideoListener.
 * resolve works once until reset is called, and the same flag gates the asynchronous detail
 * callback. A video that already has a play URL is ready at once. Otherwise, with a network and a
 * numeric video id, HotVideoDetailLoader fetches the movie, and its first FLV URL and movie fields
 * are written back into the same FloatVideoData before onReady. Missing network, an empty id or a
 * detail without URLs report onFailed(0).
 */
package com.cyvolio.kankan.player.floatview;

import android.content.Context;
import android.text.TextUtils;

import com.alnolia.phone.data.FLVPlayUrl;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.tab.hot.HotVideoDetailLoader;

/**
 * 悬浮播放，视频解析功能
 */
public class FloatVideoManager {

	private Context context;
	private FloatVideoData videoData;
	/**
	 * Set by the first resolve and cleared only by reset, so a second resolve does nothing until
	 * reset; a detail result that arrives after reset is ignored.
	 */
	private boolean resolving;

	public interface FloatVideoListener {
		public void onLoading();

		public void onReady();

		public void onNoVideo();

		public void onFailed(int errorCode);
	}

	public FloatVideoManager(Context context, FloatVideoData videoData) {
		this.context = context;
		this.videoData = videoData;
	}

	/**
	 * 解析并获取到播放地址
	 */
	public void resolve(final FloatVideoListener listener) {
		if (!resolving) {
			resolving = true;
			if (videoData == null) {
				if (listener != null) {
					listener.onNoVideo();
				}
			} else {
				if (listener != null) {
					// onLoading fires even when the URL is already known, so listeners then see
					// onLoading and onReady back to back within the same call.
					listener.onLoading();
				}
				String playUrl = videoData.getPlayUrl();
				if (!TextUtils.isEmpty(playUrl)) {
					if (listener != null) {
						listener.onReady();
					}
				} else if (NetworkStateManager.getInstance()
						.isNetworkAvailable()) {
					if (!TextUtils.isEmpty(videoData.getVideoId())) {
						try {
							// A non-numeric id makes valueOf throw; the catch below only prints
							// the stack trace.
							int videoId = Integer
									.valueOf(videoData.getVideoId());
							HotVideoDetailLoader.getInstance().loadDetail(
									videoId, new HotVideoDetailLoader.LoadCallback() {

										@Override
										public void onStart() {

										}

										@Override
										public void onSuccess(Movie result) {
											if (resolving) {
												boolean ready = false;
												if (result != null) {
													// Only the first URL entry is used; a null result,
													// null flvs or urls, or an empty array leaves ready
													// false and reports onFailed(0).
													if (result.flvs != null
															&& result.flvs.urls != null
															&& result.flvs.urls.length >= 1) {
														FLVPlayUrl[] urls = result.flvs.urls;
														String playUrl = urls[0].url_play;
														int displayLevel = urls[0]
																.getDisplayLevel();
														String movieId = result.movie_id;
														String subMovieId = result.movie_id;
														String title = result.title;
														int movieType = result.movie_type;

														ready = true;
														videoData
																.setPlayUrl(playUrl);
														videoData
																.setDisplayLevel(displayLevel);
														videoData
																.setMovieId(movieId);
														videoData
																.setSubMovieId(subMovieId);
														videoData
																.setTitle(title);
														videoData
																.setMovieType(movieType);
													}
												}
												if (ready) {
													if (listener != null) {
														listener.onReady();
													}
												} else {
													if (listener != null) {
														listener.onFailed(0);
													}
												}
											}
										}
									});
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						if (listener != null) {
							listener.onFailed(0);
						}
					}
				} else {
					if (listener != null) {
						listener.onFailed(0);
					}
				}
			}
		}
	}

	public void reset() {
		resolving = false;
	}
}
