/*
 * Drives the recommend page. onCreateView builds a pull-to-refresh list and an empty view, then
 * loadData starts a LoadHotDataTask that calls the overridable fetchHotData off the main thread
 * and hands the result to bindData on the main thread. bindData adds the carousel header once,
 * gives it a new poster adapter, asks for poster ads and sets a new list adapter. Carousel
 * auto-scroll follows both the fragment lifecycle and the tab visibility reported through the
 * VisibilityListener. Subclasses change the data source, or drop the ads and the play record
 * header, by overriding the three protected hooks.
 */
package com.alnolia.phone.tab.recommend;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.image.ImageLoaderHelper;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.tab.recommend.adapter.RecommendHotListAdapter;
import com.alnolia.phone.tab.recommend.adapter.RecommendPosterViewPagerAdapter;
import com.alnolia.phone.tab.recommend.info.InfoHotData;
import com.alnolia.phone.tab.recommend.view.RecommendPosterView_line;
import com.alnolia.phone.tab.recommend.view.XRecommendListView;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.xlistview.XListView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.quavelio.kankan.R;

/**
 * 首页“推荐”页：轮播图（top_block 加两条海报广告）和各推荐板块，数据来自 index_3_2.json，下拉刷新。
 */
public class RecommendFragment extends CustomActionBarFragment implements MainActivity.HomeTabCallback {

    /**
     * 页面可见性变化（首页 tab 切换）时暂停或恢复轮播。
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    /**
     * State codes for showEmptyState; any unknown code falls into the LOAD_ERROR branch through
     * default.
     */
    private static final int LOADING = 1;
    private static final int NET_ERROR = 2;
    private static final int LOAD_ERROR = 3;

    private XRecommendListView listView;
    private CommonEmptyView emptyView;
    private RecommendPosterView_line posterView;
    private RecommendPosterViewPagerAdapter posterAdapter;
    private RecommendHotListAdapter listAdapter;

    /**
     * Last data bound to the list. Non-null means content is on screen, so a later failure keeps
     * it instead of showing the empty view.
     */
    private InfoHotData hotData;
    /**
     * Load in flight, or null. It is set in loadData and cleared in onPostExecute or
     * cancelLoadTask, and it blocks overlapping non-refresh loads.
     */
    private LoadHotDataTask loadTask;
    /**
     * Starts true, so the first onResume starts the carousel before any tab change is reported.
     */
    private boolean visible = true;
    /**
     * Makes sure the carousel header is added to the list only once across refreshes; it is reset
     * in initViews when a new poster view is made.
     */
    private boolean posterAdded;

    private final VisibilityListener visibilityListener = new VisibilityListener() {
        @Override
        public void onVisibilityChanged(boolean isVisible) {
            // Stored before acting so that later onResume and bindData calls see the current
            // visibility.
            visible = isVisible;
            if (isVisible) {
                resumeCarousel();
            } else {
                pauseCarousel();
            }
        }
    };

