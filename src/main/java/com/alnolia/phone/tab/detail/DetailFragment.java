/*
 * Shows a movie detail screen that loads its data in three chained background tasks and passes the
 * results to a pager fragment and a player fragment it hosts. onActivityCreated reads the
 * arguments and starts the detail task. That task either ends in a dialog or toast, or calls
 * onMovieLoaded, which starts the episode task; when episodes finish, the ad task starts, and when
 * ads finish, the player is bound. The tasks share the fragment's fields (user, vipInfo, vipMovie,
 * movie, productAuthority, episodeList): they write them off the UI thread, and later steps read
 * them. The pay listener, the pay broadcast receiver and the login listener only set flags, and
 * onResume acts on those flags by rebuilding the player and reloading everything.
 */
package com.alnolia.phone.tab.detail;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnolia.data.MovieType;
import com.alnolia.data.local.PlayRecord;
import com.alnolia.data.local.PlayRecordDao;
import com.alnolia.phone.BaseMenuFragment;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.advertisement.view.AdStatisticsService;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.data.ChannelType;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.ProductAuthority;
import com.alnolia.phone.data.RecommendResponse;
import com.alnolia.phone.data.VipEpisodeList;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.data.VipMovie;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.settings.ObjectSpUtil;
import com.alnolia.phone.settings.SettingDialog;
import com.alnolia.phone.pay.alipay.AlixId;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.pay.util.PayResultListener;
import com.alnolia.phone.player.PlayerDataMapper;
import com.alnolia.phone.playrecord.util.CloudRecordUtils;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.util.StringUtils2;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The arguments Bundle also serves as a shared parameter bag: each bind method writes the computed
 * movie state and play index into it before handing it to a child fragment, so those keys always
 * reflect the most recent bind.
 */
public class DetailFragment extends BaseMenuFragment {

	/** 空页面 */
	private CommonEmptyView mEmptyView;

	/** 进度条 */
	private ProgressBar progressBar;

	/** 保存当前线程 */
	private long uiThreadId = 0;

	/** 播放状态 */
	private int movieState = 3;

	/**
	 * Filled by DetailLoadTask from UserManager and VipInfoCache, and left null when nobody is
	 * logged in; AdLoadTask reads both to decide whether ads are enabled.
	 */
	private User user = null;
	private VipInfo vipInfo = null;

	/**
	 * Raw VIP detail; the VIP branch of EpisodeLoadTask dereferences it and its movieInfo without
	 * null checks, so DetailLoadTask must have set it first.
	 */
	VipMovie vipMovie = null;

	/** 下面TAB页的数据 */
	private DetailViewPagerFragment viewPagerFragment;

	/** 上边播放器的Fragment */
	private PlayerFragment playerFragment;

	/** 详情内容区域 */
	private RelativeLayout detailContent;

