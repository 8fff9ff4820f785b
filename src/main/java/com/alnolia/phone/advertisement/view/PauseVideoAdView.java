/*
 * Shows a pause-screen advertisement as a slideshow of items inside an inflated dialog layout. On
 * its first call showAd uses the offline ad already cached in AdManager. Every later call fetches
 * a fresh ad through AdvertisementManager. Each item is resolved by AdSdkHelper, downloaded by
 * ItemDownloadTask and drawn in the GifMovieView. When an item's display time ends, the handler
 * advances currentIndex. After the last item it hides the view, clears the cached offline ad and
 * calls showAd again, so the cycle repeats with newly fetched data.
 */
package com.alnolia.phone.advertisement.view;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnolia.device.DeviceInfo;
import com.alnolia.logging.Log2;
import com.alnolia.phone.advertisement.util.AdLoadTask;
import com.alnolia.phone.advertisement.util.AdManager;
import com.alnolia.phone.advertisement.util.AdSdkHelper;
import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.advertisement.util.ItemDownloadTask;
import com.alnolia.phone.advertisement.view.gif.GifMovieView;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.WakeLockHelper;

public class PauseVideoAdView extends RelativeLayout {
    private View rootView = null;
    private Context context = null;
    private ImageView closeButton = null;
    private GifMovieView gifView = null;
    private RelativeLayout adLayout;

    /**
     * The ad being shown. loadAdData replaces it with whatever AdManager holds, so it is null
     * whenever AdManager has no offline ad.
     */
    private Advertisement advertisement = null;

    /**
     * Only the first showAd uses the already cached offline ad; every later one goes to
     * getSyncPauseAd for a new fetch.
     */
    private boolean firstShow = true;
    /**
     * Set by hideAd and cleared by showAd. A download that completes while it is true is neither
     * shown nor allowed to schedule the next item.
     */
    private boolean adClosed = false;
    private final int hideMessage = 1000;
    private final int nextMessage = 1001;
    /**
     * Seconds from AdManager.getInterval, used only as the delay before hideMessage when the ad
     * has no items.
     */
    private int displaySeconds = 0;
    /**
     * Upper bound for currentIndex, taken from AdManager's offline count rather than from the
     * length of the items array.
     */
    private int itemCount = 0;
    private int currentIndex = 0;
    private boolean enabled = true;
    /**
     * dispatchMessage is overridden instead of handleMessage, so the gate below applies to every
     * message before it is routed.
     */
    private Handler handler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            // Postpone while the screen is off, locked or the view is disabled
            if (!WakeLockHelper.isScreenOn() || isKeyguardLocked() || !enabled) {
                // Only msg.what is re-posted. A blocked message is therefore retried every second
                // until the screen is on, unlocked and the view is enabled, and nothing is dropped
                // while disabled.
                sendEmptyMessageDelayed(msg.what, 1000);
                return;
            }

