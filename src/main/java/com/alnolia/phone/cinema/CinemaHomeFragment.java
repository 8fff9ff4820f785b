/*
 * Shows a cinema home screen: a list whose header holds a VIP payment banner and an auto-scrolling
 * poster pager, with an empty view shown while data loads or after a failure. Data is fetched once
 * by an AsyncTask that asks CinemaHomeManager for the home data. A non-null result switches the
 * screen to content and fills both adapters. Loading can start when the view is built, when the
 * fragment becomes visible, or from the refresh button, and the cinemaHome and loading fields stop
 * repeat requests. A user-state listener, registered between onResume and onPause, keeps the
 * banner in step with login state.
 */
package com.alnolia.phone.cinema;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alnolia.logging.Log2;
import com.alnolia.phone.DetailActivity;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.cache.VipInfoCache;
import com.alnolia.phone.cinema.adpter.CinemaHomeListAdapter;
import com.alnolia.phone.cinema.adpter.CinemaPosterAdapter;
import com.alnolia.phone.cinema.info.InfoCinemaHome;
import com.alnolia.phone.cinema.info.InfoCinemaHomeMovie;
import com.alnolia.phone.data.Movie;
import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.pay.util.PayCenterLauncher;
import com.alnolia.phone.tab.recommend.view.CustomClickViewPager;
import com.alnolia.phone.tab.recommend.view.RecommendListView;
import com.alnolia.phone.tab.recommend.view.RecommendPosterView_line;
import com.alnolia.phone.user.User;
import com.alnolia.phone.user.UserManager;
import com.alnolia.phone.widget.CommonEmptyView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavelio.kankan.R;

import java.lang.ref.WeakReference;

public class CinemaHomeFragment extends Fragment implements CustomClickViewPager.OnViewPagerItemClickListener {

	private RecommendListView listView;
	private RecommendPosterView_line posterView;
	private CinemaHomeListAdapter cinemaAdapter;
	private CinemaPosterAdapter posterAdapter;

	private CommonEmptyView emptyView;
	private View vipPayView;
	private LinearLayout headerLayout;

	/**
	 * Written by the background task; once non-null, loadData does nothing further.
	 */
	private InfoCinemaHome cinemaHome;
	private LoadCinemaHomeTask loadTask;

	private UserChangeListener userListener;

