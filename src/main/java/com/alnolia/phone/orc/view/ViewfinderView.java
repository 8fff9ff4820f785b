/*
 * Draws the scan overlay from CameraManager's framing rectangle: four mask strips around it, a
 * white 2-pixel outline, and a laser line that moves down 6 pixels per draw. Each draw schedules a
 * redraw of the frame area 50 ms later, so the animation runs for as long as the view keeps
 * drawing.
 */
package com.alnolia.phone.orc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.alnolia.phone.orc.camera.CameraManager;

/**
 * 盖在预览上的取景框：框外半透明遮罩，框线和一条上下移动的扫描线
 */
public final class ViewfinderView extends View {

	private static final long ANIMATION_DELAY = 50L;
	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = 0xFFFFFFFF;
	private static final int LASER_COLOR = 0xFF21A0F0;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int laserTop = -1;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		CameraManager manager = CameraManager.get();
		// Nothing is drawn before CameraManager.init has run.
		if (manager == null) {
			return;
		}
		Rect frame = manager.getFramingRect();
		int width = getWidth();
		int height = getHeight();

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(MASK_COLOR);
		// Top, left, right and bottom strips cover the whole view except the frame.
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(FRAME_COLOR);
		canvas.drawRect(frame, paint);

		// The laser wraps to the top when it is outside the frame or within 2 pixels of the
		// bottom. The initial value of -1 starts it at the top.
		if (laserTop < frame.top || laserTop > frame.bottom - 2) {
			laserTop = frame.top;
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(LASER_COLOR);
		canvas.drawRect(frame.left + 2, laserTop, frame.right - 2, laserTop + 2, paint);
		laserTop += 6;

		// Only the frame area is invalidated, since the mask and outline outside it do not change.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
