/*
 * Shows one tab's hot videos in a paged list whose rows can auto-play through a HotVideoPlayer.
 * loadVideos runs LoadHotVideoInfoTask for the page in pageIndex; each page that arrives with
 * videos is appended to videoBean, and a second task asks for play links for its ids and writes
 * them into the matching entries. Playback is gated by scrollActive: startListScroll and
 * stopListScroll, called from HotTabFragment as pages are selected, attach or detach the player as
 * the list's scroll listener, and the lifecycle and play callbacks reach the player only while the
 * flag is set. A result from a player screen can resume a given row at a given seek position.
 */
package com.alnolia.phone.tab.hot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alnolia.phone.CustomActionBarFragment;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.tab.hot.data.HotVideoBean;
import com.alnolia.phone.tab.hot.data.HotVideoLinksBean;
import com.alnolia.phone.widget.CommonEmptyView;
import com.alnolia.phone.widget.xlistview.XListView;
import com.umeng.analytics.MobclickAgent;
import com.quavelio.kankan.R;

import java.util.Random;

public class HotVideoFragment extends CustomActionBarFragment implements HotVideoListAdapter.PlayerCallback, XListView.XListViewListener {

    private XListView listView;
    private HotVideoListAdapter adapter;
    private CommonEmptyView emptyView;
    /**
     * Plays rows as the list scrolls; it is the list's scroll listener only while scrollActive is
     * set.
     */
    private HotVideoPlayer scrollHelper;
    private LoadHotVideoInfoTask loadVideoTask;
    /**
     * True while this page is the selected one; most player calls below are skipped when it is
     * false.
     */
    private boolean scrollActive = false;
    /**
     * 1-based number of the next page to request; it grows only after a page comes back with
     * videos.
     */
    private int pageIndex = 1;
    private String videoListUrl;

    /**
     * All pages loaded so far, in order; later pages are appended to this object and play links
     * are written into its entries.
     */
    HotVideoBean videoBean;