	/**
	 * True from the start of a load until showResult runs, so loadData cannot start a second task
	 * meanwhile.
	 */
	private boolean loading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.cinema_home, container, false);
		initViews(root);
		return root;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Poster scrolling is resumed or paused only once data has been loaded.
		if (isVisibleToUser) {
			Log2.info(this.toString() + " setUserVisibleHint true");
			loadData();
			if (cinemaHome != null) {
				posterView.resumeAutoScroll();
			}
		} else {
			Log2.info(this.toString() + " setUserVisibleHint false");
			if (cinemaHome != null) {
				posterView.pauseAutoScroll();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Removed again in onPause, so banner updates arrive only while resumed; the direct
		// updateVipView call catches login changes made while paused.
		UserManager.getInstance().addUserStateListener(userListener);
		updateVipView();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (userListener != null) {
			UserManager.getInstance().removeUserStateListener(userListener);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a running load when the fragment is torn down.
		cancelLoadTask();
	}

	@Override
	public void onViewPagerItemClick(int index) {

		// The poster adapter can report more pages than real items, so the index is folded back
		// into range: with 4 real posters, index 9 maps to 9 % 4 = 1. With no real items the index
		// is used unchanged.
		int realCnt = posterAdapter.getRealCount();
		int realIndex = realCnt > 0 ? index % realCnt : index;
		InfoCinemaHomeMovie movieinfo = ((InfoCinemaHome.Data) cinemaHome.data).headlinePics[realIndex];
		if (movieinfo != null) {
			// The fixed extras tag this detail launch as coming from the cinema channel.
			Intent intent = new Intent(getActivity(), DetailActivity.class);
			intent.putExtra("id", (int) movieinfo.movieId);
			intent.putExtra("title", movieinfo.title);
			intent.putExtra("type", 1);
			intent.putExtra("productId", 1);
			intent.putExtra("referer", "100");
			intent.putExtra("other_referer", "1");
			intent.putExtra(UMengEventUtil.playFromKey, UMengEventUtil.PlayFrom.CHANNEL);
			intent.putExtra(UMengEventUtil.plateNameKey, "电影院");
			getActivity().startActivity(intent);
		}
	}

	private void initViews(View root) {

		listView = (RecommendListView) root.findViewById(R.id.cinema_home_lst);
		// Both pause flags are false, so image loading continues while scrolling and flinging.
		listView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(), false, false));
		listView.setHeaderViewsScrollable(false);

		// The poster view and header layout are built in code and only attached to the list as
		// headers in refreshAdapter.
		posterView = new RecommendPosterView_line(getActivity());
		posterAdapter = new CinemaPosterAdapter(getActivity());
		posterView.setOnViewPagerItemClick(this);

		emptyView = (CommonEmptyView) root.findViewById(R.id.cinema_home_empty_view);
		emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});

		vipPayView = LayoutInflater.from(getActivity()).inflate(R.layout.vip_pay_layout, null);
		headerLayout = new LinearLayout(getActivity());
		headerLayout.addView(vipPayView);
		vipPayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the payment choices without a specific movie.
				PayCenterLauncher.startPayWays(getActivity(), (Movie) null);
			}
		});

		userListener = new UserChangeListener(this);
		// A task object must exist for loadData's check to pass; loadData then replaces it with a
		// fresh one.
		loadTask = new LoadCinemaHomeTask();
		loadData();
		// If data is already held, for example when the view is rebuilt after a load, the content
		// is shown at once without a new request.
		if (cinemaHome != null && !loading) {
			showContent();
			refreshAdapter();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void loadData() {

		if (cinemaHome == null && !loading && loadTask != null) {
			if (!NetworkStateManager.getInstance().isNetworkAvailable()) {
				showEmptyState(COMM_EMPTY);
			} else {
				if (listView == null && getView() != null) {
					initViews(getView());
				}
				loading = true;
				cancelLoadTask();
				loadTask = new LoadCinemaHomeTask();
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					loadTask.execute();
				} else {
					loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		}
	}

	/**
	 * Clearing the reference after cancelling keeps the cancelled task from being reused; a task
	 * that is already cancelled is left in place.
	 */
	private void cancelLoadTask() {
		if (loadTask != null && !loadTask.isCancelled()) {
			loadTask.cancel(true);
			loadTask = null;
		}
	}

	/**
	 * Holds the fragment weakly so that being registered with the UserManager singleton does not
	 * keep it alive; every login event just refreshes the banner.
	 */
	private final class UserChangeListener implements UserManager.UserListener {
		private WeakReference<CinemaHomeFragment> fragmentRef;
		public UserChangeListener(CinemaHomeFragment fragment) {
			fragmentRef = new WeakReference<CinemaHomeFragment>(fragment);
		}

		private void refreshVipView() {
			CinemaHomeFragment fragment = fragmentRef.get();
			if (fragment != null) {
				fragment.updateVipView();
			}
		}

		@Override
		public void onLoginStart() {
			refreshVipView();
		}

		@Override
		public void onLoginSuccess(User user) {
			refreshVipView();
		}

		@Override
		public void onLoginFailed(int error, String message) {
			refreshVipView();
		}

		@Override
		public void onLogout() {
			refreshVipView();
		}
	}

	/**
	 * The banner is hidden only when the user is logged in and the cached VIP info marks a video
	 * VIP; a missing cache entry keeps it visible.
	 */
	private void updateVipView() {
		UserManager userManager = UserManager.getInstance();
		if (!userManager.isLoggedIn()) {
			vipPayView.setVisibility(View.VISIBLE);
		} else {
			User user = userManager.getUser();
			VipInfo vipInfo = VipInfoCache.getInstance().getVipInfo(user);
			if (vipInfo != null) {
				if (vipInfo == null || !vipInfo.isVideoVip()) {
					vipPayView.setVisibility(View.VISIBLE);
				} else {
					vipPayView.setVisibility(View.GONE);
				}
			} else {
				vipPayView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * doInBackground stores the data in cinemaHome itself; the returned flag only reports whether
	 * it arrived.
	 */
	private class LoadCinemaHomeTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			cinemaHome = CinemaHomeManager.getInstance().getCinemaHome2();
			return cinemaHome != null;
		}

		@Override
		protected void onPreExecute() {
			showEmptyState(LOADING);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			showResult(result);
		}

		/**
		 * A cancelled task leaves the screen untouched but still clears loading. An exception
		 * while showing data drops cinemaHome so a later load can run, then shows the error state.
		 */
		protected void showResult(Boolean result) {
			try {
				if (!isCancelled()) {
					if (result) {
						showContent();
						refreshAdapter();
					} else {
						showEmptyState(LOAD_ERRRO);
					}
				}
				loading = false;
			} catch (Exception e) {
				e.printStackTrace();
				cinemaHome = null;
				loading = false;
				showEmptyState(LOAD_ERRRO);
			}
		}
	}

	/**
	 * Headers are added only when none exist yet, so repeated refreshes do not stack them.
	 */
	private void refreshAdapter() {

		if (listView.getHeaderViewsCount() == 0) {
			listView.addHeaderView(headerLayout);
			listView.addHeaderView(posterView);
		}
		// The list adapter is created once and keeps the data it was given first.
		if (cinemaAdapter == null) {
			cinemaAdapter = new CinemaHomeListAdapter(getActivity());
			cinemaAdapter.setHome(cinemaHome);
		}
		listView.setAdapter(cinemaAdapter);

		// The poster adapter receives the headline pictures on every refresh.
		posterAdapter.setMovies(((InfoCinemaHome.Data) cinemaHome.data).headlinePics);
		posterView.setAdapter(posterAdapter);
	}

	private void showContent() {
		emptyView.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * COMM_EMPTY shows the no-network notice, LOAD_ERRRO the retry message and LOADING the loading
	 * page; every state hides the list and shows the empty view.
	 */
	private void showEmptyState(int state) {
		switch (state) {
		case COMM_EMPTY:
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
			emptyView.setTopText(R.string.net_error_top_empty_notice);
			emptyView.setBottomText(R.string.net_error_bottom_empty_notice);
			break;
		case LOAD_ERRRO:
			emptyView.showEmptyNotice();
			emptyView.showRefreshButton();
			emptyView.setTopText(R.string.net_error_top_empty_notice);
			emptyView.setBottomText(R.string.cinema_msg_retry);
			break;
		case LOADING:
			emptyView.showLoadingPage();
			break;
		default:
			break;
		}

		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);

	}

	/**
	 * State codes passed to showEmptyState.
	 */
	private static final int LOADING = 3;
	private static final int COMM_EMPTY = 1;
	private static final int LOAD_ERRRO = 2;

}
