/*
 * Draws a one-item-wide underline that tracks the looping pager and wraps around its edge.
 * Positions come from the LoopPageIndicator fields, reduced modulo the real count in onDraw.
 * Fading state is shared between setFades, onPageScrolled and fadeRunnable: scrolling restores
 * full alpha, and once the pager rests the runnable lowers the alpha step by step until the line
 * disappears.
 */
package com.alnolia.phone.tab.recommend.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.quavelio.kankan.R;

/**
 * Underline indicator for a looping pager: the line is one real item wide and sits at the pager
 * position modulo the real item count (CusomPagerAdapter.getRealCount()).
 */
public class CustomUnderlinePageIndicator extends LoopPageIndicator {
    private static final int FADE_DELAY = 300;
    private static final int FADE_LENGTH = 400;
    private static final int FADE_STEP = 30;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean fades = true;

    private final Runnable fadeRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops if fading was turned off after this run was posted.
            if (!fades) {
                return;
            }
            // Each step removes 255 * 30 / 400 = 19 in integer math. From 255 the alpha reaches 0
            // on the 14th step, about 420 ms after the 300 ms delay.
            int alpha = Math.max(paint.getAlpha() - 255 * FADE_STEP / FADE_LENGTH, 0);
            paint.setAlpha(alpha);
            invalidate();
            if (alpha > 0) {
                postDelayed(this, FADE_STEP);
            }
        }
    };

    public CustomUnderlinePageIndicator(Context context) {
        this(context, null);
    }

    public CustomUnderlinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(context.getResources().getColor(R.color.text_highlight));
    }

    public void setFades(boolean fades) {
        // Only a real change acts. Turning fades off cancels any pending step and restores full
        // alpha; turning them on schedules the fade.
        if (fades != this.fades) {
            this.fades = fades;
            removeCallbacks(fadeRunnable);
            if (fades) {
                postDelayed(fadeRunnable, FADE_DELAY);
            } else {
                paint.setAlpha(0xFF);
                invalidate();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getRealCount();
        // With no real items nothing is drawn; this also avoids dividing by zero and taking a
        // modulo by zero below.
        if (count == 0) {
            return;
        }
        int paddingLeft = getPaddingLeft();
        float pageWidth = (getWidth() - paddingLeft - getPaddingRight()) / (1f * count);
        int realPage = currentPage % count;
        // Example: width 300 with no padding and 3 real items gives pageWidth 100. currentPage 5
        // gives realPage 2, and an offset of 0.5 gives left 250 and right 350. That leaves an
        // overflow of 50, drawn again from 0 to 50.
        float left = paddingLeft + pageWidth * (realPage + positionOffset);
        float right = left + pageWidth;
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        canvas.drawRect(left, top, right, bottom, paint);
        // Sliding from the last real item back to the first: the part past the right edge is
        // drawn from the left edge.
        float overflow = right - (getWidth() - getPaddingRight());
        if (overflow > 0) {
            canvas.drawRect(paddingLeft, top, paddingLeft + overflow, bottom, paint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (fades) {
            removeCallbacks(fadeRunnable);
            // A moving page shows the line at full alpha. A resting page that is not being dragged
            // schedules the fade again.
            if (positionOffsetPixels > 0) {
                paint.setAlpha(0xFF);
            } else if (scrollState != ViewPager.SCROLL_STATE_DRAGGING) {
                postDelayed(fadeRunnable, FADE_DELAY);
            }
        }
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // Jumps straight to the new page only when the pager is idle, as with a direct
        // setCurrentItem. During a scroll, onPageScrolled already moves the line.
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            positionOffset = 0;
            invalidate();
        }
        super.onPageSelected(position);
    }
}
