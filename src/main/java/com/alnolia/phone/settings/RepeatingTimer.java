/*
 * Calls a TimerListener at a fixed delay on the thread whose looper the timer was created on. A
 * single-thread scheduled executor runs a task that only posts a message, and the handler then
 * calls onTick, which counts ticks and stops the timer when a repeat limit is reached. The public
 * constructor passes a limit of 0, meaning unlimited, so such a timer ticks until stop or release.
 * stop swaps in a fresh executor so the timer can start again; release drops the executor for
 * good.
 */
package com.alnolia.phone.settings;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class RepeatingTimer {
    
    public RepeatingTimer(TimerListener listener, int delay) {
        init(listener, delay, 0);
    }
    
    public void start() {
        // Does nothing while already running or once a limited run has used up its count.
        if (!mIsRunning && ((mRepeatCount == 0) || (mCurrentCount < mRepeatCount))) {
            mExecutor.scheduleWithFixedDelay(mTickTask, mDelay, mDelay, TimeUnit.MILLISECONDS);
            mIsRunning = true;
        }
    }
    
    public void stop() {
        if (mIsRunning) {
            // Clearing queued messages keeps a tick posted just before stop from reaching the
            // listener afterwards.
            mHandler.removeCallbacksAndMessages(null);
            mExecutor.shutdownNow();
            // An executor cannot be reused after shutdownNow, so a new one is made for the next
            // start.
            mExecutor = Executors.newScheduledThreadPool(1);
            mIsRunning = false;
        }
    }
    
    /**
     * After this, start must not be called, because the executor is gone.
     */
    public void release() {
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
            mIsRunning = false;
        }
    }
    
    public boolean isRunning() {
        return mIsRunning;
    }
    
    @Override
    public String toString() {
        return new StringBuilder().append("[").append(getClass().getSimpleName()).append("@").append(hashCode())
                .append(" delay=").append(mDelay).append(" currentCount=").append(mCurrentCount)
                .append(" repeatCount=").append(mRepeatCount).append("]").toString();
    }
    
    static class TimerHandler extends Handler {
        
        /**
         * The weak reference keeps pending messages from holding the timer in memory.
         */
        private final WeakReference<RepeatingTimer> mOwnerRef;
        
        public TimerHandler(RepeatingTimer owner) {
            mOwnerRef = new WeakReference<RepeatingTimer>(owner);
        }
        
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TICK) {
                mOwnerRef.get().onTick();
            } else {
                super.handleMessage(msg);
            }
        }
        
    }
    
    private TimerListener mListener;
    
    private final TimerHandler mHandler = new TimerHandler(this);
    
    private ScheduledExecutorService mExecutor;
    
    /**
     * Runs on the executor thread and only posts a message, so listener callbacks run on the
     * handler's thread.
     */
    private final Runnable mTickTask = new Runnable() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(MSG_TICK);
        }
    };
    
    private int mDelay;
    
    private boolean mIsRunning;
    
    private int mCurrentCount;
    
    private int mRepeatCount;
    
    private void init(TimerListener listener, int delay, int repeatCount) {
        mListener = listener;
        mDelay = delay;
        mRepeatCount = repeatCount;
        mCurrentCount = 0;
        mIsRunning = false;
        mExecutor = Executors.newScheduledThreadPool(1);
    }
    
    private void onTick() {
        // Ticks are counted only for limited runs, so an unlimited timer's count stays 0.
        if (mRepeatCount != 0) {
            ++mCurrentCount;
        }
        mListener.onTick(this);
        // The timer stops before onFinish is called, so the listener may start it again from that
        // callback.
        if ((mRepeatCount != 0) && (mCurrentCount == mRepeatCount)) {
            stop();
            mListener.onFinish(this);
        }
    }
    
    private static final int MSG_TICK = 1;
}
