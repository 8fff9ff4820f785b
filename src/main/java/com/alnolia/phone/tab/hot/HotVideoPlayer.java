/*
 * Plays one video at a time inline inside rows of a ListView, reusing a single FloatPlayerView
 * that is moved into the chosen row's playerContainer. Scroll events, lifecycle calls and taps
 * (requestPlay) lead to doPlay. doPlay cancels pending work and either toggles pause on the
 * current row or schedules a PlayTask; after 1.5 s that task attaches the player, starts the row's
 * video and preloads the next one. When the list settles, a ScrollTask picks the row showing the
 * most height and plays it. When a video quits or fails, playNext plays the next row, scrolls to
 * it, or resets. The fields playing, playingPosition and itemHolder describe the current row and
 * are cleared together by resetPlayer; positions are video indexes, that is, ListView positions
 * minus the header count.
 */
package com.alnolia.phone.tab.hot;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alnolia.logging.Log2;
import com.alnolia.phone.UMengEventUtil;
import com.alnolia.phone.region.RegionChecker;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppPrefs;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.tab.hot.HotVideoListAdapter.ViewHolder;
import com.alnolia.phone.tab.hot.data.HotVideoBean.HotVideo;
import com.umeng.analytics.MobclickAgent;
import com.cyvolio.kankan.player.WakeLockHelper;
import com.cyvolio.kankan.player.floatview.FloatPlayerView;
import com.cyvolio.kankan.player.floatview.FloatPlayerView.PlayerViewCallback;
import com.cyvolio.kankan.player.floatview.FloatVideoData;

/**
 * 播放器控制
 * 
 */
public class HotVideoPlayer implements AbsListView.OnScrollListener, PlayerViewCallback {

    private Context context;
    private HotVideoListAdapter adapter;
    private ListView listView;
    private NetworkStateManager network;

    private FloatPlayerView playerView;

    /**
     * Set to true in PlayTask.run when the player is attached to a row, and cleared only by
     * resetPlayer; it decides whether lifecycle calls are forwarded to playerView.
     */
    private boolean playing = false;

    // 记录正在播放的视频
    private int playingPosition = -1;

    /**
     * Read from AppPrefs here and again in checkAutoPlay; when false, a settled scroll never
     * starts playback and playNext resets instead of advancing.
     */
    private volatile boolean autoPlay = false;
    /**
     * Only chooses which analytics event name PlayTask.run reports.
     */
    private boolean albumMode = false;

    public HotVideoPlayer(Context context, HotVideoListAdapter adapter, ListView listView,
            boolean albumMode) {
        this.context = context;
        this.adapter = adapter;
        this.listView = listView;
        this.albumMode = albumMode;

        // A single player view is created here and reused for every row: PlayTask adds it to a
        // row's container and resetPlayer removes it.
        playerView = new FloatPlayerView(context);
        playerView.setHotVideoAdapter(adapter);

        network = NetworkStateManager.getInstance();
        autoPlay = AppPrefs.getInstance().isAutoPlay();
    }

    /** 当前选中的holder绑定 */
    private ViewHolder itemHolder;

    /** 记录拖动条的下拽拖到位置 */
    public int seekPosition = 0;

    /**
     * 回复正常选集界面
     */
    private void resetPlayer() {
        // Releasing and detaching happen only while a video is attached; the three state fields
        // are cleared in every case, so the next doPlay treats any row as new.
        if (playing) {
            playerView.release();
            itemHolder.playerContainer.removeAllViews();
            itemHolder.showIdle();// 回复界面
        }
        playing = false;
        playingPosition = -1;
        itemHolder = null;
    }

    public int getPlayingPosition() {
        return playingPosition;
    }

    public void onPause() {
        if (playing) {
            playerView.onPause();
        }
        // Removes a play that is posted but has not run yet, and puts that row back to its idle
        // look.
        if (playTask != null) {
            playTask.cancel();
        }
    }

    public void onResume() {
        if (playing) {
            playerView.onResume();
        }

    }

