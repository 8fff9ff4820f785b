/*
 * Overlay for pre-roll ads that shows a countdown, mute, fullscreen, VIP, back and close controls
 * over the player and forwards user actions to an AdCallback. The ad, its item count and its total
 * duration are fetched from AdManager on each call. currentIndex, set by getAdFileUrl, selects
 * which item is reported, clicked or timed. startUpdateTimer drives a Handler: for video items
 * message 100 recomputes the remaining seconds from the callback's playback position every second,
 * and for image items message 101 counts down by itself and calls onAdFinished when the item runs
 * out. Mute is kept both as the stream volume and as a stored preference, and savedVolume holds
 * the level to restore on unmute.
 */
package com.cyvolio.kankan.player.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.logging.Log2;
import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.advertisement.util.ItemDownloadTask;
import com.alnolia.phone.advertisement.util.extral.AdExtralStatisticsUtil;
import com.alnolia.phone.advertisement.view.gif.GifMovieView;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppPrefs;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.playerutils.PlaybackUtils;

public class KankanAdvertisementView extends RelativeLayout implements View.OnClickListener {
    // 当前图片广告剩余时间
    private int itemSecondsLeft = 0;
    // 剩余广告时间
    private int adSecondsLeft = 0;
    // 当前广告序号
    private int currentIndex = -1;

    private RelativeLayout advertisementLayout;
    private RelativeLayout bottomLayout;
    private RelativeLayout backLayout;
    private ImageView backIcon;
    private TextView vipView;
    private RelativeLayout timerLayout;
    private TextView timerText;
    private LinearLayout goAdvertisementLayout;
    private TextView goAdvertisementText;
    private RelativeLayout fullscreenLayout;
    private ImageView fullscreenIcon;
    private RelativeLayout muteLayout;
    private ImageView muteIcon;
    private RelativeLayout loadingLayout;
    private TextView loadingText;
    private View adCloseView;
    public GifMovieView imageAdView;

    private AdCallback callback;

    private AudioManager audioManager;
    /**
     * True from startUpdateTimer or resumeTimer until stopUpdateTimer, so a second start call does
     * nothing while a timer loop is active.
     */
    private boolean timerRunning = false;
    /**
     * Mirrors the stored ad-mute preference; it is reloaded in initViews and resetAdState and
     * updated by the mute button and toggleMute.
     */
    private boolean muted = false;
    /**
     * Stream volume captured before muting and written back when unmuting; it is also refreshed
     * each time show() makes the view visible.
     */
    private int savedVolume = 0;

    /**
     * Whether the stream was at zero when suspendAd ran, so resumeAd can apply the same mute state
     * again.
     */
    private boolean mutedBeforePause = false;
    /**
     * Set only while an image item is timed by message 101; resumeTimer restarts the countdown
     * only in that case.
     */
    private boolean imageAdPlaying = false;
    /**
     * Snapshot taken by startUpdateTimer and read by message 100 to sum the lengths of the items
     * already played.
     */
    private Advertisement advertisement;
    /**
     * While true, message 101 stops rescheduling itself, which freezes the image countdown until
     * resumeAd.
     */
    private boolean paused = false;

    /**
     * Construction from code inflates the layout into this view and binds its children at once;
     * the XML constructors below leave binding to onFinishInflate.
     */
    public KankanAdvertisementView(Context context) {
        super(context);

        LayoutInflater.from(getContext()).inflate(R.layout.kankan_player_advertisement_view, this);
        initViews();
    }

