/*
 * Shows a carousel of poster pages in a pager sized from the screen width and two dimension
 * resources, with an underline indicator whose page-change listener is this view. A handler
 * advances one page every 4 seconds. The delay restarts whenever scrolling settles and is
 * cancelled while the user drags past the first page. Page selection posts ad start and end
 * reports through the same handler, tracking the one advertisement on screen. Touch code on the
 * pager and in dispatchTouchEvent keeps the parent from taking mostly horizontal swipes.
 * setAdapter must run before any page is selected, because onPageSelected reads pagerAdapter.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.alnolia.phone.advertisement.util.AdvertisementManager;
import com.alnolia.phone.data.advertisement.Advertisement;
import com.alnolia.phone.tab.recommend.ImageSizer;
import com.quavelio.kankan.R;

import java.lang.reflect.Field;

public class RecommendPosterView_line extends RelativeLayout implements ViewPager.OnPageChangeListener {

    private CustomClickViewPager viewPager;
    private CustomUnderlinePageIndicator indicator;

    // 轮播图的宽高
    private int itemWidth;
    private int itemHeight;

    /**
     * Sums of absolute horizontal and vertical movement since the last ACTION_DOWN. The pager's
     * touch listener compares them to decide whether the gesture is a horizontal swipe.
     */
    private float totalDx;
    private float totalDy;
    /**
     * Raw screen coordinates of the last point counted into the totals.
     */
    private float lastX;
    private float lastY;
    private CusomPagerAdapter pagerAdapter;

    /**
     * Quintic ease-out: with u = t - 1 the result is u^5 + 1. So t = 0 gives 0, t = 1 gives 1, and
     * t = 0.5 already gives 0.96875: most of the page travel happens early and the rest slows down
     * gently.
     */
    private static final Interpolator SCROLLER_INTERPOLATOR = new Interpolator() {
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /**
     * Created on the thread that constructs the view, so both the auto-scroll and ad-report
     * runnables run on that thread's looper.
     */
    private Handler handler = new Handler();

    /**
     * Reposts itself after each advance, so one post keeps the carousel moving every 4 seconds
     * until stopAutoScroll removes the pending run.
     */
    private Runnable autoScrollTask = new Runnable() {
        @Override
        public void run() {
            advanceItem();
            startAutoScroll();
        }
    };

    public RecommendPosterView_line(Context context) {
        super(context);
        initView(context);
    }

    public RecommendPosterView_line(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public RecommendPosterView_line(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /**
     * Binds the adapter to the pager, then hooks the indicator to that pager, moves to page 0
     * through the indicator and schedules the first automatic advance.
     */
    public void setAdapter(CusomPagerAdapter adapter) {
        pagerAdapter = adapter;
        viewPager.setAdapter(pagerAdapter);
        indicator.setViewPager(viewPager);
        setCurrentItem(0);
        startAutoScroll();

    }

    private void initView(Context context) {
        // Inflating with this view as root attaches the carousel layout directly, so the
        // findViewById calls below search inside it.
        LayoutInflater.from(getContext()).inflate(R.layout.recommend_carousel_line, this);
        viewPager = (CustomClickViewPager) findViewById(R.id.hot_carousel_pager);
        indicator = (CustomUnderlinePageIndicator) findViewById(R.id.hot_carousel_indicator);
        indicator.setFades(false);
        ImageSizer imageSizer = new ImageSizer(context);
        // ImageSizer takes the two carousel dimensions and the screen width in pixels. It returns
        // an array whose first entry becomes the width and whose second becomes the height.
        float dispW = 1f * context.getResources().getDisplayMetrics().widthPixels;
        int[] imgSize = imageSizer.computeSize(R.dimen.tab_hot_carousel_width, R.dimen.tab_hot_carousel_height, dispW);

        itemWidth = imgSize[0];
        itemHeight = imgSize[1];

        // Mutates the params object the pager already holds instead of assigning a new one.
        ViewGroup.LayoutParams params = viewPager.getLayoutParams();
        params.width = itemWidth;
        params.height = itemHeight;

        // Registers this view with the indicator, so the three page callbacks below drive
        // auto-scroll and ad reporting.
        setOnPageChangeListener(this);
        // 通过反射替换ViewPager的Scroller，以控制翻页动画时长
        try {
            // If the private field cannot be found or set, the exception is only printed and the
            // pager keeps its own scroller and timing.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);

            PosterScroller mPosterScroller = new PosterScroller(viewPager.getContext(), SCROLLER_INTERPOLATOR);
            mScroller.set(viewPager, mPosterScroller);
            // Overrides the class default of 1500 ms, so each page transition animates over 1000
            // ms whatever duration the pager requests.
            mPosterScroller.setDuration(1000);
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewPager.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d("mViewPager", "onTouch()");
                // Every event goes to the pager's gesture detector before any other handling.
                viewPager.getGestureDetector().onTouchEvent(event);
                float x = event.getRawX();
                float y = event.getRawY();

                switch (event.getAction()) {
                // No break here: ACTION_DOWN resets the totals and then runs the move logic with
                // zero deltas. That lands in the equal-totals branch and at once asks the parent
                // not to intercept.
                case MotionEvent.ACTION_DOWN:
                    totalDx = totalDy = 0f;
                    lastX = x;
                    lastY = y;
                case MotionEvent.ACTION_MOVE:
                    float dx = Math.abs(x - lastX);
                    float dy = Math.abs(y - lastY);
                    totalDx += dx;
                    totalDy += dy;
                    float total = totalDx - totalDy;
                    // Ties count as horizontal. A move of 12 px across and 5 px down gives totals
                    // 12 and 5, so the parent is told not to intercept and the pager keeps the
                    // gesture. A move of 3 across and 9 down hands control back to the parent.
                    if (totalDx > totalDy||Math.abs(totalDx - totalDy) < 0.00001f) {
                        interceptEnabled = true;
                        lastX = x;
                        lastY = y;
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                    } else {
                        interceptEnabled = false;
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // On cancel, the parent's intercept block is released only when the last
                    // decision claimed the gesture.
                    if (interceptEnabled) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }

                }
                // Returning false leaves the event to the pager's own touch handling, so swiping
                // still works.
                return false;
            }
        });
    }

    public void setCurrentItem(int position) {
        indicator.setCurrentItem(position);
    }

    public void pauseAutoScroll() {
        stopAutoScroll();
    }

    public void resumeAutoScroll() {
        startAutoScroll();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        indicator.setOnPageChangeListener(onPageChangeListener);
    }

    public void setOnViewPagerItemClick(CustomClickViewPager.OnViewPagerItemClickListener l) {
        viewPager.setOnSingleClickListener(l);
    }

    public void setTitle(String title) {
    }

    public void setMsg(String showText) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Each time a swipe or programmatic scroll settles, a new 4-second advance is scheduled.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            startAutoScroll();
        }
    }

    @Override
    public void onPageScrolled(int pos, float posOffset, int posOffsetPixels) {
        // Removes the pending advance while a scroll is under way, but only when the position is
        // above 0 with a positive offset, so drags on page 0 do not cancel it.
        if (pos > 0 && posOffset > 0 && posOffsetPixels > 0) {
            stopAutoScroll();
        }
    }

    @Override
    public void onPageSelected(int pos) {
        adType = null;
        // getRealItem maps the pager position to the adapter's underlying item; only Advertisement
        // items count as ads.
        Object imgview = pagerAdapter.getRealItem(pos);
        if (imgview != null && imgview instanceof Advertisement) {
            // The previous ad's end is reported at once, before the new ad replaces it as
            // currentAd. The start report for the new ad is posted to run later.
            if (currentAd != null) {
                AdvertisementManager.getInstance().reportAdEnd(currentAd, 0);
            }
            currentAd = (Advertisement) imgview;
            reportAdType(ReportPosterAdType.Start_PosterAd);
        } else {
            // Non-ad page: the posted task reports the end of the last ad shown, if any, and
            // clears it.
            reportAdType(ReportPosterAdType.End_PosterAd);
        }
    }

    private enum ReportPosterAdType {
        Start_PosterAd, End_PosterAd
    }

    private Advertisement currentAd = null;
    private ReportPosterAdType adType = null;

    /**
     * Reads adType when it runs, not when it was posted. If two selections happen before it runs,
     * it acts on the later type.
     */
    private Runnable adTask = new Runnable() {
        @Override
        public void run() {
            if (adType == null) {
                return;
            }

            switch (adType) {
            case Start_PosterAd:
                if (currentAd != null) {

                    AdvertisementManager.getInstance().reportAdStart(currentAd, 0);
                }
                break;
            case End_PosterAd:
                if (currentAd != null) {

                    AdvertisementManager.getInstance().reportAdEnd(currentAd, 0);
                    currentAd = null;
                }
                break;
            }
        }
    };

    /**
     * Null types are ignored. Otherwise the type is stored in a field for adTask and the report is
     * deferred to the handler.
     */
    private void reportAdType(ReportPosterAdType type) {
        if (type == null) {
            return;
        }

        adType = type;
        handler.post(adTask);

    }

    private void advanceItem() {
        // The next index is simply current + 1. ViewPager clamps an index past the last page, so
        // where the carousel ends depends on how many pages the adapter reports.
        int nextItem = viewPager.getCurrentItem() + 1;
        viewPager.setCurrentItem(nextItem);
    }

    private void stopAutoScroll() {
        // Removes every pending post of autoScrollTask from the handler.
        handler.removeCallbacks(autoScrollTask);
    }

    private void startAutoScroll() {
        handler.postDelayed(autoScrollTask, 4000L);
    }

    /**
     * Scroller that ignores the duration ViewPager passes in and always uses scrollDuration.
     */
    private class PosterScroller extends Scroller {

        private int scrollDuration = 1500;

        public PosterScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int start, int startY, int dx, int dy, int duration) {
            super.startScroll(start, startY, dx, dy, scrollDuration);
        }

        @Override
        public void startScroll(int start, int startY, int dx, int dy) {
            super.startScroll(start, startY, dx, dy, scrollDuration);
        }

        public void setDuration(int duration) {
            scrollDuration = duration;
        }
    }

    /**
     * Last horizontal-or-vertical decision from the pager's touch listener, read on ACTION_CANCEL.
     */
    private boolean interceptEnabled = true;

    private float downX;

    private float downY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            downX = event.getRawX();
            downY = event.getRawY();
            break;
        case MotionEvent.ACTION_MOVE:

            float x = event.getRawX();
            float y = event.getRawY();
            if (Math.abs(x - downX) > Math.abs(y - downY)) {
                this.getParent().requestDisallowInterceptTouchEvent(true);
            } else {
                this.getParent().requestDisallowInterceptTouchEvent(false);
            }
            break;
        case MotionEvent.ACTION_UP:
            Log.d("dispatchTouchEvent", "dispatchTouchEvent ACTION_UP");
            break;
        }

        return super.dispatchTouchEvent(event);
    }
}