    /**
     * Resumes an attached video; otherwise re-registers the state receiver and may schedule
     * auto-play.
     */
    public void onStart() {
        if (playing) {
            playerView.onResume();
        } else {
            checkAutoPlay();
        }
    }

    /**
     * Tasks are cancelled before the reset so that no posted runnable can attach the player again
     * after the teardown.
     */
    public void release2() {
        if (playerView != null) {
            playerView.unregisterPlayStateReceiver();
        }
        cancelTasks();
        resetPlayer();
        WakeLockHelper.releaseWakeLock();
    }

    /**
     * Auto-play is scheduled only when the player is available, no mobile-data confirmation is
     * pending, the region is served, the preference is on and nothing is attached; an unserved
     * region shows a toast instead.
     */
    public void checkAutoPlay() {
        if (playerView != null) {
            playerView.registerPlayStateReceiver();
        }
        if (isPlayable()) {
            autoPlay = AppPrefs.getInstance().isAutoPlay();
            if (!network.isMobileUnconfirmed()) {
                if (RegionChecker.getInstance().isOutOfServiceRegion()) {
                    Toast.makeText(context, "尚未在您所在的国家或地区提供点播服务！", Toast.LENGTH_LONG)
                            .show();
                } else if (autoPlay == true && itemHolder == null && playing == false) {
                    boolean finalOrder = (itemHolder == null && playing == false);
                    Log2.debug("onScroll" + finalOrder);
                    scheduleAutoPlay(true);
                }
            }
        }
    }

    /**
     * Creates a new ScrollTask and posts it to run checkScrollPosition after 1.5 s; the argument
     * is not read.
     */
    public void scheduleAutoPlay(boolean scroll) {
        scrollTask = new ScrollTask();
        scrollTask.scheduleScroll(true);
    }

    private void cancelScrollTask() {
        if (scrollTask != null) {
            scrollTask.cancelScroll();
            scrollTask = null;
        }
    }

    private void cancelTasks() {
        cancelPlayTask();
        cancelScrollTask();
    }

    private void cancelPlayTask() {
        if (playTask != null) {
            playTask.cancel();
            playTask = null;
        }
    }

    /**
     * The checks run in order, and the first that matches wins. Example with 10 videos: at
     * playingPosition 3 the ScrollTask plays or scrolls to index 4; at 9, the last index, the
     * player is reset.
     */
    private void playNext() {
        if (!isPlayable()) {
            resetPlayer();
        } else if (network.isMobileUnconfirmed()) {
            resetPlayer();
        } else if (autoPlay == false) {
            resetPlayer();
        } else if (playingPosition >= 0 && playingPosition < adapter.getCount() - 1) {
            if (scrollTask == null) {
                scrollTask = new ScrollTask();
            }
            scrollTask.scrollToNext();
        } else if (playingPosition == adapter.getCount() - 1) {
            resetPlayer();
        }
    }

    private void schedulePlay(int position, ViewHolder holder) {
        playTask = new PlayTask();
        playTask.schedule(position, holder);
    }

    private ScrollTask scrollTask;

    private PlayTask playTask;

    /**
     * Plays at once if the row already holds the player (a pause or resume tap) or if no
     * mobile-data confirmation is pending; otherwise it shows the network check first.
     */
    public void requestPlay(final int position, final ViewHolder holder) {
        if (holder.playerContainer.getChildCount() != 0 || !network.isMobileUnconfirmed()) {
            doPlay(position, holder);
            return;
        }

        // Mobile permission is cleared before the check; the first Runnable continues with doPlay,
        // and the second does nothing, so that outcome leaves all state unchanged.
        network.setMobileAllowed(false);

        network.checkNetworkForDownload(context, 0, new Runnable() {

            @Override
            public void run() {
                doPlay(position, holder);
            }
        }, new Runnable() {

            @Override
            public void run() {

            }
        });
    }