    public KankanAdvertisementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KankanAdvertisementView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    private void initViews() {
        advertisementLayout = (RelativeLayout) findViewById(R.id.layout_advertisement);
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        backLayout = (RelativeLayout) findViewById(R.id.layout_back);
        backIcon = (ImageView) findViewById(R.id.iv_back);
        vipView = (TextView) findViewById(R.id.tv_vip);
        timerLayout = (RelativeLayout) findViewById(R.id.layout_timer);
        timerText = (TextView) findViewById(R.id.tv_timer);
        goAdvertisementLayout = (LinearLayout) findViewById(R.id.ll_go_advertisement);
        goAdvertisementText = (TextView) findViewById(R.id.tv_go_advertisement);
        fullscreenLayout = (RelativeLayout) findViewById(R.id.layout_fullscreen);
        fullscreenIcon = (ImageView) findViewById(R.id.iv_fullscreen);
        muteLayout = (RelativeLayout) findViewById(R.id.layout_mute);
        muteIcon = (ImageView) findViewById(R.id.iv_mute);
        loadingLayout = (RelativeLayout) findViewById(R.id.layout_loading);
        loadingText = (TextView) findViewById(R.id.tv_loading);
        adCloseView = findViewById(R.id.layout_ad_close);
        imageAdView = (GifMovieView) findViewById(R.id.layout_image_ad_view);

        backLayout.setOnClickListener(this);
        vipView.setOnClickListener(this);
        goAdvertisementLayout.setOnClickListener(this);
        fullscreenLayout.setOnClickListener(this);
        muteLayout.setOnClickListener(this);
        advertisementLayout.setOnClickListener(this);
        adCloseView.setOnClickListener(this);

        // Uses the application context for the AudioManager; the stream volume read here becomes
        // the first restore level.
        audioManager = (AudioManager) PhoneKankanApplication.appContext.getSystemService(Context.AUDIO_SERVICE);
        savedVolume = getVolume();
        muted = AppPrefs.getInstance().isAdvertisementMute();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    /** 显示View */
    public void show() {
        // Acts only on a hidden view, so repeated show calls do not read the volume again after it
        // was muted to zero.
        if (!isShowing()) {
            // The current level is saved before the stored mute preference is applied, so a later
            // unmute returns to it.
            savedVolume = getVolume();
            setVolumeMute(muted);

            setVisibility(View.VISIBLE);
            if (isAdUnavailable()) { // 无网络播放离线广告时隐藏底部
                setBottomViewVisiable(false);
            } else {
                setBottomViewVisiable(true);
            }
        }
    }

    /** 隐藏View */
    public void hide() {
        if (isShowing()) {
            setVisibility(View.GONE);
        }
    }

    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (backLayout.getId() == vId) { // 返回
            if (callback != null) {
                callback.onBackClick();
            }

        } else if (vipView.getId() == vId) { // VIP
            if (callback != null) {
                callback.onVipClick();
            }

        } else if (goAdvertisementLayout.getId() == vId || v == advertisementLayout) { // 查看广告
            onAdvertisementClick();
            if (callback != null) {
                callback.onAdClick();
            }

        } else if (fullscreenLayout.getId() == vId) { // 广告全屏
            if (callback != null) {
                callback.onFullscreenClick();
            }

        } else if (muteLayout.getId() == vId) { // 静音切换
            // The new state is the opposite of the actual stream volume, not of the muted field,
            // so a volume lowered to zero elsewhere counts as muted here.
            boolean needMute = !isMuted();

            setVolumeMute(needMute); // 设置音量
            AppPrefs.getInstance().setAdvertisementMute(needMute); // 保存静音状态
            muted = needMute;
            if (callback != null) {
                callback.onMuteChanged(needMute);
            }

        } else if (adCloseView.getId() == vId) {
            // Nothing happens without a callback; with one, both timer messages are dropped so no
            // pending tick can call onAdFinished again.
            if (callback != null) {
                timerHandler.removeMessages(100);
                timerHandler.removeMessages(101);

                callback.onAdFinished();
            }
        }
    }

    /**
     * Clears the per-playback state: no current item, mute taken from the stored preference, no
     * image countdown; the timer itself is not stopped here.
     */
    public void resetAd() {
        resetAdState();
    }

    private void resetAdState() {
        currentIndex = -1;
        muted = AppPrefs.getInstance().isAdvertisementMute();
        imageAdPlaying = false;
    }

    // 更新广告倒计时文本
    private void updateCountdownText(Advertisement advertisement) {
        // Adds the millisecond lengths of the items before currentIndex to the position in the
        // current item, then rounds the rest of the total to seconds; e.g. total 15000, item 0 of
        // 5000 and position 2300 in item 1 give 7300, so 7700 remains and 8 is shown, and an
        // overrun shows 0.
        if (callback != null) {
            int totalTime = 0;
            for (int i = 0; i < currentIndex; i++) {
                totalTime += advertisement.items[i].adTime;
            }
            totalTime += callback.getCurrentPosition(); // 总进度

            float remainingTime = Math.round((getAdvertisementDuration() - totalTime) / 1000f); // 剩余广告总时间
            if (remainingTime < 0) {
                remainingTime = 0;
            }
            timerText.setText((int) remainingTime + "");
        }
    }

    // 更新时间
    private void tickCountdown() {
        // Shows the remaining total before decrementing, so the first tick displays the start
        // value; message 101 tests only the item counter to end the image.
        timerText.setText(adSecondsLeft + "");

        --itemSecondsLeft;
        --adSecondsLeft;
    }

    // ///////////////////////////////////音量控制////////////////////////////////////////////////////
    private int getMaxVolume() {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }

    private int getVolume() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    private void setVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private boolean isMuted() {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 0;
    }

