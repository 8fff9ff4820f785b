/*
 * A tap-to-toggle lock control whose locked state is the view's selected state. Each click flips
 * that state and reports the new value to the LockStateListener. Visibility goes through a
 * Handler: show() makes the view visible and hides it after three seconds, unless another show
 * call moves that deadline. The click listener and icon are wired in onFinishInflate, so they
 * exist only when the view is inflated from XML.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quavelio.kankan.R;

public class KankanLockView extends RelativeLayout {

    public interface LockStateListener {
        public void onLockStateChanged(boolean locked);
    }

    private LockStateListener callback;

    private ImageView lockIcon;

    public KankanLockView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KankanLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KankanLockView(Context context) {
        super(context);
    }

    private void initViews() {
        lockIcon = (ImageView) findViewById(R.id.iv_lock);

        // The whole view is the click target. setLockMode runs before the callback, so a listener
        // that calls isLocked sees the new state.
        setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isLocked()) {
                    setLockMode(false);
                    if (callback != null)
                        callback.onLockStateChanged(false);
                } else {
                    setLockMode(true);
                    if (callback != null)
                        callback.onLockStateChanged(true);
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initViews();
    }

    public void show() {
        showFor(3000);
    }

    /**
     * Shows the view now and replaces any pending hide. A duration of zero or less leaves it
     * visible until hide() is called. For example, two show() calls one second apart hide the view
     * three seconds after the second.
     */
    public void showFor(int duration) {
        handler.sendEmptyMessage(VIEW_SHOW);
        // Removing after queuing the show drops an earlier delayed hide, and also an immediate
        // hide from hide() that is still waiting in the queue.
        handler.removeMessages(VIEW_HIDE);

        if (duration > 0) {
            Message msg = handler.obtainMessage(VIEW_HIDE);
            handler.sendMessageDelayed(msg, duration);
        }
    }

    private static final int VIEW_SHOW = 101;
    private static final int VIEW_HIDE = 102;
    /**
     * Without a Looper argument the handler binds to the looper of the thread that constructs the
     * view, so visibility changes run on that thread.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case VIEW_SHOW:
                setVisibility(View.VISIBLE);
                break;
            case VIEW_HIDE:
                // GONE releases the view's space in the layout, unlike INVISIBLE.
                setVisibility(View.GONE);
                break;
            default:
                break;
            }
        }
    };

    public void hide() {
        handler.sendEmptyMessage(VIEW_HIDE);
    }

    /**
     * Does not notify the callback; only a click does.
     */
    public void setLockMode(boolean locked) {
        setSelected(locked);
    }

    public boolean isLocked() {
        return isSelected();
    }

    public void setCallback(LockStateListener callback) {
        this.callback = callback;
    }
}
