/*
 * A GridView in which a long-pressed tile can be dragged to a new position. dispatchTouchEvent
 * records the pressed position, copies the tile into a bitmap and arms longPressRunnable. If the
 * finger stays on the tile for dragResponseMS, the tile is hidden and the copy floats in a
 * separate window added through WindowManager. While dragging, onTouchEvent moves that window.
 * When the finger enters another tile, the adapter moves the item and the shifted tiles are
 * animated; near the top or bottom edge the grid auto-scrolls. The adapter must implement
 * ChannelMoveListener and is also cast to ChannelAdapter. Tiles of six fixed channel types can
 * neither start a drag nor receive one.
 */
package com.alnolia.phone.tab.channel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.quavelio.kankan.R;

import java.util.LinkedList;
import java.util.List;

public class DragGridView extends GridView {

	private WindowManager windowManager;// windowManager
	private WindowManager.LayoutParams windowParams;// item layoutparams of the
													// windowManager
	private int downPosition;// position of the pressed item, follows it while dragging
	private int itemOffsetY;// offset of clicked item y
	private int itemOffsetX;

	/**
	 * Screen coordinate minus view coordinate at the press; adding it converts grid positions into
	 * positions for the floating window.
	 */
	private int rawOffsetY;
	private int rawOffsetX;

	private int statusBarHeight;// height of status bar
	private int downX;
	private int downY;
	private int moveX;
	private int moveY;
	private int upScrollBound;// boundary of the top
	private int downScrollBound;// boundary of the bottom
	private int horizontalSpacing;
	/**
	 * Milliseconds the finger must rest on a tile before a drag starts.
	 */
	private long dragResponseMS = 1000;
	private int numColumns;
	private int columnWidth;
	private boolean isDragging = false;
	private View dragItemView = null;
	/**
	 * Has no initializer, so a value set through setNumColumns while the superclass constructor
	 * runs survives, and the constructor falls back to AUTO_FIT only when no such call happened.
	 */
	private boolean numColumnsSet;

	private ImageView dragImageView;
	private Bitmap dragBitmap;
	private Vibrator vibrator;
	private ChannelMoveListener dragAdapter;

	public DragGridView(Context context) {
		this(context, null);
	}

