/*
 * Draws a CheckBox as a sliding switch made from bitmaps, and keeps its own state instead of the
 * CheckBox state. The private checked flag puts the thumb at the left rest position when true, and
 * isChecked and the listeners report its inverse. Taps and drags start animateTo, which steps the
 * thumb until it reaches a rest position. The state then changes through setCheckedDelayed and
 * setChecked, which move the thumb, swap its image and notify both listeners. onDraw clips a
 * sliding track bitmap to the mask shape and draws the thumb over it.
 */
package com.cyvolio.kankan.player.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.quavelio.kankan.R;

// 弹幕开关按钮
public class CheckSwitchButton extends CheckBox {
	private final int opaqueAlpha = 0xFF;
	private final float slideDistanceDp = 350;
	private final float verticalOffsetDp = 15;
	/**
	 * Layer alpha used by onDraw; setEnabled(false) drops it to 127, about half opacity.
	 */
	private int alpha = opaqueAlpha;
	private ViewParent parentView;

	private boolean notifying;

	private OnCheckedChangeListener checkedListener;// 回调
	// GUI
	private int touchSlop;
	private int tapTimeout;
	/**
	 * True means the thumb rests on the left; isChecked and listener values are its inverse.
	 */
	private boolean checked = false;
	private boolean animating;
	private RectF clipRect;
	private PorterDuffXfermode srcInMode;
	/**
	 * Set on each move: true when the dragged thumb is right of the midpoint between the two ends.
	 */
	private boolean targetChecked;

	// size
	private float maskWidth;
	private float maskHeight;
	private float slideDistance;
	private float verticalOffset;
	// position
	private float thumbWidth;
	private float checkedPosition;
	private float uncheckedPosition;
	private float thumbPosition;
	private float thumbX;

	private float animSpeed;
	private float animPosition;

	// touch
	private float dragStartPosition;
	private float downX;
	private float downY;

