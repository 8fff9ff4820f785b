/*
 * Shows the wall-clock time as HH:mm while the view is attached to a window. A java.util.Timer
 * thread fires at attach and then every minute, and each time posts an update Runnable to a
 * Handler. The TextView is therefore changed on the handler's thread rather than on the timer
 * thread. Detaching cancels the timer, and a later attach starts a new one.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavelio.kankan.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 时间显示view, 显示当前时间HH:mm.
 */
public class KankanTimerView extends RelativeLayout {
    
    private Context context;
    private Timer timer;
    
    private TextView timeText;
    
    /**
     * Bound to the looper of the thread that constructs the view. The timer task posts here
     * because Android views may be changed only on the thread that owns them.
     */
    private Handler handler = new Handler();
    
    public KankanTimerView(Context context) {
        super(context);
        init(context);
    }
    
    public KankanTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    public KankanTimerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startTimer();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimer();
    }
    
    private void init(Context context) {
        this.context = context;
        LayoutInflater.from(this.context).inflate(R.layout.kankan_player_timer_view, this);
        
        timeText = (TextView) findViewById(R.id.tv_timer);
    }
    
    private void startTimer() {
        if (timer == null) {
            // One timer per attach. The null check avoids a second thread if attach runs again
            // before detach.
            timer = new Timer("timer_updater");
            // With delay 0 and period 60000 ms, the first update is immediate and later ones
            // follow every minute from attach, not at minute boundaries. A new minute therefore
            // appears at the next tick.
            timer.schedule(new TimerTask() {
                private Runnable timeUpdater = new Runnable() {
                    public void run() {
                        if (timeText != null) {
                            SimpleDateFormat df = new SimpleDateFormat(
                                    "HH:mm", Locale.US);
                            String time = df.format(new Date());
                            timeText.setText(time);
                        }
                    }
                };
                public void run() {
                    // Message.obtain with a Runnable makes the handler run timeUpdater itself when
                    // the message is delivered.
                    Message.obtain(handler, timeUpdater).sendToTarget();
                }
            }, 0L, 60000L);
        }
    }
    
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            // A cancelled Timer cannot be reused, so the field is cleared and startTimer builds a
            // new one.
            timer = null;
        }
    }
}
