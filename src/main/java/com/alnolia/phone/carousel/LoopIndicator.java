/*
 * Draws its own row of dots on top of what the LoopPageIndicator base draws, using the inherited
 * currentPage, positionOffset and scrollState. Pager callbacks update the page fields and
 * invalidate, and onDraw maps them to a dot position.
 */
package com.alnolia.phone.carousel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.alnolia.phone.tab.recommend.view.LoopPageIndicator;
import com.quavelio.kankan.R;

/**
 * Dot indicator for a looping pager: one dot per real item, the current one at the pager position
 * modulo the real item count. With snap on, the current dot jumps only when a page is selected.
 */
public class LoopIndicator extends LoopPageIndicator {
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private int snapPage;
    private boolean snap;

    public LoopIndicator(Context context) {
        this(context, null);
    }

    public LoopIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A 3dp radius in pixels; dots sit 9dp apart, centre to centre.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        normalPaint.setColor(context.getResources().getColor(R.color.loop_indicator_normal));
        currentPaint.setColor(context.getResources().getColor(R.color.text_highlight));
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        // Keeps the snapped dot in step when the page is set directly rather than selected by a
        // swipe.
        snapPage = item;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getRealCount();
        if (count == 0) {
            return;
        }
        float gap = radius * 3;
        float width = (count - 1) * gap;
        // Centres the row: e.g. 4 dots span 3 gaps, 27dp, starting 13.5dp left of the view's
        // centre.
        float startX = (getWidth() - width) / 2f;
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(startX + i * gap, cy, radius, normalPaint);
        }
        // Without snap the dot slides with the drag: currentPage 5, offset 0.5 and 4 items give
        // 1.5.
        float current = snap ? snapPage % count : (currentPage % count) + positionOffset;
        // Sliding from the last item toward the wrapped first one, e.g. 3.4 with 4 items, would
        // draw past the last dot, so it jumps to the first.
        if (current > count - 1) {
            current = 0;
        }
        canvas.drawCircle(startX + current * gap, cy, radius, currentPaint);
    }

    @Override
    public void onPageSelected(int position) {
        // Without snap, a selection made during a drag or settle is not applied here; the base
        // class still receives it below.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            snapPage = position;
            invalidate();
        }
        super.onPageSelected(position);
    }
}