    /**
     * Muting first stores the current level so unmuting can restore it; the mute button's selected
     * state follows the requested state.
     */
    public void setVolumeMute(boolean isMute) {
        if (isMute) {
            savedVolume = getVolume();
            setVolume(0);
        } else {
            setVolume(savedVolume);
        }
        muteLayout.setSelected(isMute);
    }

    public void suspendAd() {
        // The image countdown stops because message 101 no longer reschedules; if the stream was
        // muted, sound is restored while paused and mutedBeforePause records that muting must
        // return on resume.
        paused = true;
        mutedBeforePause = isMuted();
        if (mutedBeforePause) {
            setVolumeMute(false);
        }
    }

    public void resumeAd() {
        // Applies the pre-pause mute state again, which also refreshes savedVolume when muting,
        // then restarts an active image countdown one second later.
        paused = false;
        setVolumeMute(mutedBeforePause);

        resumeTimer();
    }

    /** 根据当前音量同步静音状态 */
    public void toggleMute() {
        // Brings the muted field and the stored preference in line with the stream: muted is
        // cleared once a nonzero level is saved and set when the current level reads zero;
        // otherwise savedVolume is just refreshed. The callback receives the resulting state
        // either way.
        if (muted) {
            if (savedVolume > 0) {
                muted = false;
                AppPrefs.getInstance().setAdvertisementMute(muted); // 广告音量大于0，非静音
            } else {
                savedVolume = getVolume();
            }

        } else {
            savedVolume = getVolume();
            if (savedVolume == 0) {
                muted = true;
                AppPrefs.getInstance().setAdvertisementMute(muted); // 当前音量为0，静音
            }
        }
        // The button shows muted whenever the saved level is zero, even if muted did not change
        // above.
        muteLayout.setSelected(savedVolume == 0 ? true : false);

        if (callback != null) {
            callback.onMuteChanged(muted);
        }
    }

