/*
 * A SeekBar drawn and touched vertically, with its maximum at the top. Measurement and size
 * changes reach SeekBar with width and height swapped, and drawing rotates the canvas a quarter
 * turn. Touches set the progress directly from the finger's height.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 垂直音量调节.
 */
public class KankanVolumeSeekBar extends SeekBar {
    public KankanVolumeSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public KankanVolumeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KankanVolumeSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // SeekBar lays out its track as if horizontal with these swapped sizes, and onDraw then
        // rotates it.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Swaps the sizes back so that the parent gets the vertical size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        // Rotating by -90 degrees and shifting by -height maps the horizontal track onto the view
        // from bottom to top.
        c.rotate(-90);
        c.translate(-getHeight(), 0);

        super.onDraw(c);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE:
        case MotionEvent.ACTION_UP:
            // Y is inverted. For example, max 15, height 300 and y 100 give 15 - 5 = 10.
            setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
            break;
        }
        // While enabled, every event is consumed, including ones that change nothing.
        return true;
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-running the size handling with the swapped sizes moves the thumb after each change.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