	// bitmap
	private Bitmap leftMaskBitmap;
	private Bitmap rightMaskBitmap;
	private Bitmap onBitmap;
	private Bitmap offBitmap;
	private Bitmap trackBitmap;
	private Bitmap thumbBitmap;
	/**
	 * Image shown while a finger is down; thumbBitmapOff is the resting image, and setChecked
	 * swaps it between the on and off images.
	 */
	private Bitmap thumbBitmapOn;
	private Bitmap thumbBitmapOff;
	private int thumbInset = 13;
	private Paint paint;
	private OnCheckedChangeListener widgetCheckedListener;// 回调

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.checkboxStyle);
	}

	public CheckSwitchButton(Context context) {
		this(context, null);
	}

	public CheckSwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint();
		paint.setColor(Color.WHITE);

		Resources res = context.getResources();
		tapTimeout = ViewConfiguration.getPressedStateDuration()
				+ ViewConfiguration.getTapTimeout();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		trackBitmap = BitmapFactory.decodeResource(res, R.drawable.danmu_bottom);

		onBitmap = BitmapFactory.decodeResource(res, R.drawable.danmu_btn_on);
		offBitmap = BitmapFactory.decodeResource(res, R.drawable.danmu_btn_off);
		thumbBitmapOn = onBitmap;
		thumbBitmapOff = offBitmap;

		leftMaskBitmap = BitmapFactory.decodeResource(res,
				R.drawable.danmu_mask2);

		rightMaskBitmap = BitmapFactory.decodeResource(res,
				R.drawable.danmu_mask2);
		thumbBitmap = thumbBitmapOff;

		// determine thumb's position
		thumbWidth = thumbBitmapOn.getWidth();
		maskWidth = rightMaskBitmap.getWidth();
		maskHeight = rightMaskBitmap.getHeight();
		checkedPosition = thumbWidth / 2f;
		// Positions are thumb centres. The rest positions lie thumbInset inward of these two values.
		uncheckedPosition = maskWidth - thumbWidth / 2f;

		// With a 100 px mask and a 40 px thumb, the ends are 20 and 80 and the rest centres are 33
		// and 67; the thumb starts at 67 because checked begins false.
		thumbPosition = checked ? checkedPosition + thumbInset
				: uncheckedPosition - thumbInset;
		thumbX = toThumbX(thumbPosition);

		final float density = getResources().getDisplayMetrics().density;
		// Converts dp to pixels rounded to the nearest value: 15 dp at density 1.5 is 22.5, plus
		// 0.5 gives 23.
		slideDistance = (int) (slideDistanceDp * density + 0.5f);
		verticalOffset = (int) (verticalOffsetDp * density + 0.5f);

		clipRect = new RectF(0, verticalOffset, rightMaskBitmap.getWidth(),
				rightMaskBitmap.getHeight() + verticalOffset);
		srcInMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void setEnabled(boolean enabled) {
		alpha = enabled ? opaqueAlpha : 127;
		super.setEnabled(enabled);
	}

	@Override
	public boolean isChecked() {
		return !checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	/**
	 * The 10 ms delay moves the state change and the listener calls out of the animation step and
	 * into a later message.
	 */
	private void setCheckedDelayed(final boolean checked) {
		postDelayed(new Runnable() {
					@Override
					public void run() {
						setChecked(checked);
					}
				}, 10);
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the same value is a no-op and notifies nobody.
		if (this.checked != checked) {
			this.checked = checked;

			thumbPosition = checked ? checkedPosition + thumbInset : uncheckedPosition
					- thumbInset;
			thumbX = toThumbX(thumbPosition);
			if (checked) {
				thumbBitmapOff = onBitmap;
			} else {
				thumbBitmapOff = offBitmap;
			}
			invalidate();

			// If a listener calls setChecked again, the state still changes but the listeners are
			// not notified a second time.
			if (!notifying) {
				notifying = true;
				if (checkedListener != null) {
					checkedListener.onCheckedChanged(this, !this.checked);
				}
				if (CheckSwitchButton.this.widgetCheckedListener != null) {
					CheckSwitchButton.this.widgetCheckedListener
							.onCheckedChanged(this, !this.checked);
				}
				notifying = false;
			}
		}
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		checkedListener = listener;
	}

	void setOnCheckedChangeWidgetListener(OnCheckedChangeListener listener) {
		widgetCheckedListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getAction();
		final float eventX = event.getX();
		final float eventY = event.getY();
		final float diffX = Math.abs(eventX - downX);
		final float diffY = Math.abs(eventY - downY);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			disallowParentIntercept();
			downX = eventX;
			downY = eventY;
			thumbBitmap = thumbBitmapOn;
			dragStartPosition = checked ? checkedPosition + thumbInset
					: uncheckedPosition - thumbInset;

			break;
		case MotionEvent.ACTION_MOVE:
			final float duration = event.getEventTime() - event.getDownTime();
			// The thumb follows the finger from its rest position; from 67, a move of -30 gives
			// 37.
			thumbPosition = dragStartPosition + event.getX() - downX;
			// Past an end, the thumb snaps back to that side's rest centre, so 85 becomes 67 and
			// 15 becomes 33.
			if (thumbPosition >= uncheckedPosition) {
				thumbPosition = uncheckedPosition - thumbInset;
			}
			if (thumbPosition <= checkedPosition) {
				thumbPosition = checkedPosition + thumbInset;
			}
			targetChecked = thumbPosition > checkedPosition
					+ (uncheckedPosition - checkedPosition) / 2;
			thumbX = toThumbX(thumbPosition);
			break;

		case MotionEvent.ACTION_UP:
			thumbBitmap = thumbBitmapOff;
			final float duration2 = event.getEventTime() - event.getDownTime();
			// Counts as a tap only if the finger moved less than the touch slop on both axes and
			// lifted within tapTimeout.
			if (diffY < touchSlop && diffX < touchSlop
					&& duration2 < tapTimeout) {
				if (clickRunnable == null) {
					clickRunnable = new ClickRunnable();
				}
				if (!post(clickRunnable)) {
					performClick();
				}
			} else {
				// A drag ends at the nearer side: 37 is left of the midpoint 50, so targetChecked
				// is false and the thumb slides left to 33.
				animateTo(!targetChecked);
			}
			break;
		}
		invalidate();
		// When the button is disabled the down event isn't consumed, so the rest of the gesture
		// isn't delivered.
		return isEnabled();
	}

	private ClickRunnable clickRunnable;

	@Override
	public boolean performClick() {
		// The state flips only when the slide reaches the far rest position, through
		// setCheckedDelayed.
		animateTo(!checked);
		return true;
	}

	private void disallowParentIntercept() {
		parentView = getParent();
		if (parentView != null) {
			parentView.requestDisallowInterceptTouchEvent(true);
		}
	}

	private float toThumbX(float thumbPosition) {
		return thumbPosition - thumbWidth / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.saveLayerAlpha(clipRect, alpha,
				Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
						| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
						| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
						| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
		canvas.drawBitmap(rightMaskBitmap, 0, verticalOffset, paint);
		// SRC_IN keeps the track only where the mask is opaque; shifting the track by thumbX makes
		// it slide with the thumb.
		paint.setXfermode(srcInMode);
		canvas.drawBitmap(trackBitmap, thumbX, verticalOffset, paint);
		paint.setXfermode(null);
		canvas.drawBitmap(leftMaskBitmap, 0, verticalOffset, paint);
		canvas.drawBitmap(thumbBitmap, thumbX, verticalOffset, paint);
		canvas.restore();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Size is fixed by the mask bitmap plus verticalOffset above and below; the measure specs
		// are ignored.
		setMeasuredDimension((int) maskWidth, (int) (maskHeight + 2
				* verticalOffset));
	}

	private final class SlideRunnable implements Runnable {
		@Override
		public void run() {
			if (animating) {
				stepAnimation();
				// schedules the next animation frame
				RunnableDelayPoster.post(this);
			}
		}
	}

	private final class ClickRunnable implements Runnable {
		@Override
		public void run() {
			performClick();
		}
	}

	private void animateTo(boolean checked) {
		animating = true;
		// Negative speed moves left toward the checked rest, and positive speed moves right toward
		// the unchecked one.
		animSpeed = checked ? -slideDistance : slideDistance;
		animPosition = thumbPosition;
		// The first step runs at once on the calling thread; SlideRunnable posts the later steps.
		new SlideRunnable().run();
	}

	private void stopAnimation() {
		animating = false;
	}

	private void stepAnimation() {
		// Each step assumes a 16 ms frame: at 350 dp and density 2 the speed is 700 px/s, so the
		// thumb moves 11.2 px per step.
		float delta = animSpeed * 16f / 1000;
		animPosition += delta;
		// An overshoot is clamped to the rest centre and ends the animation.
		if (animPosition <= checkedPosition + thumbInset) {
			stopAnimation();
			animPosition = checkedPosition + thumbInset;
			setCheckedDelayed(true);
		} else if (animPosition >= uncheckedPosition - thumbInset) {
			stopAnimation();
			animPosition = uncheckedPosition - thumbInset;
			setCheckedDelayed(false);
		}
		setThumbPosition(animPosition);
	}

	private void setThumbPosition(float position) {
		thumbPosition = position;
		thumbX = toThumbX(thumbPosition);
		invalidate();
	}

}