            switch (msg.what) {
            // Hide, clear the cached offline ad and restart; firstShow is already false by then,
            // so showAd fetches a new ad.
            case hideMessage:
                hideAd();
                AdManager.getInstance().setOfflineAd(null);
                showAd();
                break;
            case nextMessage:
                // With itemCount 3 the index goes 0, 1, 2. At 2 the test 2 < 2 fails, so the index
                // resets to 0 and hideMessage is sent at once. The end statistic for the last item
                // is reported by hideAd rather than here.
                if (currentIndex < itemCount - 1) {
                    endPauseStatistic();
                    currentIndex++;
                    showCurrentItem();
                } else {
                    currentIndex = 0;
                    sendEmptyMessage(hideMessage);
                }
                break;
            }
        }
    };

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == closeButton) {
                hideAd();
            } else if (v == gifView) {
                // Statuses 5 and 8 leave the tap unhandled here. Any other status hands it to
                // AdvertisementManager, whose callback hides the ad when no jump follows.
                int sdkAdStatus = AdSdkHelper.checkClickable(advertisement, currentIndex, adLayout);
                switch (sdkAdStatus) {
                case 5:
                case 8:
                    break;
                default:
                    AdvertisementManager.getInstance().handleAdClick(context, advertisement, currentIndex,
                            true, new AdvertisementManager.ClickCallback() {

                                @Override
                                public void onClickHandled(boolean needJump) {
                                    if (!needJump) {
                                        hideAd();
                                    }
                                }
                            });
                    break;
                }
            }
        }
    };

    public PauseVideoAdView(Context context) {
        this(context, null);
    }

    public PauseVideoAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PauseVideoAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initViews();
    }

    private void initViews() {
        rootView = inflate(context, R.layout.advertisement_dialog, this);
        adLayout = (RelativeLayout) rootView.findViewById(R.id.dailog_lay_main);
        closeButton = (ImageView) rootView.findViewById(R.id.dailog_img_del);
        gifView = (GifMovieView) rootView.findViewById(R.id.dailog_img_show);

        resizeGifView();
    }

    private boolean isKeyguardLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) getContext().getSystemService(
                Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log2.debug("MotionEvent  " + ev.toString());
        // Taps on the close button and the ad image are routed by their screen bounds
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Raw coordinates are screen-relative, matching getLocationOnScreen. Bounds are
            // inclusive and the close button is tested first, so a point inside both goes to
            // close. Returning true consumes the ACTION_UP, so the children never receive it.
            float pointX = ev.getRawX();
            float pointY = ev.getRawY();
            int location[] = new int[2];
            int w = closeButton.getWidth();
            int h = closeButton.getHeight();
            closeButton.getLocationOnScreen(location);
            if (pointX >= location[0] && pointX <= (w + location[0]) && pointY >= location[1]
                    && pointY <= (h + location[1])) {
                clickListener.onClick(closeButton);
                return true;
            }

            location = new int[2];
            w = gifView.getWidth();
            h = gifView.getHeight();
            gifView.getLocationOnScreen(location);
            if (pointX >= location[0] && pointX <= (w + location[0]) && pointY >= location[1]
                    && pointY <= (h + location[1])) {
                clickListener.onClick(gifView);
                return true;
            }

        }
        return super.dispatchTouchEvent(ev);
    }

    private void endPauseStatistic() {
        Log2.debug("endPauseAdvertisementStatistic");
        if (advertisement != null) {
            AdvertisementManager.getInstance().reportAdEnd(advertisement, currentIndex);
        }
    }

    private void startPauseStatistic() {
        Log2.debug("startPauseAdvertisementStatistic");
        if (advertisement != null) {
            AdvertisementManager.getInstance().reportAdStart(advertisement, currentIndex);
        }
    }

    /**
     * Refreshes the ad, interval and item count from AdManager. It is called by showAd and after
     * each fetch, so these fields mirror AdManager's current state.
     */
    public void loadAdData() {
        advertisement = AdManager.getInstance().getOfflineAd();
        displaySeconds = AdManager.getInstance().getInterval();
        itemCount = AdManager.getInstance().getOfflineCount();
    }

    private boolean hasItems() {
        return advertisement != null && advertisement.items != null && advertisement.items.length > 0;
    }

    private void showCurrentItem() {
        final Advertisement.Item item = advertisement.items[currentIndex];
        // The view's context must be an Activity for this cast, and currentIndex must be within
        // the items array. For a non-SDK result, the current item's fileUrl in the array is
        // overwritten with containerId before the download.
        AdSdkHelper.loadSdkAd((Activity) getContext(), item.sdkType, new AdSdkHelper.SdkCallback() {

            @Override
            public void onSdkResult(boolean isSdkAd, String containerId, boolean isRealAd) {
                if (isSdkAd) {
                    loadAndShowItem(item, isRealAd);
                } else {
                    advertisement.items[currentIndex].fileUrl = containerId;
                    loadAndShowItem(advertisement.items[currentIndex], isRealAd);
                }
            }
        });
    }

    private void loadAndShowItem(final Advertisement.Item item, final boolean isRealAd) {
        new ItemDownloadTask(new ItemDownloadTask.ItemDownloadListener() {

            @Override
            public void onResult(int status, String filePath) {
                // Results that arrive after hideAd are ignored. An empty path shows nothing, but a
                // real ad still schedules the next item, so a failed download is skipped after its
                // display time. For a non-real ad no next message is posted, so the slideshow
                // stops advancing on that item.
                if (!adClosed) {
                    if (!TextUtils.isEmpty(filePath)) {
                        gifView.setImageSource(filePath);
                        displayAdViews();

                        int sdkType = item.sdkType;
                        AdSdkHelper.showSdkAd(adLayout, sdkType);
                    }

                    if (isRealAd) {
                        scheduleNextItem();
                    }
                }
            }
        }).startDownload(item);
    }

    private void scheduleNextItem() {
        // Example: a display time of 5 for the current index gives a 5000 ms delay.
        int showSeconds = AdManager.getInstance().getOfflineTime(currentIndex);
        handler.sendEmptyMessageDelayed(nextMessage, showSeconds * 1000);
    }

    public void showAd() {
        adClosed = false;

        loadAdData();

        // If the view is already visible, only the data is reloaded and nothing new is scheduled.
        // When there are no items, the hideMessage posted after displaySeconds is what later
        // triggers a fetch.
        if (!isAdVisible()) {
            if (firstShow) {
                firstShow = false;

                if (hasItems()) {
                    showCurrentItem();
                } else {
                    handler.sendEmptyMessageDelayed(hideMessage, displaySeconds * 1000);
                }
            } else {
                getSyncPauseAd();
            }
        }
    }

    public void hideAd() {
        // Set before removing messages so that download callbacks already in flight see the ad as
        // closed.
        adClosed = true;

        handler.removeMessages(hideMessage);
        handler.removeMessages(nextMessage);
        // SDK release, the end statistic and hiding happen only while the view is visible, so
        // calling hideAd twice reports the end once.
        if (isAdVisible()) {
            AdSdkHelper.release();
            endPauseStatistic();
            hideAdViews();
        }

    }

    public boolean isAdVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void displayAdViews() {
        closeButton.setVisibility(View.VISIBLE);
        gifView.setVisibility(View.VISIBLE);
        closeButton.bringToFront();

        setVisibility(View.VISIBLE);
        bringToFront();
        startPauseStatistic();

    }

    private void resizeGifView() {
        // Height is w minus the top and bottom margins, and width is four thirds of that height.
        // For example, w 1080 with margins 60 and 60 gives height 960 and width 1280. The display
        // width is used when DeviceInfo returns 0.
        int w = DeviceInfo.getMinScreenSize();
        if (w == 0) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            WindowManager windowManager = (WindowManager) getContext().getSystemService(
                    Context.WINDOW_SERVICE);
            if (windowManager == null || windowManager.getDefaultDisplay() == null) {
                return;
            }
            w = windowManager.getDefaultDisplay().getWidth();
        }
        if (w > 0) {

            int adViewHeight = w
                    - getResources()
                            .getDimensionPixelSize(
                                    R.dimen.controller_video_pause_ad_view_marginTop);
            adViewHeight = adViewHeight
                    - getResources().getDimensionPixelSize(
                            R.dimen.controller_video_pause_ad_view_marginBottom);

            setViewSize((adViewHeight * 4) / 3, adViewHeight, gifView);
        }
    }

    private void setViewSize(int width, int height, GifMovieView view) {
        // The existing params object is edited in place without setLayoutParams. Because this runs
        // from onFinishInflate, the values are set before the first layout pass.
        ViewGroup.LayoutParams layoutParam = view.getLayoutParams();
        layoutParam.width = width;
        layoutParam.height = height;
    }

    public void hideAdViews() {
        closeButton.setVisibility(View.GONE);
        gifView.setVisibility(View.GONE);

        setVisibility(View.GONE);

        gifView.release();
    }

    private synchronized void getSyncPauseAd() {
        // Pending timers are cleared so the previous cycle cannot advance or hide while the new ad
        // loads.
        handler.removeMessages(hideMessage);
        handler.removeMessages(nextMessage);

        // getUrls must return at least three entries for the call below.
        String[] args = AdManager.getInstance().getUrls();
        AdvertisementManager.getInstance().showPauseImageAd(args[0], args[1], args[2],
                new AdLoadTask.AdLoadListener() {

            @Override
            public void onStart() {
                currentIndex = 0;
            }

            @Override
            public void onLoaded(Advertisement ad) {
                // The fetched ad is stored in AdManager first and read back through loadAdData, so
                // the interval and item count also come from AdManager rather than from ad itself.
                AdManager.getInstance().setOfflineAd(ad);
                loadAdData();
                if (hasItems()) {
                    showCurrentItem();
                } else {
                    handler.sendEmptyMessageDelayed(hideMessage, displaySeconds * 1000);
                }
            }
        });
    }

    /**
     * The flag only gates the handler: disabling pauses the timers but does not hide the ad.
     */
    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

}
