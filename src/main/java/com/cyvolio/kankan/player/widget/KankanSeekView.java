/*
 * A centered overlay that turns accumulated drag distance into a target playback position. It
 * shows the forward or rewind status with the current and total times, and hides itself shortly
 * after the last movement. A caller sets the range with setRange, feeds drag deltas to seekBy, and
 * then reads and clears the result with consumeSeekPosition. Each accepted move shows the view,
 * notifies the gesture listener through the Handler, and replaces the pending hide with one due a
 * second later.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;
import com.cyvolio.kankan.player.core.KankanControllerViewLarge;
import com.cyvolio.kankan.player.playerutils.PlaybackUtils;

public class KankanSeekView extends RelativeLayout {
    private static final int STATE_IDLE = 0;
    private static final int STATE_SEEKING_FORWARD = 1;
    private static final int STATE_SEEKING_BACKWARD = 2;
    
    private Context context;
    private RelativeLayout statusLayout;
    private TextView fastForwardText;
    private TextView rewindText;
    
    private TextView currentPositionText;
    private TextView totalPositionText;
    
    private Animation fadeOutAnimation;
    
    // 最小滑动距离
    private float touchSlop;

    private KankanControllerViewLarge.GestureChangeListener gestureListener;
    
    /**
     * Remembers the last shown direction, so the status texts are toggled only when the direction
     * flips. setRange and consumeSeekPosition return it to idle.
     */
    private volatile int state = STATE_IDLE;
    // 尝试滑动的范围
    private int startPosition = -1;
    /**
     * Positions are in milliseconds. All three stay -1 between consumeSeekPosition and the next
     * setRange.
     */
    private int endPosition = -1;
    // 累积滑动达到的位置
    private int seekPosition = -1;
    
    public KankanSeekView(Context context) {
        super(context);
        init(context);
    }
    
    public KankanSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public KankanSeekView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    /**
     * The status and time views are looked up here, which runs only for XML inflation. seekBy and
     * setRange use them.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        statusLayout 
                = (RelativeLayout) findViewById(R.id.layout_seek_status);
        fastForwardText 
                = (TextView) findViewById(R.id.tv_seek_status_fastforward);
        rewindText 
                = (TextView) findViewById(R.id.tv_seek_status_rewind);
        currentPositionText 
                = (TextView) findViewById(R.id.tv_seek_current_position);
        totalPositionText 
                = (TextView) findViewById(R.id.tv_seek_total_position);
        
    }
    
    private void init(Context context) {
        this.context = context;
        // The layout is inflated without a root and added at wrap-content size, centered in this
        // view, so the panel sits in the middle whatever this view's size.
        View inflate = LayoutInflater.from(this.context).inflate(
                R.layout.kankan_player_seek_view, null);
        RelativeLayout.LayoutParams rlp = new 
                        RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(inflate, rlp);
        
        // Drags shorter than this in total are accumulated and not applied until they reach it.
        touchSlop = ViewConfiguration.get(this.context).getScaledTouchSlop();
        
        // Fades to half opacity over 300 ms, and onAnimationEnd then sets the view GONE.
        fadeOutAnimation = new AlphaAnimation(1.0f, 0.5f);
        fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
        fadeOutAnimation.setDuration(300L);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                setVisibility(GONE);
            }
        });
    }
    
    private float accumulatedDistance = 0.0f;
    /**
     * Once the accumulated distance reaches touchSlop, distance divided by factor is scaled by
     * 120000 ms and added to seekPosition. For example, 30 px with factor 600 moves the position
     * by 6000 ms, and negative distance rewinds. setRange must come first, since it sets the
     * starting seekPosition.
     */
    public void seekBy(float distance, float factor) {
        accumulatedDistance += distance;
        if (Math.abs(accumulatedDistance) >= touchSlop) {
            seekPosition = (int) (accumulatedDistance / factor * 120000.0f + seekPosition);
            
            // Direction is judged against the position where the seek started, not against the
            // previous step.
            if (seekPosition > startPosition) {
                // fastforward
                if (state != STATE_SEEKING_FORWARD) {
                    state = STATE_SEEKING_FORWARD;
                    if (rewindText.getVisibility() == View.VISIBLE) {
                        rewindText.setVisibility(INVISIBLE);
                    }
                    if (fastForwardText.getVisibility() != View.VISIBLE) {
                        fastForwardText.setVisibility(VISIBLE);
                    }
                }
            } else {
                // rewind
                if (state != STATE_SEEKING_BACKWARD) { // backward
                    state = STATE_SEEKING_BACKWARD;
                    if (fastForwardText.getVisibility() == View.VISIBLE) {
                        fastForwardText.setVisibility(INVISIBLE);
                    }
                    if (rewindText.getVisibility() != View.VISIBLE) {
                        rewindText.setVisibility(VISIBLE);
                    }
                }
            }

            // Clamps to 0 and to two seconds before the end. For example, endPosition 60000 caps
            // the position at 58000, and an endPosition of 2000 or less forces it to 0.
            if (seekPosition < 0) {
                seekPosition = 0;
            } else {
                int lastPosition = endPosition - 2000;
                if (lastPosition <= 0) {
                    seekPosition = 0;
                } else {
                    if (seekPosition >= lastPosition) { // last 2 seconds
                        seekPosition = lastPosition;
                    }
                }
            }
            currentPositionText.setText(PlaybackUtils.formatTime(seekPosition));

            // Cleared so that the next step must cross touchSlop again.
            accumulatedDistance = 0.0f;
            
            scheduleHide();
        }
    }
    
    /**
     * Invalid ranges (a negative bound, or start after end) are ignored and keep the previous
     * values. A valid range moves the seek position back to the start.
     */
    public void setRange(int startPosition, int endPosition) {
        if (startPosition < 0 || endPosition < 0 
                || startPosition > endPosition) {
            return;
        }

        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.seekPosition = this.startPosition;
        this.state = STATE_IDLE;
        
        totalPositionText.setText(PlaybackUtils.formatTime(this.endPosition));
    }
    
    /**
     * Returns the last clamped position, or -1 when no range was set. It then clears all state, so
     * a new gesture starts with setRange.
     */
    public int consumeSeekPosition() {
        int out = seekPosition;
        
        accumulatedDistance = 0.0f;
        
        startPosition = -1;
        endPosition = -1;
        seekPosition = -1;
        
        state = STATE_IDLE;
        
        return out;
    }
    
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case VIEW_SHOW:
                if (gestureListener != null) {
                    gestureListener.onGestureChanged();
                }
                setVisibility(View.VISIBLE);
                break;
            case VIEW_HIDE:
                clearAnimation();
                // An arg1 equal to DEFAULT_VIEW_HIDE_TIME marks an immediate hide; any other value
                // fades the view out first. clearAnimation stops a fade that is already running.
                if (msg.arg1 == DEFAULT_VIEW_HIDE_TIME) {
                    setVisibility(View.GONE);
                } else {
                    startAnimation(fadeOutAnimation);
                }
                break;
            }
        };
    };
    
    private static final int VIEW_SHOW = 0;
    private static final int VIEW_HIDE = 1;
    
    private static final int DEFAULT_VIEW_HIDE_TIME = 100;
    private void scheduleHide() {
        // Keeps the overlay up for one second after the last accepted step.
        showThenHide(1000);
    }
    
    private void showThenHide(int duration) {
        handler.sendEmptyMessage(VIEW_SHOW);
        handler.removeMessages(VIEW_HIDE);
        if (duration > 0) {
            Message msg = handler.obtainMessage(VIEW_HIDE);
            // The timed hide after movement is immediate, without the fade.
            msg.arg1 = DEFAULT_VIEW_HIDE_TIME;
            handler.sendMessageDelayed(msg, duration);
        }
    }

    public void hideStatus(boolean immediate) {
        // Queued without delay. When immediate is false, arg1 stays at the obtained message's 0,
        // so the view fades out. Pending timed hides are not removed.
        Message msg = handler.obtainMessage(VIEW_HIDE);
        if (immediate) {
            msg.arg1 = DEFAULT_VIEW_HIDE_TIME;
        }
        handler.sendMessage(msg);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setOnGuestureChangeListener(KankanControllerViewLarge.GestureChangeListener listener) {
        gestureListener = listener;
    }
}