	private DataProxy dataProxy;
	private DetailLoadTask detailTask;
	private AdLoadTask adTask;
	private EpisodeLoadTask episodeTask;
	/**
	 * Set by readArguments; a productId above zero makes isVipMovie true and also stops AdLoadTask
	 * from requesting any ads.
	 */
	private int movieId;
	private int movieType;
	private int productId;
	private Movie movie;
	private ProductAuthority productAuthority;
	private EpisodeList episodeList;
	private boolean isVipMovie;
	private View rootView;
	private UMengEventUtil.PlayFrom playFrom;
	private String playFromId;
	/**
	 * Retry handler for the empty view's refresh button; reloadDetail cancels every running task
	 * before it restarts the chain.
	 */
	private final View.OnClickListener refreshListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			reloadDetail();
		}
	};

	/**
	 * True until the first onActivityCreated; after that, a recreated view rebinds from the fields
	 * already loaded instead of fetching again.
	 */
	private boolean firstLoad = true;
	private long loadStartTime = 0L;

	/**
	 * These three flags are set by callbacks and consumed together in onResume, where any one of
	 * them causes a full reload.
	 */
	private boolean needReloadOnResume = false;
	private boolean needReloadVip = false;
	private boolean needReloadVipInfo = false;
	/**
	 * Set when the detail result is 2; the next login success, login failure or logout then
	 * restarts the detail task once.
	 */
	private boolean awaitingLogin = false;

	/**
	 * A pay result of any type only marks the screen for reload; the reload itself is deferred to
	 * onResume.
	 */
	private PayResultListener payListener = new PayResultListener() {

		@Override
		public void onPayResult(AlixId.AlixPayType payType, Object args) {
			needReloadOnResume = true;
		}
	};

	/**
	 * Set by the pay broadcast, passed to the player once as isBuyFromWX, then cleared in
	 * bindPlayerFragment.
	 */
	private boolean boughtFromWx = false;

	/**
	 * From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED so that only
	 * broadcasts from this app reach it; any exception during registration is swallowed, which
	 * leaves the screen without this refresh path.
	 */
	private void registerWxPayReceiver() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("WX_PAY_SUCESS_REFRESH_ACTION");
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				getActivity().registerReceiver(wxPayReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				getActivity().registerReceiver(wxPayReceiver, filter);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The catch absorbs the IllegalArgumentException the platform throws when the receiver is not
	 * currently registered.
	 */
	private void unregisterWxPayReceiver() {
		try {
			getActivity().unregisterReceiver(wxPayReceiver);
		} catch (Exception e) {
		}
	}

	private BroadcastReceiver wxPayReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			needReloadOnResume = true;
			boughtFromWx = true;
		}
	};

	private UserManager.UserListener userLoginListener = new UserManager.UserListener() {

		@Override
		public void onLoginStart() {

		}

		@Override
		public void onLoginSuccess(User user) {
			Log.d("DetailFragment", "onUserLogin");
			// A paid product, or a movie with include_vip set, needs its authority fetched again;
			// otherwise a reload is flagged only when the cached info for the user reports
			// isVideoVip or isXLVip.
			if (productId > 0 || movie != null && movie.include_vip) {
				needReloadVip = true;
			} else {
				if (user != null) {
					VipInfo info = VipInfoCache.getInstance().getVipInfo(user);
					if (info != null && (info.isVideoVip() || info.isXLVip())) {
						needReloadVipInfo = true;
					}
				}
			}
			// Resumes a load that was parked by result 2; the flag is cleared first so that later
			// login events do not restart it again.
			if (awaitingLogin) {
				awaitingLogin = false;
				startDetailTask();
			}
		}

		@Override
		public void onLoginFailed(int errorCode, String errorMsg) {
			Log.d("DetailFragment", "onUserLoginFailed");
			if (awaitingLogin) {
				awaitingLogin = false;
				startDetailTask();
			}
		}

		@Override
		public void onLogout() {
			Log.d("DetailFragment", "onUserLogout");
			if (awaitingLogin) {
				awaitingLogin = false;
				startDetailTask();
			}
		}
	};

	/**
	 * Fetches the movie detail and turns the outcome into a result code that is handled on the UI
	 * thread: 0 continues loading, and 1 to 4 each end in a dialog or toast. An exception is only
	 * printed and yields 0, so onMovieLoaded runs with whatever fields were set before the
	 * failure; if movie is still null, it shows the empty view.
	 */
	private class DetailLoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// Ads are cleared and disabled up front so that the player cannot show ads from a
			// previous movie while this one loads.
			AdManager.getInstance().setFlashAd(null);
			AdManager.getInstance().setOfflineAd(null);
			AdManager.getInstance().setEnabled(false);
			detailContent.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Integer doInBackground(Void... params) {
			int loadState = 0;
			try {

				// The VipInfoCache is checked first; only a miss goes to DataProxy, and a non-null
				// answer is then cached for that user.
				if (UserManager.getInstance() != null && UserManager.getInstance().getUser() != null) {
					user = UserManager.getInstance().getUser();
					vipInfo = VipInfoCache.getInstance().getVipInfo(user);
					if (vipInfo == null) {
						vipInfo = DataProxy.getInstance().getVipInfo(AppUtils.getImei(), AppUtils.getAppVersionName(), user);
						if (vipInfo != null) {
							VipInfoCache.getInstance().putVipInfo(user, vipInfo);
						}
					}
				}

				// The VIP branch returns at the first matching check, in this order: a null detail
				// with status 501 gives 4, hasVipMobileCP of 0 gives 3, and a logged-in user with
				// vipInfo.data.type 2 and movieStatusForUser 0 gives 1.
				if (isVipMovie) {

					long timeStratMillis = System.currentTimeMillis();
					vipMovie = dataProxy.getVipMovieDetail(user == null ? "" : user.id, movieType, movieId, isVipMovie);
					long timeEndMillis = System.currentTimeMillis();
					long durationMillis = timeEndMillis - timeStratMillis;
					Map<String, String> map = new HashMap<String, String>();
					map.put("movieId", movieId + "");
					map.put("isVip", "Yes");
					// The elapsed milliseconds are sent as the value of the getMovieDetail
					// analytics event, tagged with the movie id and the VIP marker.
					MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "getMovieDetail", map, (int) durationMillis);
					// The status is fetched with a second request, and only when the detail came
					// back null.
					if (vipMovie == null && dataProxy.getVipMovieDetailStatus(user == null ? "" : user.id, movieType, movieId, isVipMovie) == 501) {
						return 4;
					}

					if (vipMovie != null && vipMovie.movieInfo != null && vipMovie.movieInfo.hasVipMobileCP == 0) {
						return 3;
					}

					if (user != null && vipMovie != null && vipInfo != null && vipInfo.data.type == 2 && vipMovie.movieStatusForUser == 0) {
						return 1;
					}

					// movie is built from vipMovie only when none of the early returns fired.
					movie = PlayerDataMapper.toMovie(vipMovie);

					// A task cancelled at this point skips the charge request; the code it returns
					// is never handled, because onPostExecute also checks for cancellation.
					if (isCancelled()) {
						return loadState;
					}

					// Charge authority is requested only for a logged-in user whose
					// movieStatusForUser is nonzero; a returned state of 11 gives code 2.
					if (vipMovie != null && vipMovie.movieStatusForUser != 0 && user != null) {
						String macAddr = AppUtils.getMacAddress3();
						productAuthority = dataProxy.getMovieCharge(movie.productId, user, macAddr);
						if (productAuthority != null && productAuthority.state == 11) {
							return 2;
						}
					}
				} else {
					long timeStratMillis = System.currentTimeMillis();
					movie = dataProxy.getMovieDetail(movieType, movieId, isVipMovie);
					long timeEndMillis = System.currentTimeMillis();
					long durationMillis = timeEndMillis - timeStratMillis;
					Map<String, String> map = new HashMap<String, String>();
					map.put("movieId", movieId + "");
					map.put("isVip", "No");
					MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "getMovieDetail", map, (int) durationMillis);
					Log.d("DetailFragment", "get movie detail info timestamp:" + durationMillis);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return loadState;
		}

		@Override
		protected void onPostExecute(final Integer result) {
			// A cancelled task never binds its result, so a reload cannot be overwritten by data
			// from an older task.
			if (isCancelled()) {
				return;
			}
			handleLoadResult(result);
		}

		protected void handleLoadResult(int result) {
			switch (result) {
			case 0:
				// The movie was successfully loaded. Keep going.
				onMovieLoaded();
				break;

			case 1:
				showVipUpgradeDialog();
				break;

			// Code 2 hides the spinner and waits for the login state to change; userLoginListener
			// restarts the detail task from there.
			case 2:
				showReloadDialog();
				progressBar.setVisibility(View.GONE);
				awaitingLogin = true;
				break;

			case 3:
				showPcOnlyToast();
				break;

			case 4:
				showOfflineToast();
				break;
			}
		}
	}

	/**
	 * First binds only the movie-level data and the title, then starts the episode task; a null
	 * movie shows the empty view instead, and its refresh button restarts the whole chain.
	 */
	public void onMovieLoaded() {
		if (movie != null) {
			detailContent.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			bindViewPagerMovie();
			updateTitle();
			startEpisodeTask();
		} else {
			mEmptyView.setVisibility(View.VISIBLE);
			detailContent.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the screen right after the toast is shown; showOfflineToast does the same for code 4.
	 */
	private void showPcOnlyToast() {
		Toast.makeText(getActivity(), "亲，由于版权问题，该影片需要到电脑上看哦", Toast.LENGTH_LONG).show();
		getActivity().onBackPressed();
	}

	/**
	 * The dialog cannot be cancelled, so the user must pick a button, and both buttons close the
	 * screen; the positive one then opens the pay choices for the current movie.
	 */
	private void showVipUpgradeDialog() {
		SettingDialog.Builder builder = new SettingDialog.Builder(getActivity());
		builder.setPositiveButton("升级看看会员", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().onBackPressed();

				PayCenterLauncher.startPayWays(getActivity(), movie);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().onBackPressed();
			}
		});
		builder.setTitle("提示");
		builder.setMessage("该片对体验影视暂不开放，请升级看看会员");
		SettingDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}

	private void showOfflineToast() {
		Toast.makeText(getActivity(), "对不起，亲，该影片已经下架了", Toast.LENGTH_SHORT).show();
		getActivity().onBackPressed();
	}

	/**
	 * Before API 11, execute() is used; from 11 on, the thread pool executor lets this task run
	 * alongside the other two rather than queueing behind them.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startDetailTask() {
		detailTask = new DetailLoadTask();
		if (Build.VERSION.SDK_INT >= 11) {
			detailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			detailTask.execute();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startAdTask() {
		// Any ad task still running is cancelled first, so only the newest one can bind the
		// player.
		if (adTask != null) {
			adTask.cancel(true);
			adTask = null;
		}

		adTask = new AdLoadTask();
		if (Build.VERSION.SDK_INT >= 11) {
			adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			adTask.execute();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void startEpisodeTask() {
		if (episodeTask != null) {
			episodeTask.cancel(true);
			episodeTask = null;
		}

		episodeTask = new EpisodeLoadTask();
		if (Build.VERSION.SDK_INT >= 11) {
			episodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			episodeTask.execute();
		}
	}

	/**
	 * Loads the episodes for the current movie: the VIP list is mapped and indexed, the plain list
	 * receives the movie's score, and short videos get a list built from recommendation data. Each
	 * path leaves its result in episodeList; when movie is null, the fetch block is skipped.
	 */
	private class EpisodeLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			if (!isCancelled() && movie != null && !MovieType.isShortVideo(movieType)) {
				if (isVipMovie) {
					long timeStratMillis = System.currentTimeMillis();
					VipEpisodeList rawEpisodes = dataProxy.getVipMovieEpisodes(movieType, movieId, isVipMovie);
					long timeEndMillis = System.currentTimeMillis();
					long durationMillis = timeEndMillis - timeStratMillis;
					Map<String, String> map = new HashMap<String, String>();
					map.put("movieId", movieId + "");
					map.put("isVip", "Yes");
					MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "getMovieEpisodes", map, (int) durationMillis);
					// The fourth argument is true when movieStatusForUser is 0, and the screenshot
					// URL comes from vipMovie.movieInfo.
					episodeList = PlayerDataMapper.toEpisodeList(rawEpisodes, movie, vipMovie, vipMovie.movieStatusForUser == 0, vipMovie.movieInfo.screenshotUrl);

					// When movieStatusForUser is 1 and the authority state is 0,
					// applyProductAuthority decides the list; otherwise each episode's index is
					// set to its position, so the third episode gets index 2.
					if (vipMovie.movieStatusForUser == 1 && productAuthority != null && productAuthority.state == 0) {
						episodeList = PlayerDataMapper.applyProductAuthority(productAuthority, episodeList);
					} else {
						for (int i = 0; i < episodeList.episodes.length; ++i) {
							episodeList.episodes[i].index = i;
						}
					}
					// An empty VIP list becomes null, which makes the later bind steps skip and
					// stops the ad task before it requests anything.
					if (episodeList.episodes.length == 0) {
						episodeList = null;
					}
				} else {
					long timeStratMillis = System.currentTimeMillis();
					episodeList = dataProxy.getMovieEpisodes(movieType, movieId, isVipMovie);
					long timeEndMillis = System.currentTimeMillis();
					long durationMillis = timeEndMillis - timeStratMillis;
					Map<String, String> map = new HashMap<String, String>();
					map.put("movieId", movieId + "");
					map.put("isVip", "No");
					MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "getMovieEpisodes", map, (int) durationMillis);
					Log.d("DetailFragment", "get movie episodes timestamp:" + durationMillis);
					if (episodeList != null) {
						// The score is copied by formatting movie.score as a string and parsing it
						// back as a Float.
						episodeList.score = Float.valueOf(String.valueOf(movie.score));
					}
				}

			}

			// Unlike the fetch block above, this part sits inside a try, so a failure while
			// building the short-video list or the poster URL is only printed.
			try {
				if (isCancelled()) {
					return null;
				}

				// 短视频的剧集列表由推荐数据生成
				if (MovieType.isShortVideo(movieType)) {
					RecommendResponse response = dataProxy.getMovieRecommendData(movieId, movieType);
					if (response != null) {
						episodeList = PlayerDataMapper.toEpisodeListFromRecommend(response, movieType);
					}
				}

				if (episodeList == null || movie == null) {
					return null;
				}

				// The movie poster is attached to the list, and short videos overwrite it with the
				// type-specific short-video poster.
				episodeList.posterUrl = movie.getPosterUrl();
				if (MovieType.isShortVideo(movieType)) {
					episodeList.posterUrl = movie.getShortVideoPosterUrl(movieType);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The chain continues even when no episodes were found: bindEpisodeList returns early on a
		 * null list, and the ad task then leaves ads disabled.
		 */
		@Override
		protected void onPostExecute(Void result) {
			onEpisodesLoaded(result);
		}

		protected void onEpisodesLoaded(Void result) {
			bindEpisodeList();
			startAdTask();
		}
	}

	/**
	 * Fills the shared AdManager state the player reads (enabled flag, front ad, pause ad, ad
	 * URLs); its onPostExecute then binds the player fragment.
	 */
	private class AdLoadTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			AdManager.getInstance().setFlashAd(null);
			AdManager.getInstance().setOfflineAd(null);
			AdManager.getInstance().setEnabled(false);
			boolean hasNeon = AppUtils.hasNeonSupport();
			// Ads stay disabled when there are no episodes, when productId is positive, or when
			// the device lacks NEON support; this early return skips both ad requests.
			if (episodeList == null || productId > 0 || !hasNeon) {
				return null;
			}
			boolean enableAd = true;
			// A logged-in user whose VIP info reports isVideoVip gets no front ad.
			if (user != null && vipInfo != null) {
				if (vipInfo.isVideoVip()) {
					enableAd = false;
				} else if (vipInfo.isExpiredVip()) {
				}
			}
			// Opening the screen from a topic turns the front ad off regardless of VIP state.
			Bundle args = getArguments();
			boolean isFromTopic = args.getBoolean("isFromTopic");
			enableAd = isFromTopic ? false : enableAd;
			AdManager.getInstance().setEnabled(enableAd);
			Advertisement flashAd;
			if (enableAd) {
				// The front ad is requested with the current episode's play length, read from its
				// first part's first URL; if any of these is missing, the length stays 0. For
				// example, index 3 with only 2 episodes fails the length check and keeps 0.
				int index = computeCurrentIndex();
				long duration = 0;
				if (episodeList != null && episodeList.episodes != null && episodeList.episodes.length > index && episodeList.episodes[index] != null && episodeList.episodes[index].parts != null) {
					try {
						duration = episodeList.episodes[index].parts[0].urls[0].play_length;
					} catch (Exception e) {
						duration = 0;
					}
				}
				long frontStartMillis = System.currentTimeMillis();
				flashAd = AdvertisementManager.getInstance().getFrontVideoAdWithDuration(String.valueOf(movieId), ChannelType.getName(movieType), ChannelType.getName(movieType), duration);
				long frontDurationMillis = System.currentTimeMillis() - frontStartMillis;
				MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "getFrontAdInfoTime", null, (int) frontDurationMillis);
			} else {
				flashAd = null;
			}
			AdManager.getInstance().setFlashAd(flashAd);

			// The pause ad and the ad URLs are still requested when the front ad is disabled, as
			// long as the early return above did not fire.
			long timeStratMillis = System.currentTimeMillis();
			AdvertisementManager adMgr = AdvertisementManager.getInstance();
			Advertisement offlineAd = adMgr.getPauseVideoAd(String.valueOf(movieId), ChannelType.getName(movieType), ChannelType.getName(movieType));
			AdManager.getInstance().setOfflineAd(offlineAd);
			AdManager.getInstance().setUrls(String.valueOf(movieId), ChannelType.getName(movieType), ChannelType.getName(movieType));
			long timeEndMillis = System.currentTimeMillis();
			long durationMillis = timeEndMillis - timeStratMillis;
			MobclickAgent.onEventValue(PhoneKankanApplication.appContext, "getPauseAdInfoTime", null, (int) durationMillis);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			onAdsLoaded(result);
		}

		protected void onAdsLoaded(Void result) {
			bindPlayerFragment();
		}
	}

	/**
	 * cancel(true) may interrupt the background work, and cancelled tasks skip their
	 * onPostExecute, so no stale data is bound after a reload or destroy; the fields are nulled so
	 * the start methods create fresh tasks.
	 */
	public void cancelTasks() {
		if (detailTask != null) {
			detailTask.cancel(true);
			detailTask = null;
		}
		if (adTask != null) {
			adTask.cancel(true);
			adTask = null;
		}
		if (episodeTask != null) {
			episodeTask.cancel(true);
			episodeTask = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The creating thread's id is kept so that computeCurrentIndex can tell whether it is
		// running on this thread, which decides whether the near-end toast is posted.
		uiThreadId = Thread.currentThread().getId();

		dataProxy = DataProxy.getInstance();

		// Both listeners are removed in onDestroy, so they live as long as the fragment rather
		// than its view.
		PayCenterLauncher.addPayListener(payListener);
		if (UserManager.getInstance() != null) {
			UserManager.getInstance().addUserStateListener(userLoginListener);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_detail, container, false);

		mEmptyView = (CommonEmptyView) rootView.findViewById(R.id.empty_view);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pd_episode_loading);
		detailContent = (RelativeLayout) rootView.findViewById(R.id.detail_content);
		mEmptyView.setRefreshBtnOnClickListener(refreshListener);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.anim.progress_drawable_animation));
		viewPagerFragment = new DetailViewPagerFragment();
		// commitAllowingStateLoss places the child fragments even if state has already been saved;
		// the player's no-network continue button reruns the full load.
		getFragmentManager().beginTransaction().replace(R.id.detail_pager_fragment, viewPagerFragment).commitAllowingStateLoss();

		playerFragment = new PlayerFragment();
		playerFragment.setNoNetworkContinueListener2(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				reloadDetail();
			}
		});
		getFragmentManager().beginTransaction().replace(R.id.detail_base_fragment, playerFragment).commitAllowingStateLoss();
		registerWxPayReceiver();
		return rootView;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// On a later call, the fields from the first load are rebound without fetching again.
		if (firstLoad) {
			readArguments();
			firstLoad = false;
			startDetailTask();
		} else {
			hideLoading();
			bindAll();
		}
	}

	private void hideLoading() {
		progressBar.setVisibility(View.GONE);
		updateTitle();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needReloadOnResume || needReloadVip || needReloadVipInfo) {
			mEmptyView.setVisibility(View.GONE);
			detailContent.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			// 重建播放器Fragment
			playerFragment.stopPlayer();
			playerFragment.finish();
			playerFragment = new PlayerFragment();
			getFragmentManager().beginTransaction().replace(R.id.detail_base_fragment, playerFragment).commitAllowingStateLoss();
			reloadDetail();
			// The flags are cleared only after the reload has started, so the next resume does not
			// repeat it.
			needReloadOnResume = false;
			needReloadVip = false;
			needReloadVipInfo = false;
		}
	}

	@Override
	public void onDestroy() {
		playerFragment.setNoNetworkContinueListener2(null);
		PayCenterLauncher.removePayListener(payListener);
		if (UserManager.getInstance() != null) {
			UserManager.getInstance().removeUserStateListener(userLoginListener);
		}
		AdStatisticsService.reportFinish(getActivity());
		cancelTasks();
		unregisterWxPayReceiver();
		super.onDestroy();
	}

	/**
	 * Clears the shared ad state when the screen closes, so that the next player does not pick up
	 * this movie's ads.
	 */
	@Override
	protected void finish() {
		super.finish();
		AdManager.getInstance().setFlashAd(null);
		AdManager.getInstance().setOfflineAd(null);
		AdManager.getInstance().setEnabled(false);
	}

	/**
	 * Used by bindAll when the view is recreated after the first load; like bindPlayerFragment, it
	 * needs both movie and episodeList.
	 */
	private void bindViewPager() {
		if (episodeList == null || movie == null) {
			return;
		}
		int index = computeCurrentIndex();
		movieState = computeMovieState();
		Bundle arguments = getArguments();
		arguments.putInt("mMovieState", movieState);
		arguments.putInt("currentPlayItem", index);
		if (playFrom != null && playFromId != null) {
			arguments.putSerializable(UMengEventUtil.playFromKey, playFrom);
			arguments.putString(UMengEventUtil.plateNameKey, playFromId);
		}
		viewPagerFragment.setMovieAndEpisodes(movie, episodeList, productAuthority, arguments);
	}

	private void bindViewPagerMovie() {
		if (movie == null) {
			return;
		}
		movieState = computeMovieState();
		Bundle arguments = getArguments();
		arguments.putInt("mMovieState", movieState);
		if (playFrom != null && playFromId != null) {
			arguments.putSerializable(UMengEventUtil.playFromKey, playFrom);
			arguments.putString(UMengEventUtil.plateNameKey, playFromId);
		}
		viewPagerFragment.setMovie(movie, arguments);
	}

	private void bindEpisodeList() {
		if (episodeList == null || movie == null) {
			return;
		}
		int index = computeCurrentIndex();
		movieState = computeMovieState();
		Bundle arguments = getArguments();
		arguments.putInt("mMovieState", movieState);
		arguments.putInt("currentPlayItem", index);
		if (playFrom != null && playFromId != null) {
			arguments.putSerializable(UMengEventUtil.playFromKey, playFrom);
			arguments.putString(UMengEventUtil.plateNameKey, playFromId);
		}
		// A list with more than 500 episodes is also saved through ObjectSpUtil under the key
		// EpisodeList before it is bound.
		if (episodeList.episodes.length > 500) {
			ObjectSpUtil.saveObject("EpisodeList", episodeList);
			Log.d("ObjSPUtil", "> 500");
		}
		viewPagerFragment.setEpisodes(episodeList, productAuthority, arguments);
	}

	private void bindPlayerFragment() {
		if (episodeList == null || movie == null) {
			return;
		}
		int index = computeCurrentIndex();
		movieState = computeMovieState();
		Bundle arguments = getArguments();
		arguments.putInt("mMovieState", movieState);
		arguments.putInt("currentPlayItem", index);
		if (playFrom != null && playFromId != null) {
			arguments.putSerializable(UMengEventUtil.playFromKey, playFrom);
			arguments.putString(UMengEventUtil.plateNameKey, playFromId);
		}
		if (boughtFromWx) {
			arguments.putBoolean("isBuyFromWX", boughtFromWx);
			boughtFromWx = false;
		}
		playerFragment.updateData(movie, episodeList, productAuthority, viewPagerFragment, arguments);
	}

	private void bindAll() {
		bindViewPager();
		bindPlayerFragment();
	}

	/**
	 * Chooses the episode to start from, in this priority order: an explicit index argument, then
	 * the episode containing the part given as subDetailId (0 if none matches), then the saved
	 * play record. It returns 0 when movie or episodes are missing.
	 */
	private int computeCurrentIndex() {
		if (movie == null || episodeList == null) {
			return 0;
		}

		// 指定了index时直接使用
		int m = getArguments().getInt("index", -1);
		if (m != -1) {
			return m;
		}
		// 选集
		m = getArguments().getInt("subDetailId", -1);
		if (m != -1) {
			// Returns episode.index rather than the loop position, so the answer follows the
			// indexes set in EpisodeLoadTask; every episode here needs a non-null parts array.
			for (Episode episode : episodeList.episodes) {
				for (Episode.Part part : episode.parts) {
					if (m == part.id) {
						return episode.index;
					}
				}
			}
			return 0;
		}
		// 断点续播
		int currentRecordId = movie.id;
		PlayRecordDao recordDao = new PlayRecordDao();
		boolean isShortVideo = false;
		// A movie with flvs counts as a short video, and its record is looked up by movie_id
		// parsed as an int instead of by movie.id.
		if (movie.flvs != null) {
			isShortVideo = true;
			currentRecordId = Integer.parseInt(movie.movie_id);
		}
		// Takes the first record returned for the id; the code expects getPlayRecord to always
		// return at least one record, with isNewRecord marking a fresh one.
		PlayRecord playRecord = recordDao.getPlayRecord(currentRecordId).get(0);
		int currentPlayItem = 0;
		if (playRecord.isNewRecord()) {
			// 从第一集开始播放
			currentPlayItem = episodeList.episodes.length > 0 ? episodeList.episodes[0].index : 0;

		} else {
			if (playRecord.index < episodeList.episodes.length) {
				if (!isShortVideo) {
					currentPlayItem = playRecord.index;
				} else {
					// 短视频按记录的分段id查找剧集，找不到则从第一集开始
					int i = 0;
					// Short videos search for the episode whose first part id equals the record
					// id; for example, a match at position 4 gives 4, and no match falls back to
					// 0.
					for (; i < episodeList.episodes.length; i++) {
						if (episodeList.episodes[i].parts[0].id == currentRecordId) {
							break;
						}
					}
					currentPlayItem = i < episodeList.episodes.length ? i : 0;
				}
			} else {
				// A stored index past the end of the list is remapped through the cloud record
				// only when isOnline is 1; any other record starts at 0.
				if (playRecord.isOnline == 1) {// 此记录已经同步到服务器
					currentPlayItem = CloudRecordUtils.matchEpisodeIndex(episodeList, playRecord).index;
				} else { // 没有同步到服务器的，从第一集开始播放
					currentPlayItem = 0;
				}
			}

			// When more than 98% of the recorded item was watched and a next item exists, playback
			// moves on. For example, position 9900 of duration 10000 gives 0.99, so item 2 of 5
			// becomes 3, while the last item stays put. A zero duration with a positive position
			// gives Infinity and also advances; 0/0 gives NaN and does not.
			Double posForSingleMovie = new Double(playRecord.position);
			Double durationForSingleMovie = new Double(playRecord.duration);
			Double per = 0.98;
			if (posForSingleMovie / durationForSingleMovie > per && currentPlayItem + 1 < episodeList.episodes.length) {
				currentPlayItem += 1;
				// The toast is posted only when the current thread is the one that created the
				// fragment; a call from the ad task's background thread switches episodes without
				// a toast.
				if (uiThreadId == Thread.currentThread().getId() && getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast.makeText(getActivity(), "播放接近结尾，自动切换为下一集", Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
		return currentPlayItem;
	}

	/**
	 * 计算电影的状态。 电影不需要付费时返回0，
	 * 电影需要付费而用户没有登陆时返回3， 用户已登陆但没有观看权限时返回2（需要支付才能观看）， 有观看权限时返回1。
	 */
	private int computeMovieState() {
		UserManager manager = UserManager.getInstance();
		if (manager == null) {
			return 0;
		}

		// The price is truncated to int, so a price of 0.5 becomes 0 and the movie counts as free;
		// a missing UserManager also gives 0.
		if ((int) movie.price <= 0) {
			return 0;
		} else {
			if (!manager.isLoggedIn()) {
				return 3;
			} else {
				if (productAuthority == null) {
					return 2;
				} else if (productAuthority.isAutroity(0)) {
					return 1;
				} else {
					return 2;
				}
			}
		}
	}

	/**
	 * Also hides the empty view, because a loaded movie means there is content to show.
	 */
	private void updateTitle() {
		if (movie == null) {
			return;
		}
		mEmptyView.setVisibility(View.GONE);
		setTitle(StringUtils2.stripHtml(movie.title));
	}

	/**
	 * Hides the empty view, then cancels all three tasks before starting a fresh detail task, so
	 * nothing from the old chain can be bound.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void reloadDetail() {
		mEmptyView.setVisibility(View.GONE);
		cancelTasks();
		startDetailTask();
	}

	/**
	 * Runs only on the first onActivityCreated. A missing productId reads as -1, so only a
	 * positive productId makes the movie VIP, and the play source fields are copied only when
	 * playFromKey is present. The title argument is shown at once as HTML, and updateTitle later
	 * replaces it with the loaded title stripped of HTML.
	 */
	private void readArguments() {
		Bundle args = getArguments();
		if (args != null) {
			movieId = args.getInt("id");
			String title = args.getString("title");
			movieType = args.getInt("type");
			productId = args.getInt("productId", -1);
			if (args.containsKey(UMengEventUtil.playFromKey)) {
				playFrom = (UMengEventUtil.PlayFrom) args.getSerializable(UMengEventUtil.playFromKey);
				playFromId = args.getString(UMengEventUtil.plateNameKey);
			}
			// getVipMovieDetail需要这个参数。
			if (productId <= 0) {
				isVipMovie = false;
			} else {
				isVipMovie = true;
			}
			if (!TextUtils.isEmpty(title)) {
				setTitle(Html.fromHtml(title));
			}
		}
	}
}