    public VisibilityListener getVisibilityListener() {
        return visibilityListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recommend, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden tab keeps the carousel stopped even when the fragment resumes.
        if (visible) {
            resumeCarousel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseCarousel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pauseCarousel();
        // A cancelled AsyncTask does not run onPostExecute, so no bind reaches views after
        // destruction.
        cancelLoadTask();
    }

    private void initViews(View root) {
        listView = (XRecommendListView) root.findViewById(R.id.recommend_list);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setmFilterViewEnable(false);
        // 轮播图自己处理横向滑动
        listView.setHeaderViewsScrollable(false);
        // Image loading pauses only during a fling; the second argument is pauseOnScroll and the
        // third is pauseOnFling.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoaderHelper.getImageLoader(), false, true));
        listView.setXListViewListener(new XListView.XListViewListener() {
            @Override
            public void onRefresh() {
                // Pull to refresh forces a new load and replaces any load already running.
                loadData(true);
            }

            @Override
            public void onFilterScroll(boolean enable) {
            }

            @Override
            public void onLoadMore() {
            }
        });

        posterView = new RecommendPosterView_line(getActivity());
        // The poster view was just created, so the new list has no carousel header yet.
        posterAdded = false;
        // Called before the carousel can be added, so this header always sits above it.
        addPlayRecordHeader();

        emptyView = (CommonEmptyView) root.findViewById(R.id.empty_view);
        emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The retry button makes a non-refresh load, which may return cached data.
                loadData(false);
            }
        });

        // First load of the page; the error or loading page appears only while hotData is still
        // null.
        loadData(false);
    }

    /**
     * 首页的播放记录条（最近两条），在轮播图之前。
     */
    protected void addPlayRecordHeader() {
        listView.addHeaderView(View.inflate(getActivity(), R.layout.recommend_play_record_header, null));
    }

    /**
     * 取推荐数据，在后台线程执行。refresh 为 false 时可以用已有的数据。
     */
    protected InfoHotData fetchHotData(boolean refresh) {
        DataProxy proxy = DataProxy.getInstance();
        // Loads only on refresh or when the proxy holds nothing; otherwise it returns the cached
        // copy without calling loadInfoHotData.
        if (refresh || proxy.getInfoHotData() == null) {
            proxy.loadInfoHotData();
        }
        return proxy.getInfoHotData();
    }

    /**
     * 轮播图中的两条海报广告（第 6、10 位）。
     */
    protected void loadPosterAds() {
        AdLoader.getInstance().load(new AdLoader.AdLoadCallback() {
            @Override
            public void onLoadStarted() {
            }

            @Override
            public void onLoadFinished(Advertisement poster6Ad, Advertisement poster10Ad) {
                // Skipped when no carousel adapter exists or the fragment has left its activity.
                // The field is read when the callback fires, so the ads go into the newest
                // adapter.
                if (posterAdapter != null && getActivity() != null) {
                    posterAdapter.insertAds(poster6Ad, poster10Ad);
                    posterAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void loadData(boolean refresh) {
        if (loadTask != null) {
            // A non-refresh call never interrupts a running load, while a refresh cancels it and
            // starts over.
            if (!refresh) {
                return;
            }
            cancelLoadTask();
        }
        // When offline, the pull indicator stops and the error page appears only when nothing was
        // loaded before, so old content stays visible.
        if (!NetworkStateManager.getInstance().isNetworkAvailable()) {
            listView.refreshComplete();
            if (hotData == null) {
                showEmptyState(NET_ERROR);
            }
            return;
        }
        loadTask = new LoadHotDataTask(refresh);
        // Before Honeycomb execute() already runs tasks in a pool; from Honeycomb on, the thread
        // pool executor avoids the serial default executor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            loadTask.execute();
        } else {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    private void bindData(InfoHotData data) {
        hotData = data;

        // The carousel is rebuilt only when top_block has items; otherwise the earlier header and
        // adapter, if any, stay as they are.
        if (data.top_block != null && data.top_block.length > 0) {
            if (!posterAdded) {
                listView.addHeaderView(posterView);
                posterAdded = true;
            }
            // A new adapter is made on each bind. Auto-scroll is stopped before the swap and
            // stopped again after it when the tab is hidden, so a hidden page stays still.
            posterAdapter = new RecommendPosterViewPagerAdapter(getActivity());
            posterAdapter.setBlocks(data.top_block);
            posterView.pauseAutoScroll();
            posterView.setAdapter(posterAdapter);
            if (!visible) {
                posterView.pauseAutoScroll();
            }
            // Requested after posterAdapter is assigned, because the callback inserts the ads into
            // that field.
            loadPosterAds();
        }

        // A new list adapter is made on each bind; the blocks are bound only when both blocks and
        // block_config are present.
        listAdapter = new RecommendHotListAdapter(getActivity(), this);
        if (data.blocks != null && data.block_config != null) {
            listAdapter.bindHotData(data);
        }
        listView.setAdapter(listAdapter);

        // Swaps the empty view for the list, the reverse of showEmptyState.
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }

    private void showEmptyState(int state) {
        switch (state) {
            case LOADING:
                emptyView.showLoadingPage();
                break;
            case NET_ERROR:
                emptyView.hideLoadingIndicator();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.net_error_top_empty_notice);
                emptyView.setBottomText(R.string.net_error_bottom_empty_notice);
                break;
            case LOAD_ERROR:
            default:
                emptyView.hideLoadingIndicator();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.net_error_top_empty_notice);
                emptyView.setBottomText(R.string.recommend_msg_retry);
                break;
        }
        listView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private void resumeCarousel() {
        // Needs an adapter; before the first bind there is nothing to scroll.
        if (posterView != null && posterAdapter != null) {
            // 先停再开，避免重复的翻页任务
            posterView.pauseAutoScroll();
            posterView.resumeAutoScroll();
        }
    }

    private void pauseCarousel() {
        if (posterView != null) {
            posterView.pauseAutoScroll();
        }
    }

    private class LoadHotDataTask extends AsyncTask<Void, Void, InfoHotData> {
        private final boolean refresh;

        LoadHotDataTask(boolean refresh) {
            this.refresh = refresh;
        }

        @Override
        protected void onPreExecute() {
            // Shows the loading page only on the first load; a refresh keeps current content
            // visible.
            if (hotData == null) {
                showEmptyState(LOADING);
            }
        }

        @Override
        protected InfoHotData doInBackground(Void... params) {
            return fetchHotData(refresh);
        }

        @Override
        protected void onPostExecute(InfoHotData result) {
            // Cleared before the detached check, so a finished task never blocks a later loadData.
            loadTask = null;
            if (getActivity() == null) {
                return;
            }
            // Ends the pull indicator on both outcomes. A null result keeps any existing data and
            // shows LOAD_ERROR only when nothing was loaded.
            listView.refreshComplete();
            if (result != null) {
                bindData(result);
            } else if (hotData == null) {
                showEmptyState(LOAD_ERROR);
            }
        }
    }
}