    public HotVideoFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_tab_hot_content, container, false);
        initViews(rootView);
        getParentFragment();
        return rootView;
    }

    public void cancelLoadTask() {
        if (loadVideoTask != null) {
            loadVideoTask.cancel(true);
            loadVideoTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelLoadTask();
        // When the flag is off, stopListScroll has already released the player if the view
        // existed.
        if (scrollActive)
            scrollHelper.release2();
    }

    @Override
    public void onPause() {
        super.onPause();
        // TabPagerAdapter also calls onPause and onResume directly as the page leaves and
        // re-enters the pager, so playback follows the page as well as the activity.
        if (scrollActive)
            scrollHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (scrollActive)
            scrollHelper.onStart();
    }

    public void startListScroll() {
        // The flag is kept even before the view exists, so onVideosLoaded can restart scrolling
        // once the first page lands.
        scrollActive = true;
        if (listView != null) {
            listView.setOnScrollListener(scrollHelper);
            // With rows present the player looks for a row to play at once; an empty list triggers
            // a load, and onVideosLoaded calls back here when it succeeds.
            if (adapter.getCount() > 0) {
                scrollHelper.checkAutoPlay();
            } else
                loadVideos();
        }
    }

    public void stopListScroll() {
        scrollActive = false;
        if (listView != null) {
            listView.setOnScrollListener(null);
            scrollHelper.release2();
        }
    }

    /**
     * 初始化控件
     */
    private void initViews(View root) {
        emptyView = (CommonEmptyView) root.findViewById(R.id.empty_view);
        adapter = new HotVideoListAdapter(getActivity(), this);
        listView = (XListView) root.findViewById(R.id.lv_hot);
        // Pull-to-load starts off and is turned on only after a full page arrives.
        listView.setPullLoadEnable(false);
        listView.setPullRefreshEnable(false);
        listView.setXListViewListener(this);
        listView.initFooter();
        listView.setAdapter(adapter);
        scrollHelper = new HotVideoPlayer(getActivity(), adapter, listView, false);
        emptyView.setRefreshBtnOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadVideos();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 200 with data carries the row index and the playback position from the
        // screen that was opened; both default to 0.
        if (requestCode == 200 && data != null) {
            final int index = data.getIntExtra("index", 0);
            final int position = data.getIntExtra("position", 0);
            // A different row needs the list scrolled to it first; the row that is already playing
            // is resumed in place.
            if (index != scrollHelper.getPlayingPosition()) {
                // An index past the loaded rows is ignored.
                if (index < adapter.getCount()) {
                    listView.post(new Runnable() {

                        @Override
                        public void run() {
                            // List positions count header views, so the adapter index is offset by
                            // getHeaderViewsCount.
                            listView.setSelection(index + listView.getHeaderViewsCount());
                            // The 500 ms delay gives the list time to lay out after setSelection
                            // before the row's child view is looked up.
                            listView.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // Child views are numbered from the first visible position:
                                    // with index 5, one header and first visible position 3, the
                                    // row is child 3.
                                    View view = listView.getChildAt(index + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
                                    if (view == null)
                                        view = adapter.getView(index, null, listView);
                                    if (view != null) {
                                        // Playback is forced on so onItemPlay passes the request
                                        // to the player, and seekPosition is set before
                                        // requestPlay runs.
                                        scrollActive = true;
                                        scrollHelper.seekPosition = position;
                                        onItemPlay(index, (HotVideoListAdapter.ViewHolder) view.getTag());
                                    }
                                }
                            }, 500);
                        }
                    });
                }
            } else {
                View view = listView.getChildAt(index + listView.getHeaderViewsCount() - listView.getFirstVisiblePosition());
                if (view == null)
                    view = adapter.getView(index, null, listView);
                if (view != null) {
                    scrollActive = true;
                    scrollHelper.seekPosition = position;
                    onItemPlay(index, (HotVideoListAdapter.ViewHolder) view.getTag());
                }
            }
        }
    }

    /**
     * 开始获取某个tab下的热点视频列表
     */
    public void loadVideos() {
        // Only one page request runs at a time, since a new one cancels the old.
        if (NetworkStateManager.getInstance().isNetworkAvailable()) {
            cancelLoadTask();
            loadVideoTask = new LoadHotVideoInfoTask();
            // From API 11 execute would run serially, so the pool is named; the list URL is the
            // task's only parameter.
            if (Build.VERSION.SDK_INT < 11) {
                loadVideoTask.execute(videoListUrl);
            } else {
                loadVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoListUrl);
            }
        } else {
            showEmptyStatus(EmptyStatus.UNKNOWN_STATE);
        }
    }

    /**
     * 获取到某个tab的热点视频列表后，显示在列表中
     */
    public void onVideosLoaded(HotVideoBean tabBean) {
        // A null result is a failure with a refresh button, an empty list shows the no-content
        // notice, and any videos go to the adapter.
        if (tabBean != null && tabBean.video_list != null) {
            if (tabBean.video_list.size() > 0) {
                adapter.setData(tabBean);
                adapter.notifyDataSetChanged();
                showEmptyStatus(EmptyStatus.LOAD_SUCCESS);
                // If this page became active while loading, scrolling restarts now that rows
                // exist, so auto-play can pick one.
                if (scrollActive) {
                    startListScroll();
                }
            } else {
                showEmptyStatus(EmptyStatus.NOT_FOUND_MOVIE);
            }
        } else {
            showEmptyStatus(EmptyStatus.LOAD_FAILED);
        }
    }

    /**
     * 显示当前页面的状态
     */
    private void showEmptyStatus(EmptyStatus status) {
        // LOADING leaves the list's visibility as it is; LOAD_SUCCESS is the only case that shows
        // the list.
        switch (status) {
            case UNKNOWN_STATE:
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.showRefreshButton();
                emptyView.setTopText(R.string.common_top_empty_notice);
                emptyView.setBottomText(R.string.common_bottom_empty_notice);
                break;
            case LOADING:
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showLoadingPage();
                break;
            case LOAD_FAILED:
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
            case NOT_FOUND_MOVIE:
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                emptyView.resetViews();
                emptyView.showEmptyNotice();
                emptyView.setTopText(R.string.channel_filter_top_empty_notice);
                emptyView.setBottomText(null);
                break;
        }
    }

    private class LoadHotVideoInfoTask extends AsyncTask<String, Void, HotVideoBean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading page covers only the first request; later pages show no loading page.
            if (pageIndex == 1) {
                showEmptyStatus(EmptyStatus.LOADING);
            }
        }

        @Override
        protected HotVideoBean doInBackground(String... params) {
            return fetchVideoPage(params);
        }

        @Override
        protected void onPostExecute(HotVideoBean videoBean) {
            onVideoPageFetched(videoBean);
        }

        protected HotVideoBean fetchVideoPage(String... params) {
            HotVideoBean hotVideoBean = null;
            try {
                // A missing or empty URL yields null, which onVideoPageFetched treats as a failed
                // page.
                if (params == null || params[0] == null || params[0].equals("")) {
                    return hotVideoBean;
                }
                String videoListUrl = params[0];
                // later pages insert "_0<page>" before ".json"
                if (pageIndex > 1) {
                    StringBuilder builder = new StringBuilder(params[0]);
                    // With pageIndex 2, "hot.json" becomes "hot_02.json", and page 12 gives
                    // "hot_012.json". A URL without ".json" makes indexOf return -1, insert
                    // throws, and the catch below returns null.
                    int pageIndexPos = params[0].indexOf(".json");
                    builder.insert(pageIndexPos, "_0" + pageIndex);
                    videoListUrl = builder.toString();
                }
                hotVideoBean = DataProxy.getInstance().getHotVideoInfo(videoListUrl);
                if (hotVideoBean != null && hotVideoBean.video_list != null && hotVideoBean.video_list.size() > 0) {
                    // only a page that came with videos moves on, so a failed one is asked again
                    pageIndex++;
                    // Videos without a play count get a random one from 1000 to 10999, since
                    // nextInt(10000) returns 0 to 9999.
                    Random random = new Random();
                    for (HotVideoBean.HotVideo info : hotVideoBean.video_list) {
                        if (TextUtils.isEmpty(info.playtimes)) {
                            info.playtimes = (1000 + random.nextInt(10000)) + "";
                        }
                    }
                }
                return hotVideoBean;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any exception from the request or from parsing becomes a null page.
            return null;
        }

        protected void onVideoPageFetched(final HotVideoBean bean) {
            if (bean != null && bean.video_list != null && bean.video_list.size() > 0) {
                // the page joins the list the adapter shows here, on the main thread, as the adapter is told
                if (videoBean != null && videoBean.video_list != null) {
                    // addAll at the current size puts the new page after the rows already shown.
                    int size = videoBean.video_list.size();
                    videoBean.video_list.addAll(size, bean.video_list);
                } else {
                    videoBean = bean;
                }
                Log.d("HotVideoFragment", "start getHotVideoPlayLinks");
                long startTime = System.currentTimeMillis();
                // loadPlayLinks returns once its task is started, so rows can appear before their
                // links are filled in.
                loadPlayLinks(bean);
                Log.d("HotVideoFragment", "getHotVideoPlayLinks costs:" + (System.currentTimeMillis() - startTime));
            }
            // Once the adapter holds data, a notify is enough for appended pages; before that,
            // onVideosLoaded shows the first page or, while videoBean is still null, the failure
            // notice.
            if (!isCancelled()) {
                if (adapter != null && adapter.getData() != null) {
                    adapter.notifyDataSetChanged();
                } else
                    onVideosLoaded(videoBean);
            }
            // After 500 ms the footer's loading state ends; a page with fewer than 20 videos, or
            // none, turns pull-to-load off, and a page of 20 or more leaves it on for onLoadMore.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.loadComplete();
                    //没有更多了
					if (bean == null || bean.video_list == null || bean.video_list.size() < 20) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                }
            }, 500);
        }
    }

    public static enum EmptyStatus {
        /**
         * 未获取到网络连接状态
         */
        UNKNOWN_STATE,

        /**
         * 正在获取频道列表
         */
        LOADING,

        /**
         * 载入失败
         */
        LOAD_FAILED,

        /**
         * 载入成功
         */
        LOAD_SUCCESS,

        /**
         * 频道下没有影片
         */
        NOT_FOUND_MOVIE
    }

    public void setVideoListUrl(String videoListUrl) {
        this.videoListUrl = videoListUrl;
    }

    @Override
    public void onItemPlay(int position, HotVideoListAdapter.ViewHolder holder) {
        // Play requests from the adapter are ignored while the page is inactive.
        if (scrollActive)
            scrollHelper.requestPlay(position, holder);
    }

    @Override
    public int getPlayingIndex() {
        // -1 means nothing is playing, which is always the answer while the page is inactive.
        int index = -1;
        if (scrollActive) {
            index = scrollHelper.getPlayingPosition();
        }
        return index;
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // Requests the page in pageIndex, which advanced after the last successful page, and
        // records an analytics event for it.
        loadVideos();
        MobclickAgent.onEvent(getActivity(), "hotVideoLoadMoreCount");
    }

    @Override
    public void onFilterScroll(boolean enable) {

    }

    /**
     * Looks up play links for one page's videos off the main thread and writes them into
     * videoBean; it returns nothing, and onPostExecute only logs.
     */
    private class LoadHotVideoLinksTask extends AsyncTask<Void, Void, Void> {
        private HotVideoBean bean = null;

        public LoadHotVideoLinksTask(HotVideoBean bean) {
            this.bean = bean;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            return fetchPlayLinks(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            onPlayLinksFetched(result);
        }

        protected Void fetchPlayLinks(Void... params) {
            if (bean != null && bean.video_list != null && bean.video_list.size() != 0) {
                StringBuilder builder = new StringBuilder();
                int size = bean.video_list.size();
                for (int i = 0; i < size; i++) {
                    HotVideoBean.HotVideo video = bean.video_list.get(i);
                    if (video != null) {
                        // Ids are joined with commas for a single request, so ids a, b and c
                        // become "a,b,c".
                        builder.append(video.videoid);
                        if (i < size - 1) {
                            builder.append(",");
                        }
                    }
                }
                HotVideoLinksBean linksBean = DataProxy.getInstance().getHotVideoLinks(builder.toString());
                Log.d("HotVideoFragment", "after getHotVideoLinks");
                if (linksBean != null && linksBean.data != null && linksBean.data.size() > 0) {
                    for (HotVideoLinksBean.HotVideoLink linkInfo : linksBean.data) {
                        if (linkInfo != null) {
                            String videoid = linkInfo.videoid;
                            HotVideoBean.HotVideo videoInfo = null;
                            // Each link is matched by videoid across every page in videoBean, not
                            // only this one, and every matching entry takes the link's type and
                            // its first URL's play url and display level.
                            int len = videoBean.video_list.size();
                            for (int i = 0; i < len; i++) {
                                videoInfo = videoBean.video_list.get(i);
                                if (videoInfo != null && videoInfo.videoid.equals(videoid)) {
                                    // A link with no URLs, or with a null first URL, leaves the
                                    // entry unchanged.
                                    if (linkInfo.urls != null && linkInfo.urls.size() >= 1) {
                                        HotVideoLinksBean.Url url = linkInfo.urls.get(0);
                                        if (url != null) {
                                            videoInfo.playType = linkInfo.type;
                                            videoInfo.url_play = url.url_play;
                                            videoInfo.display_level = url.display_level;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                Log.d("HotVideoFragment", "LoadHotVideoLinksTask,doInBackground end");
            }
            return null;
        }

        protected void onPlayLinksFetched(Void videoBean) {
            if (isCancelled())
                return;
            Log.d("HotVideoFragment", "LoadHotVideoLinksTask onPostExecute");
        }
    }

    public void loadPlayLinks(HotVideoBean bean) {
        // Each call starts a new task that is not stored, so cancelLoadTask does not stop it.
        if (Build.VERSION.SDK_INT < 11) {
            new LoadHotVideoLinksTask(bean).execute();
        } else {
            new LoadHotVideoLinksTask(bean).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