    private void doPlay(final int position, final ViewHolder holder) {
        // Cancelling first stops a delayed play or auto-scroll for another row from firing after
        // this request.
        cancelTasks();
        if (!network.isNetworkAvailable()) {
            Toast.makeText(listView.getContext(), "播放失败，请连接网络", Toast.LENGTH_SHORT).show();
            // When offline on the current row, a new PlayTask is still scheduled after the reset,
            // so the row shows loading and tries again in 1.5 s; for any other row the player is
            // only reset.
            if (playingPosition == position) {
                resetPlayer();
                schedulePlay(position, holder);
            } else {
                resetPlayer();
            }
            return;
        }

        // Same row with the player attached works as a toggle. A paused row with a pending
        // seekPosition gets the seek but no start call here.
        if (playingPosition == position && itemHolder.playerContainer.getChildCount() != 0) {// 视频暂停状态
            FloatPlayerView playerView = (FloatPlayerView) itemHolder.playerContainer.getChildAt(0);
            if (playerView.isPlaying()) {
                playerView.pause();
                itemHolder.showPaused();
            } else {
                if (seekPosition != 0) {
                    playerView.bufferSeekPosition = seekPosition;
                    seekPosition = 0;
                } else {
                    playerView.start();
                    itemHolder.showPlaying();
                }
            }
        } else {
            // A different row was active, so the shared player is detached from its old container
            // before the new play is scheduled.
            if (itemHolder != null) {
                resetPlayer();
            }
            schedulePlay(position, holder);
        }
    }

    /**
     * Last state from onScrollStateChanged; onQuit and checkScrollPosition advance only while it
     * is idle.
     */
    private int scrollState;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        this.scrollState = scrollState;