    public void showLoading() {
        if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideLoading() {
        if (loadingLayout.getVisibility() == View.VISIBLE) {
            loadingLayout.setVisibility(View.GONE);
        }
    }

    public void resetDurationText() {
        // Shows the whole ad length in seconds by integer division, e.g. 15500 ms shows 15; a
        // negative duration shows 0.
        int totalDuration = getAdvertisementDuration();
        if (totalDuration < 0) {
            totalDuration = 0;
        }

        timerText.setText(totalDuration / 1000 + "");
        Log2.debug("KankanAdvertisement resetAdvertisementDuration");
    }

    public void resetVolume() {
        // savedVolume is restored only when muted, so an unmuted stream keeps its level; the
        // button then reflects the actual volume.
        if (muted) {
            setVolume(savedVolume); // 重置广告音量
        }

        muteLayout.setSelected(isMuted());
        Log2.debug("KankanAdvertisement resetAdvertisementVolume");
    }

    public void setAdvertisementFullScreenAble(boolean fullScreenable) {
        fullscreenLayout.setVisibility(fullScreenable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Each call asks AdManager again; the methods below call it repeatedly instead of keeping the
     * result.
     */
    public Advertisement getAdvertisement() {
        return AdManager.getInstance().loadFlashAd(getContext());
    }

    public int getAdvertisementLength() {
        return AdManager.getInstance().getFlashCount();
    }

    public int getAdvertisementDuration() { return AdManager.getInstance().getFlashDuration(); }

    public int getCurrentAdvertisementIndex() {
        return currentIndex;
    }

    /**
     * Requires currentIndex to be a valid item index, as set by getAdFileUrl.
     */
    public int getCurrentAdItemDuration() {
        return getAdvertisement().items[currentIndex].adTime;
    }

    /**
     * @return 没有广告条目时返回null
     */
    private Advertisement.Item getCurrentAdItem() {
        // Returns null when there is no ad or no items; otherwise currentIndex must be in range.
        Advertisement advertisement = getAdvertisement();
        return advertisement != null && advertisement.items != null && advertisement.items.length >= 1
                ? advertisement.items[currentIndex] : null;
    }

    public String getAdFileUrl(int index) {
        String fileUrl = null;

        // An out-of-range index returns null and leaves currentIndex unchanged; a valid one also
        // becomes the current index, so later reports and timers refer to it.
        if (index >= 0 && index < getAdvertisementLength()) {
            Advertisement advertisement = getAdvertisement();

            currentIndex = index;
            fileUrl = advertisement.items[currentIndex].fileUrl;
        }
        return fileUrl;
    }

    public boolean hasNextAd() {
        // With three items, indexes 0 and 1 have a next item and 2 does not; before any item is
        // chosen (-1) it is true whenever there is at least one item.
        return currentIndex < getAdvertisementLength() - 1;
    }

    /** 启动update定时器 */
    public void startUpdateTimer() {
        // The flag is set before the ad is loaded, so it stays set even when no message ends up
        // being sent.
        if (!timerRunning && timerHandler != null) {
            timerRunning = true; // set flag

            // Pending ticks from an earlier run are dropped so only one loop is running.
            timerHandler.removeMessages(100);
            timerHandler.removeMessages(101);

            advertisement = getAdvertisement();
            if (advertisement != null && advertisement.items != null && advertisement.items.length >= 1) {
                // Both values are whole seconds, and earlier items are subtracted one by one after
                // integer division; e.g. a 15000 ms total with earlier items of 5500 and 4000 ms
                // leaves 15 - 5 - 4 = 6.
                adSecondsLeft = getAdvertisementDuration() / 1000;

                int itemLength = advertisement.items.length;
                if (currentIndex >= 0 && currentIndex < itemLength) {
                    Advertisement.Item item = advertisement.items[currentIndex];

                    if (item.isImageAd()) {
                        // 已经消耗掉的广告总时间
                        int restTime = 0;
                        for (int i = 0; i < currentIndex; i++) {
                            restTime += advertisement.items[i].adTime / 1000;
                        }
                        adSecondsLeft -= restTime;

                        // 图片广告
                        imageAdPlaying = true;
                        // A 5000 ms image starts at 5; message 101 ticks at 5, 4, 3, 2, 1 and 0
                        // and finishes on the next message, about six seconds after start. The
                        // return below skips the debug log.
                        itemSecondsLeft = item.adTime / 1000;
                        timerHandler.sendEmptyMessage(101);
                        return;

                    } else {
                        // 视频广告
                        timerHandler.sendEmptyMessage(100);
                        imageAdPlaying = false;
                    }

                } else {
                    // 默认为视频广告
                    timerHandler.sendEmptyMessage(100);
                    imageAdPlaying = false;
                }
                Log2.debug("KankanAdvertisement startUpdateTimer");
            }
        }
    }

    private void resumeTimer() {
        // Only image countdowns restart here; message 100 is sent only from startUpdateTimer and
        // by its own loop.
        if (isImageAdPlaying()) {
            timerRunning = true;
            hideLoading();
            timerHandler.removeMessages(101);
            // Removing the pending tick first keeps pause and resume from leaving two ticks
            // queued, and the next tick waits a full second.
            timerHandler.sendEmptyMessageDelayed(101, 1000);
        }
    }

    /** 停止update定时器 */
    public void stopUpdateTimer() {
        // Clearing the flag lets the next startUpdateTimer call run again.
        if (timerRunning) {
            timerRunning = false; // reset flag
            timerHandler.removeMessages(100);
            timerHandler.removeMessages(101);

            Log2.debug("KankanAdvertisement stopUpdateTimer");
        }
    }

    // 广告开始播放
    public void onAdvertisementBegin() {
        Log2.debug("KankanAdvertisement onAdvertisementBegin index = " + currentIndex);

        // Start, end and click reports are skipped for an offline ad shown without network, and
        // before any item is current.
        if (!isAdUnavailable() && currentIndex >= 0) {
            AdvertisementManager.getInstance().reportAdStart(getAdvertisement(), currentIndex); // 上报开始播放
        }
    }

    // 广告播放结束
    public void onAdvertisementEnd() {
        Log2.debug("KankanAdvertisement onAdvertisementEnd index = " + currentIndex);

        if (!isAdUnavailable() && currentIndex >= 0) {
            AdvertisementManager.getInstance().reportAdEnd(getAdvertisement(), currentIndex); // 上报结束播放
        }
    }

    // 广告被点击
    public void onAdvertisementClick() {
        Log2.debug("KankanAdvertisement onAdvertisementClick index = " + currentIndex);

        if (!isAdUnavailable() && currentIndex >= 0) {
            AdvertisementManager.getInstance().handleAdClick(getContext(), getAdvertisement(), currentIndex); // 广告点击
        }
    }

    // /////////////////////////VIP模式///////////////////////////////
    public void showVipMode() {
        // Hides and releases the image view, hides the close button and shows the VIP entry; the
        // mute button stays hidden in the play mode where setPlayMode hides it.
        imageAdView.setVisibility(View.GONE);
        imageAdView.release();

        adCloseView.setVisibility(View.GONE);
        vipView.setVisibility(View.VISIBLE);

        if(!PlaybackUtils.isValueTwo(playMode)){
            muteLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showImageAd(String fileUrl) {
        // The reverse of showVipMode: the close button appears, the VIP and mute controls are
        // hidden, and the image loads from the given path.
        adCloseView.setVisibility(View.VISIBLE);
        vipView.setVisibility(View.GONE);
        muteLayout.setVisibility(View.GONE);

        imageAdView.setVisibility(View.VISIBLE);
        imageAdView.setImageSource(fileUrl);
    }

    private boolean isImageAdPlaying() {
        return imageAdPlaying;
    }

    /** 检查当前广告文件：图片不存在时上报广告 */
    public void checkCurrentAdItem() {
        (new ItemDownloadTask(new ItemDownloadTask.ItemDownloadListener() {
                    @Override
                    public void onResult(int failCode, String localPath) {
                        // An empty local path means the download failed: with a callback set, the
                        // image countdown flag is cleared, the index and fail code are reported
                        // and the ad is finished. On success the downloaded file is shown.
                        if (TextUtils.isEmpty(localPath)) {
                            if (callback != null) {
                                imageAdPlaying = false;
                                reportAdStatistics(getCurrentAdvertisementIndex(), failCode);

                                callback.onAdFinished();
                            }

                        } else {
                            showImageAd(localPath); // 下载成功

                            if (callback != null) {
                                callback.onAdError();
                            }

                        }
                    }
                })).startDownload(getCurrentAdItem());
    }

    /** 控制下部 layout 隐藏 */
    public void setBottomViewVisiable(boolean isVisiable) {
        bottomLayout.setVisibility(isVisiable ? View.VISIBLE : View.GONE);
    }

    /** @return 无网络且当前为离线广告时返回true，其它返回false */
    private boolean isAdUnavailable() {
        // Any exception, including a missing ad, is logged and treated as available, so reporting
        // and the bottom bar stay enabled.
        boolean isUnavailable = false;
        try {
            boolean isNetAvailable = NetworkStateManager.getInstance().isNetworkAvailable();
            boolean isOfflineAd = getAdvertisement().mAdType == Advertisement.AdType.OFFLINE_AD;
            isUnavailable = !isNetAvailable && isOfflineAd;

        } catch (Exception e) {
            Log2.error(e.toString());
        }
        return isUnavailable;
    }

    /**
     * Created while this view is constructed and bound to that thread's Looper; messages 100 and
     * 101 each resend themselves one second later, so a loop ends only when its messages are
     * removed or, for 101, a pause or finish skips the resend.
     */
    @SuppressLint("HandlerLeak")
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    updateCountdownText(advertisement); // 更新剩余时间
                    sendEmptyMessageDelayed(100, 1000);
                    break;

                case 101:
                    // The image ends on the first message after the item counter drops below zero;
                    // a tick that arrives while paused is dropped without a resend, so resumeTimer
                    // must send the next one.
                    if (itemSecondsLeft >= 0) {
                        if (!paused) {
                            tickCountdown(); // 时间递减
                            sendEmptyMessageDelayed(101, 1000);
                        }

                    } else {
                        if (callback != null) {
                            imageAdPlaying = false;
                            callback.onAdFinished();
                        }
                    }
                    break;
            }
        }
    };

    public void setViewPlayMode(int marginRight) {
        // adCloseView's layout params must be LinearLayout params or the cast fails; only the
        // right margin changes.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) adCloseView.getLayoutParams();
        lp.rightMargin = marginRight;
        adCloseView.setLayoutParams(lp);
    }

    private void reportAdStatistics(final int index, final int failCode) {
        // Posting queues the report on this view's message queue instead of running it inside the
        // download callback.
        post(new Runnable() {
            @Override
            public void run() { // 执行在主线程
                AdExtralStatisticsUtil.reportDownloadFailure(index, failCode); // 图片广告下载失败
            }
        });
    }

    /**
     * Stored so showVipMode keeps the mute button hidden in the same mode that hides back,
     * fullscreen and mute here.
     */
    private int playMode;
    public void setPlayMode(int playMode){
        this.playMode = playMode;
        if(PlaybackUtils.isValueTwo(playMode)){
            backLayout.setVisibility(View.GONE);
            fullscreenLayout.setVisibility(View.GONE);
            muteLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Everything the overlay reports back to the player; getCurrentPosition is read as
     * milliseconds into the current item for the video countdown.
     */
    public static interface AdCallback {
        void onAdFinished();

        void onAdError();

        void onAdClick();

        int getCurrentPosition();

        void onMuteChanged(boolean isMute);

        void onFullscreenClick();

        void onVipClick();

        void onBackClick();
    }
}