	public DragGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		statusBarHeight = getStatusBarHeight(context);
		if (!numColumnsSet) {
			numColumns = AUTO_FIT;
		}
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// super.setAdapter runs first, so the grid already holds a non-conforming adapter when the
		// exception is thrown.
		if (adapter instanceof ChannelMoveListener) {
			this.dragAdapter = (ChannelMoveListener) adapter;
		} else {
			throw new IllegalStateException(
					"the adapter must be implements DragGridAdapter");
		}
	}

	@Override
	public void setNumColumns(int numColumns) {
		super.setNumColumns(numColumns);
		numColumnsSet = true;
		this.numColumns = numColumns;
	}

	@Override
	public void setColumnWidth(int columnWidth) {
		super.setColumnWidth(columnWidth);
		this.columnWidth = columnWidth;
	}

	@Override
	public void setHorizontalSpacing(int horizontalSpacing) {
		super.setHorizontalSpacing(horizontalSpacing);
		this.horizontalSpacing = horizontalSpacing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Resolves AUTO_FIT into a column count for this class's own use; the value given to
		// GridView is left unchanged. Example: 1000 px wide after padding, columnWidth 300,
		// spacing 60 gives 3 columns, but 3*300+2*60=1020 is more than 1000, so 2 are used.
		// Without a columnWidth, 2 columns are assumed.
		if (numColumns == AUTO_FIT) {
			int numFittedColumns = 1;
			if (columnWidth > 0) {
				final int requestedWidth = Math.max(MeasureSpec.getSize(widthMeasureSpec)
						- getPaddingLeft() - getPaddingRight(), 0);
				int columns = requestedWidth / columnWidth;
				if (columns > 0) {
					// shrink until the columns plus the spacing between them fit
					while (columns != 1
							&& columnWidth * columns
									+ (columns - 1) * horizontalSpacing > requestedWidth) {
						columns--;
					}
					numFittedColumns = columns;
				}
			} else {
				numFittedColumns = 2;
			}
			numColumns = numFittedColumns;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setDragResponseMS(long dragResponseMS) {
		this.dragResponseMS = dragResponseMS;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Sees every event before onTouchEvent and always passes it on; it only arms or cancels
		// the long press and the auto-scroll.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = (int) ev.getX();
			downY = (int) ev.getY();
			downPosition = pointToPosition(downX, downY);
			if (downPosition != INVALID_POSITION) {
				ChannelItem channelItem = ((ChannelAdapter) getAdapter())
						.getChannelItem(downPosition);
				// Pressing a fixed-type tile exits before the long press is armed, so that tile
				// never starts a drag.
				if (channelItem.channel_type.equals("joke")
						|| channelItem.channel_type.equals("yule")
						|| channelItem.channel_type.equals("beauty")
						|| channelItem.channel_type.equals("video")
						|| channelItem.channel_type.equals("ranking")
						|| channelItem.channel_type.equals("life")) {
					isDragging = false;
					break;
				}
			}
			if (downPosition == INVALID_POSITION) {
				handler.removeCallbacks(longPressRunnable);
				return super.dispatchTouchEvent(ev);
			}
			handler.postDelayed(longPressRunnable, dragResponseMS);
			// Child index is the adapter position minus the first visible position.
			dragItemView = getChildAt(downPosition - getFirstVisiblePosition());
			itemOffsetY = downY - dragItemView.getTop();
			itemOffsetX = downX - dragItemView.getLeft();
			rawOffsetY = (int) (ev.getRawY() - downY);
			rawOffsetX = (int) (ev.getRawX() - downX);

			// Auto-scroll zones are the top and bottom fifths; for a height of 1000 the bounds are
			// 200 and 800.
			upScrollBound = getHeight() / 5;
			downScrollBound = getHeight() * 4 / 5;
			dragItemView.setDrawingCacheEnabled(true);
			// The bitmap is copied because the drawing cache is destroyed on the next line.
			dragBitmap = Bitmap.createBitmap(dragItemView.getDrawingCache());
			dragItemView.destroyDrawingCache();

			break;
		case MotionEvent.ACTION_MOVE:
			// These locals hide the moveX/moveY fields; the fields change only during a drag, in
			// onTouchEvent.
			int moveX = (int) ev.getX();
			int moveY = (int) ev.getY();
			// Leaving the pressed tile before the delay ends cancels the pending drag.
			if (downPosition == INVALID_POSITION
					|| !isPointInView(dragItemView, moveX, moveY)) {
				handler.removeCallbacks(longPressRunnable);
			}

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			handler.removeCallbacks(longPressRunnable);
			handler.removeCallbacks(scrollRunnable);
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The view's left and top are in parent coordinates, the same space as the event's getX/getY;
	 * edges count as inside, and a null view gives false.
	 */
	private boolean isPointInView(View view, int touchX, int touchY) {
		if (view != null) {
			int viewLocation[] = new int[2];
			viewLocation[0] = view.getLeft();
			viewLocation[1] = view.getTop();
			int x = viewLocation[0];
			int y = viewLocation[1];
			if (((touchX >= x) && (touchX <= (x + view.getWidth())))
					&& ((touchY >= y) && (touchY <= (y + view.getHeight())))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// While a drag is active every event is consumed, so the grid neither scrolls nor clicks
		// on its own.
		if (isDragging && dragImageView != null) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE:
				moveX = (int) ev.getX();
				moveY = (int) ev.getY();
				// 拖动item
				updateDrag(moveX, moveY);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				stopDrag();
				isDragging = false;
				break;
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Example: a press at grid (150,220) on a tile whose top-left is (100,200), with raw offset
	 * (0,300) and a status bar of 50, places the window at (100,450). The flags keep the window
	 * from taking focus or touches, so events keep reaching the grid.
	 */
	private void showDragView(Bitmap bitmap, int startX, int startY) {
		windowParams = new WindowManager.LayoutParams();
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;

		windowParams.x = startX - itemOffsetX + rawOffsetX;
		windowParams.y = startY - itemOffsetY + rawOffsetY - statusBarHeight;
		windowParams.alpha = 0.55f;
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		dragImageView = new ImageView(getContext());
		dragImageView.setImageBitmap(bitmap);
		windowManager.addView(dragImageView, windowParams);
	}

	private void removeDragView() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}

	/**
	 * Each move updates the icons, moves the window, checks for a drop target, and restarts
	 * auto-scroll.
	 */
	private void updateDrag(int moveX, int moveY) {
		updateItemIcons();
		windowParams.x = moveX - itemOffsetX + rawOffsetX;
		windowParams.y = moveY - itemOffsetY + rawOffsetY - statusBarHeight;
		windowManager.updateViewLayout(dragImageView, windowParams);
		handleDragOver(moveX, moveY);
		handler.removeCallbacks(scrollRunnable);
		handler.post(scrollRunnable);
	}

	/**
	 * On every move, visible fixed-type tiles are given their pressed icon.
	 */
	private void updateItemIcons() {
		int size = getChildCount();
		for (int i = 0; i < size; i++) {
			ChannelItem channelItem = ((ChannelAdapter) getAdapter())
					.getChannelItem(getFirstVisiblePosition() + i);
			if (channelItem.channel_type.equals("joke")
					|| channelItem.channel_type.equals("yule")
					|| channelItem.channel_type.equals("beauty")
					|| channelItem.channel_type.equals("video")
					|| channelItem.channel_type.equals("life")
					|| channelItem.channel_type.equals("ranking")) {
				View itemView = getChildAt(i);
				ImageView iconView = (ImageView) itemView
						.findViewById(R.id.channel_imageview);
				iconView.setImageResource(getChannelIconRes(channelItem.channel_type));
			}

		}
	}

	/**
	 * Any type other than the six listed maps to the generic channel icon.
	 */
	private int getChannelIconRes(String type) {
		return type.equals("joke") ? R.drawable.icon_channel_joke_pressed
				: type.equals("yule") ? R.drawable.icon_channel_entertainment_pressed
						: type.equals("beauty") ? R.drawable.icon_channel_girls_pressed
								: type.equals("video") ? R.drawable.icon_channel_news_pressed
										: type.equals("life") ? R.drawable.icon_channel_life_pressed
												: type.equals("ranking") ? R.drawable.icon_channel_rank_pressed
														: R.drawable.icon_channel_else;
	}

	/**
	 * Nothing happens while the finger is on the dragged tile's own slot, on no tile, or while a
	 * shift animation runs. onItemMove reorders the data and onItemRemove(position) hides the
	 * dragged item at its new slot and refreshes the grid. The animation waits for the next
	 * pre-draw so that it works on the re-laid-out children, and only then does downPosition
	 * follow the item.
	 */
	private void handleDragOver(int moveX, int moveY) {
		final int position = pointToPosition(moveX, moveY);
		if (position != downPosition && position != INVALID_POSITION
				&& canReorder) {
			ChannelItem channelItem = ((ChannelAdapter) getAdapter())
					.getChannelItem(position);
			if (channelItem.channel_type.equals("joke")
					|| channelItem.channel_type.equals("yule")
					|| channelItem.channel_type.equals("beauty")
					|| channelItem.channel_type.equals("video")
					|| channelItem.channel_type.equals("life")
					|| channelItem.channel_type.equals("ranking")) {
				return;
			}
			dragAdapter.onItemMove(downPosition, position);
			dragAdapter.onItemRemove(position);
			ViewTreeObserver observer = getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					observer.removeOnPreDrawListener(this);
					animateShift(downPosition, position);
					downPosition = position;
					return true;
				}
			});
		}
	}

	/**
	 * Moves the target from the start offsets to the end offsets on both axes at once.
	 */
	private com.nineoldandroids.animation.AnimatorSet buildTranslateAnimator(View target,
			float startLeft, float endLeft, float startTop, float endTop) {

		com.nineoldandroids.animation.ObjectAnimator animatorX = com.nineoldandroids.animation.ObjectAnimator.ofFloat(target,
				"translationX", new float[] { startLeft, endLeft });
		com.nineoldandroids.animation.ObjectAnimator animatorY = com.nineoldandroids.animation.ObjectAnimator.ofFloat(target,
				"translationY", new float[] { startTop, endTop });

		com.nineoldandroids.animation.AnimatorSet mAnimationSet = new com.nineoldandroids.animation.AnimatorSet();
		mAnimationSet.playTogether(animatorX, animatorY);

		return mAnimationSet;
	}

	/**
	 * Each shifted view already sits in its new slot, so it starts at the offset of its old slot
	 * and animates to zero. Forward, with 4 columns, first 1 and last 6: pos 3 ends a row, so it
	 * starts one row lower and three widths left; pos 1, 2, 4 and 5 start one width to the right.
	 * Backward, a view in column 0 starts one row higher and three widths right. numColumns must
	 * be positive here.
	 */
	private void animateShift(int first, int last) {
		boolean isForward = last > first;
		List<com.nineoldandroids.animation.Animator> animations = new LinkedList<com.nineoldandroids.animation.Animator>();
		if (isForward) {
			for (int pos = first; pos < last; pos++) {
				View view = getChildAt((pos - getFirstVisiblePosition()));

				System.out.println(pos);
				if ((pos + 1) % numColumns == 0) {
					animations.add(buildTranslateAnimator(view, -view.getWidth()
							* (numColumns - 1), 0, view.getHeight(), 0));
					
				} else {
					animations.add(buildTranslateAnimator(view, view.getWidth(), 0, 0,
							0));
				}
			}
		} else {
			for (int pos = first; pos > last; pos--) {
				View view = getChildAt((pos - getFirstVisiblePosition()));
				if ((pos + numColumns) % numColumns == 0) {
					animations.add(buildTranslateAnimator(view, view.getWidth()
							* (numColumns - 1), 0, -view.getHeight(), 0));
				} else {
					animations.add(buildTranslateAnimator(view,
							-view.getWidth(), 0, 0, 0));
				}
			}
		}
		com.nineoldandroids.animation.AnimatorSet mAnimationSet = new com.nineoldandroids.animation.AnimatorSet();
		mAnimationSet.playTogether(animations);
		// Shifts last 300 ms, and canReorder stays false until they end, so a new target is
		// ignored mid-animation.
		mAnimationSet.setDuration(300L);
		mAnimationSet.setInterpolator(new AccelerateDecelerateInterpolator());

		// reordering is blocked while the shift animation runs
		mAnimationSet.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter() {

			@Override
			public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
				canReorder = false;
			}

			@Override
			public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
				canReorder = true;
			}
		});

		mAnimationSet.start();
	}

	private boolean canReorder = true;

	/**
	 * Shows the tile at its final slot, clears the hidden position through onItemRemove(-1), and
	 * removes the floating window.
	 */
	private void stopDrag() {
		View view = getChildAt(downPosition - getFirstVisiblePosition());
		if (view != null) {
			view.setVisibility(View.VISIBLE);
		}
		dragAdapter.onItemRemove(-1);
		removeDragView();
	}

	/****** handler ******/
	private Handler handler = new Handler();

	/**
	 * Runs only if the press was not cancelled within dragResponseMS: it vibrates for 50 ms, hides
	 * the original tile, and shows the copy at the press point.
	 */
	private Runnable longPressRunnable = new Runnable() {
		@Override
		public void run() {
			if (dragItemView != null) {
				isDragging = true;
				vibrator.vibrate(50);// 震动
				dragItemView.setVisibility(View.INVISIBLE);
				showDragView(dragBitmap, downX, downY);
			}

		}
	};

	/**
	 * While the finger is below downScrollBound the grid scrolls 40 px down every 25 ms, and above
	 * upScrollBound 40 px up; in between, the loop stops. Example: height 1000, finger at y 850
	 * scrolls down.
	 */
	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (getFirstVisiblePosition() == 0
					|| getLastVisiblePosition() == getCount() - 1) {
				handler.removeCallbacks(scrollRunnable);
			}
			int speed = 0;
			if (moveY > downScrollBound) {
				speed = 40;
				handler.postDelayed(scrollRunnable, 25);
			} else if (moveY < upScrollBound) {
				speed = -40;
				handler.postDelayed(scrollRunnable, 25);
			} else {
				speed = 0;
				handler.removeCallbacks(scrollRunnable);
			}
			smoothScrollBy(speed, 10);
		}
	};

	/**
	 * Uses the top of the visible display frame. That is 0 before the window is laid out, for
	 * example during construction, and then the internal status_bar_height dimension is read by
	 * reflection; if that fails the result stays 0. The context must be an Activity or the cast
	 * throws.
	 */
	private static int getStatusBarHeight(Context context) {
		Rect frame = new Rect();
		((Activity) context).getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		int statusHeight = frame.top;
		if (statusHeight == 0) {
			try {
				Class<?> localClass = Class.forName("com.android.internal.R$dimen");
				Object localObject = localClass.newInstance();
				int i = Integer.parseInt(localClass.getField("status_bar_height")
						.get(localObject).toString());
				statusHeight = context.getResources().getDimensionPixelSize(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return statusHeight;
	}
}