        if (isPlayable() && !network.isMobileUnconfirmed()) {
            if (RegionChecker.getInstance().isOutOfServiceRegion()) {
                // 不支持的地区不自动播放
            } else if (autoPlay == true) {

                // While the list moves, pending posts are dropped, and playback stops once its row
                // leaves the visible range. Example: with 2 headers and visible positions 5..8,
                // video indexes 3..6 are visible, so playingPosition 2 is reset.
                if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
                    // list positions count the list's header rows; video rows start after them
                    int firstVisibleIndex = view.getFirstVisiblePosition() - listView.getHeaderViewsCount();
                    int lastVisibleIndex = view.getLastVisiblePosition() - listView.getHeaderViewsCount();

                    listView.removeCallbacks(scrollTask);
                    listView.removeCallbacks(playTask);

                    if (playingPosition < firstVisibleIndex || playingPosition > lastVisibleIndex) {
                        resetPlayer();

                    }
                } else {
                    // On idle, choosing a row is delayed by 1.5 s; if scrolling starts again
                    // before then, the removeCallbacks call above drops the task.
                    scheduleAutoPlay(true);
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {

    }

    @Override
    public void onPrepared(FloatVideoData videoData) {
        Log2.debug("onPrepared");
        // The holder is copied to a final local so the click listener keeps its row even after
        // itemHolder is cleared; a tap toggles the controller only when the container holds
        // exactly one child.
        if (itemHolder != null) {
            itemHolder.showPlaying();
            final ViewHolder holder = itemHolder;
            itemHolder.playerContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (holder.playerContainer.getChildCount() == 1) {
                        FloatPlayerView playerView = (FloatPlayerView) holder.playerContainer
                                .getChildAt(0);
                        playerView.toggleController();
                    }
                }
            });
        }

    }

    @Override
    public void onError(int error, String errorStr) {
        Log2.debug("onError");
        // Shows a toast and the idle look, then moves on to the next row only when the network is
        // up.
        Toast.makeText(listView.getContext(), "播放出错", Toast.LENGTH_SHORT).show();
        itemHolder.showIdle();
        if (network.isNetworkAvailable()) {
            playNext();
        }
    }

    @Override
    public void onQuit(FloatVideoData videoData) {
        Log2.debug("onComplete");
        // A finished video moves on only when the list is idle and the network is up; otherwise
        // the row stays as it is.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && network.isNetworkAvailable()) {
            playNext();
        }
    }

    /**
     * 视频是否可以播放
     */
    private boolean isPlayable() {
        boolean playable = AppUtils.isPlayerAvailable();
        return playable;
    }

    /**
     * Runs checkScrollPosition when posted, and also decides in scrollToNext whether the next row
     * is played directly or scrolled to first.
     */
    private class ScrollTask implements Runnable {

        /**
         * With delay false the check runs at once; with true this runnable is posted to the list's
         * handler for 1500 ms.
         */
        public void scheduleScroll(boolean delay) {
            final int scrollDelay = 1500;
            if (!delay) {
                checkScrollPosition();
            } else {
                listView.postDelayed(this, scrollDelay);
            }
        }

        /**
         * If the next row is visible and shows at least as much height as the playing row, it is
         * played directly; otherwise the list scrolls to it and the idle callback starts it.
         * Example: playing row 60 px visible, next row 200 px visible, so doPlay(next).
         */
        public void scrollToNext() {
            int firstVisibleIndex = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
            int lastVisibleIndex = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();

            final int nextPosition = playingPosition + 1;

            // With no children there is nothing to measure, so nothing happens.
            if (listView.getChildCount() == 0) {
                return;
            }

            if (lastVisibleIndex >= nextPosition) {
                View vPlaying = listView.getChildAt(playingPosition - firstVisibleIndex);
                View vNext = listView.getChildAt(nextPosition - firstVisibleIndex);

                int hPlaying = getVisibleHeight(listView, vPlaying);
                int hNext = getVisibleHeight(listView, vNext);

                if (hNext >= hPlaying) {
                    try {
                        ViewHolder holder = (ViewHolder) listView.getChildAt(
                                nextPosition - firstVisibleIndex).getTag();
                        doPlay(nextPosition, holder);
                        return;
                    } catch (Exception e) {
                        Log2.error(e.toString());
                        return;
                    }
                }
            }

            // The header count is added back to turn the video index into a list position.
            listView.smoothScrollToPosition(playingPosition + 1 + listView.getHeaderViewsCount());
        }

        public void cancelScroll() {
            listView.removeCallbacks(this);
        }

        @Override
        public void run() {
            checkScrollPosition();
        }

        /**
         * A row cut off at the top shows its bottom edge as height; otherwise it is the space from
         * its top to the list's bottom, capped at the row's height. Example: list 800, row top
         * 700, row height 300 gives 100; row top -50, bottom 250 gives 250; null gives 0.
         */
        private int getVisibleHeight(AbsListView listView, View view) {
            if (view == null) {
                return 0;
            }
            if (view.getTop() < 0) {
                return view.getBottom();
            }
            int h = listView.getMeasuredHeight() - view.getTop();
            return h > view.getMeasuredHeight() ? view.getMeasuredHeight() : h;
        }

        private void checkScrollPosition() {
            int firstVisibleIndex = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
            int lastVisibleIndex = listView.getLastVisiblePosition() - listView.getHeaderViewsCount();

            if (listView.getChildCount() == 0) {
                return;
            }
            // header rows on screen come before the first video row's child
            int firstChild = Math.max(0, -firstVisibleIndex);
            // Example: 1 header at list position 0 gives firstVisibleIndex -1, so firstChild is 1
            // and the index is clamped to 0.
            firstVisibleIndex = Math.max(0, firstVisibleIndex);

            ViewHolder focusViewHolder = null;
            // With two or more video rows visible, the first two are compared; example: h1 120, h2
            // 400 picks the second row and raises the index by one.
            if (lastVisibleIndex > firstVisibleIndex) {
                View v1 = listView.getChildAt(firstChild);
                View v2 = listView.getChildAt(firstChild + 1);

                int h1 = getVisibleHeight(listView, v1);
                int h2 = getVisibleHeight(listView, v2);

                if (h2 > h1) {
                    firstVisibleIndex++;
                }
                focusViewHolder = (ViewHolder) listView.getChildAt(firstChild + (h2 > h1 ? 1 : 0)).getTag();
            } else {
                // Only header rows are on screen, so there is no row to play.
                if (lastVisibleIndex < firstVisibleIndex) {
                    return;
                }
                focusViewHolder = (ViewHolder) listView.getChildAt(firstChild).getTag();
            }

            // The chosen row is already the current one: it moves on only if the player is neither
            // playing nor playable and the list is idle; any other row goes through doPlay.
            if (playingPosition == firstVisibleIndex
                    && focusViewHolder.playerContainer.getChildCount() != 0) {
                if (!playerView.isPlaying() && !playerView.isPlayable()
                        && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    playNext();
                }
            } else {
                doPlay(firstVisibleIndex, focusViewHolder);
            }

        }
    };

    /**
     * Holds the row waiting to be played; position -1 or a null holder means nothing is pending.
     */
    private class PlayTask implements Runnable {

        private int position = -1;
        private ViewHolder holder;

        /**
         * A null holder is ignored; otherwise the row shows loading for the 1.5 s before run.
         */
        public void schedule(int position, ViewHolder holder) {
            if (holder == null) {
                return;
            }
            this.position = position;
            this.holder = holder;

            final int scrollDelay = 1500;
            holder.showLoading();

            listView.postDelayed(this, scrollDelay);
        }

        @Override
        public void run() {

            // Attaches only when nothing is playing; the state is set before the video lookup, so
            // a missing video leaves playing true.
            if (!playing) {
                itemHolder = holder;
                if (itemHolder == null || itemHolder.playerContainer == null) {
                    return;
                }

                playing = true;
                playingPosition = position;
                videoData = new FloatVideoData();

                HotVideo video = adapter.getVideo(playingPosition);
                if (video == null) {
                    return;
                }

                final String videoId = video.videoid;
                final String title = video.title;

                videoData.setVideoId(videoId);
                videoData.setTitle(title);
                videoData.setPlayUrl(video.url_play);
                videoData.setDisplayLevel(video.display_level);
                videoData.setMovieType(video.playType);
                // -1, -1 make the player fill the row container.
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(-1, -1);
                p.addRule(RelativeLayout.CENTER_IN_PARENT);

                itemHolder.playerContainer.addView(playerView, p);

                itemHolder.showPlaying();
                playerView.setPlayerViewCallback(HotVideoPlayer.this);
                playerView.prepareVideo(videoData);
                playerView.start();

                // The next video is preloaded only if it exists and has a non-empty play URL.
                if (playingPosition + 1 < adapter.getCount()) {
                    video = adapter.getVideo(playingPosition + 1);
                    if (video != null && !TextUtils.isEmpty(video.url_play)) {
                        FloatVideoData nextVideoData = new FloatVideoData();
                        nextVideoData.setVideoId(video.videoid);
                        nextVideoData.setTitle(video.title);
                        nextVideoData.setPlayUrl(video.url_play);
                        nextVideoData.setDisplayLevel(video.display_level);
                        nextVideoData.setMovieType(video.playType);
                        playerView.prepareNextVideo(nextVideoData);
                    }
                }

                if (albumMode) {
                    MobclickAgent.onEvent(context, "albumVV");
                } else {
                    MobclickAgent.onEvent(context, "Hotvv");
                }
                // 记录正在播放的视频名称

                UMengEventUtil.trackEvent(context, "HotvvName", "video_name", title);
            }
            // Clearing marks the task as no longer pending, so a later cancel will not set a
            // playing row back to idle.
            position = -1;
            holder = null;
        }

        /**
         * Does nothing when no play is pending; otherwise removes the post and restores the row's
         * idle look.
         */
        public void cancel() {
            if (position == -1 || holder == null) {
                return;
            }

            listView.removeCallbacks(this);
            holder.showIdle();

            position = -1;
            holder = null;
        }
    }

    /**
     * The latest data built by PlayTask.run, replaced on each play.
     */
    private FloatVideoData videoData;
}
