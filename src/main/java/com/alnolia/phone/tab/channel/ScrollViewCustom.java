/*
 * A HorizontalScrollView that tells a listener when a drag or fling has come to rest. When the
 * finger lifts, onTouchEvent records scrollX and posts scrollStopRunnable. The runnable re-posts
 * itself every scrollDelay ms until scrollX stops changing, then reports whether the view rests at
 * the start, end or middle, and whether the first and last items of its inner ViewGroup are more
 * than half scrolled past. contentWidth is computed once and cached.
 */
package com.alnolia.phone.tab.channel;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

public class ScrollViewCustom extends HorizontalScrollView {
	private OnScrollStopListener scrollStopListener;

	/**
	 * Polls until scrolling stops. If scrollX is unchanged since the last run, the scroll counts
	 * as stopped; otherwise the position is recorded and checked again scrollDelay (100 ms) later.
	 * Polling starts when the finger is lifted (see onTouchEvent).
	 */
	private Runnable scrollStopRunnable = new Runnable() {

		@Override
		public void run() {
			int currentX = getScrollX();

			if (lastScrollX == currentX) {
				if (scrollStopListener != null) {
					scrollStopListener.onScrollStopped();
					Rect drawingRect = new Rect();
					getDrawingRect(drawingRect);

					// Compares against the cached contentWidth, which computeContentWidth fills
					// further down in this same run.
					if (getScrollX() == 0) {
						scrollStopListener.onScrollToStart();
					} else if (contentWidth + getPaddingLeft()
							+ getPaddingRight() == drawingRect.right) {
						scrollStopListener.onScrollToEnd();
					} else {
						scrollStopListener.onScrollMiddle();
					}

					// The single child must be a ViewGroup or the cast throws; the item checks run
					// only when it holds at least two items.
					ViewGroup linearLyaoutInside = (ViewGroup) getChildAt(0);
					int insideSize = linearLyaoutInside.getChildCount();
					if (insideSize > 1) {
						int firstVisibleWidth = linearLyaoutInside.getChildAt(0)
								.getWidth();
						// Example: with a first item 200 wide, scrollX 120 reports true.
						if (getScrollX() > firstVisibleWidth / 2) {
							scrollStopListener.onFirstItemPassed(true);
						} else {
							scrollStopListener.onFirstItemPassed(false);
						}
						int lastVisibleWidth = linearLyaoutInside.getChildAt(
								insideSize - 1).getWidth();
						computeContentWidth();
						// Example: contentWidth 1200 and a last item 200 wide; a right edge beyond
						// 1100 reports false.
						if (drawingRect.right > contentWidth - lastVisibleWidth
								/ 2) {
							scrollStopListener.onLastItemPassed(false);
						} else {
							scrollStopListener.onLastItemPassed(true);
						}
					}
				}
			} else {
				lastScrollX = getScrollX();
				ScrollViewCustom.this.postDelayed(scrollStopRunnable,
						scrollDelay);
			}

		}
	};
	private int scrollDelay = 100;
	private int lastScrollX;

	public ScrollViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private int contentWidth = 0;

	/**
	 * Sums the widths of the direct children once and keeps the total while it is positive, so
	 * later layout changes are not picked up.
	 */
	private void computeContentWidth() {
		if (contentWidth <= 0) {
			for (int i = 0; i < getChildCount(); i++) {
				contentWidth += getChildAt(i).getWidth();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only ACTION_UP starts polling; a fling keeps moving after the lift, and polling waits
		// until it ends.
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			lastScrollX = getScrollX();
			postDelayed(scrollStopRunnable, scrollDelay);
		}
		return super.onTouchEvent(ev);
	}

	public void setOnScrollStopListner(OnScrollStopListener listner) {
		this.scrollStopListener = listner;
	}

	/**
	 * Notified when the horizontal scrolling has stopped.
	 */
	public interface OnScrollStopListener {
		public void onScrollStopped();

		public void onScrollMiddle();

		public void onScrollToStart();

		public void onScrollToEnd();

		public void onLastItemPassed(boolean isLast);

		public void onFirstItemPassed(boolean isFirst);
	}
}
