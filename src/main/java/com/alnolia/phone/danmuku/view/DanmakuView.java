/*
 * Draws scrolling danmakus in a View, using the DrawHandler clock. onDraw reads the clock, walks
 * the time-sorted list, lays each due danmaku out once and draws it at a position that depends
 * only on the clock. It keeps invalidating while the clock runs. lastOnLine records the last
 * danmaku on each row so that a new one is placed only where it cannot catch the one ahead. Every
 * seek, start or stop calls recycleAll to clear rows and bitmaps, so layout restarts from the new
 * position.
 */
package com.alnolia.phone.danmuku.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.alnolia.phone.danmuku.controller.DrawHandler;
import com.alnolia.phone.danmuku.controller.IDanmakuView;
import com.alnolia.phone.danmuku.model.BaseDanmaku;
import com.alnolia.phone.danmuku.model.DanmakuContext;
import com.alnolia.phone.danmuku.parser.BaseDanmakuParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * 滚动弹幕：按弹幕时间从右向左穿过屏幕，每条在出现时排进一行，同行不追尾
 */
public class DanmakuView extends View implements IDanmakuView {

	/** 一条弹幕穿过屏幕的基准时长（毫秒），乘以 scrollSpeedFactor */
	private static final long DURATION = 3800;

	/**
	 * The clock lives on the main looper, and the prepared() callback is posted through it.
	 */
	private final DrawHandler handler = new DrawHandler();
	private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/** 按时间排序 */
	private final List<BaseDanmaku> danmakus = new ArrayList<BaseDanmaku>();
	/** 每行最后排入的弹幕 */
	private BaseDanmaku[] lastOnLine = new BaseDanmaku[0];
	private DrawHandler.Callback callback;
	private DanmakuContext config;
	private boolean prepared;
	private boolean visible = true;
	private boolean drawingCache;
	private boolean showFps;
	/**
	 * Makes sure drawingFinished is sent once per pass; start, seekTo and both add methods clear
	 * it.
	 */
	private boolean finished;
	private long lastFrameTime;

	public DanmakuView(Context context) {
		super(context);
	}

	public DanmakuView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DanmakuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setCallback(DrawHandler.Callback callback) {
		this.callback = callback;
	}

	@Override
	public void prepare(BaseDanmakuParser parser, DanmakuContext config) {
		this.config = config;
		danmakus.clear();
		danmakus.addAll(parser.getDanmakus());
		prepared = true;
		// The callback is posted so that prepared() arrives after prepare returns, and prepared is
		// checked again in case release ran in between.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (prepared && callback != null) {
					callback.prepared();
				}
			}
		});
	}

	@Override
	public boolean isPrepared() {
		return prepared;
	}

	@Override
	public void start(long position) {
		// Rows must be cleared before the new position takes effect, or old layout would be
		// reused.
		recycleAll();
		handler.start(position);
		finished = false;
		invalidate();
	}

	@Override
	public void pause() {
		// No invalidate is needed: onDraw stops scheduling frames once the clock is not running.
		handler.pause();
	}

	@Override
	public void resume() {
		handler.resume();
		// Restarts the frame loop that stopped while the clock was paused.
		invalidate();
	}

	@Override
	public boolean isPaused() {
		return handler.isPaused();
	}

	@Override
	public void stop() {
		handler.stop();
		recycleAll();
		invalidate();
	}

	@Override
	public void release() {
		stop();
		danmakus.clear();
		prepared = false;
	}

	@Override
	public void seekTo(Long position) {
		// Paused and hidden stay as they were; only the position and base change.
		handler.seek(position);
		recycleAll();
		finished = false;
		invalidate();
	}

	@Override
	public void show() {
		showAndResumeDrawTask(null);
	}

	@Override
	public void hideAndPauseDrawTask() {
		visible = false;
		handler.setHidden(true);
		invalidate();
	}

	@Override
	public void showAndResumeDrawTask(Long position) {
		visible = true;
		handler.setHidden(false);
		if (position != null) {
			seekTo(position);
		}
		invalidate();
	}

	@Override
	public boolean isShown() {
		return visible && super.isShown();
	}

	@Override
	public long getCurrentTime() {
		return handler.update();
	}

	@Override
	public void addDanmaku(BaseDanmaku danmaku) {
		int index = Collections.binarySearch(danmakus, danmaku, BaseDanmakuParser.TIME_ORDER);
		// A negative result encodes the insertion point as −(point) − 1; for example, −3 inserts
		// at 2, which keeps the list sorted.
		danmakus.add(index < 0 ? -index - 1 : index, danmaku);
		finished = false;
	}

	@Override
	public void appendDanmakus(BaseDanmakuParser parser) {
		danmakus.addAll(parser.getDanmakus());
		// The whole list is re-sorted, because the appended danmakus may fall anywhere in time.
		Collections.sort(danmakus, BaseDanmakuParser.TIME_ORDER);
		finished = false;
	}

	@Override
	public void showFPS(boolean show) {
		showFps = show;
	}

	@Override
	public void enableDanmakuDrawingCache(boolean enable) {
		drawingCache = enable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn before start or before prepare sets config.
		if (!handler.isStarted() || config == null) {
			return;
		}
		long time = handler.update();
		if (callback != null) {
			// This is reported on every frame, even while hidden.
			callback.updateTimer(handler.getTimer());
		}
		if (visible) {
			drawDanmakus(canvas, time);
		}
		if (showFps) {
			drawFps(canvas);
		}
		if (handler.isRunning()) {
			// The animation loop runs only while the clock runs; pause, hide and stop end it.
			postInvalidateOnAnimation();
		}
	}

	private void drawDanmakus(Canvas canvas, long time) {
		// For example, a factor of 1.2 gives 4560 ms on screen.
		long duration = (long) (DURATION * config.scrollSpeedFactor);
		int width = getWidth();
		boolean remaining = false;
		for (BaseDanmaku danmaku : danmakus) {
			// The list is sorted, so the first future danmaku ends the walk.
			if (danmaku.time > time) {
				remaining = true;
				break;
			}
			// Expired danmakus are reset to LINE_NONE; because this test comes first, they are
			// never laid out again unless the clock moves back.
			if (time >= danmaku.time + duration) {
				recycle(danmaku);
				continue;
			}
			remaining = true;
			if (danmaku.line == BaseDanmaku.LINE_NONE) {
				layout(danmaku, width, duration);
			}
			if (danmaku.line >= 0) {
				// x runs from width, as the danmaku enters at the right, to −paintWidth, fully off
				// at the left, over duration. For example, with width 1000, paintWidth 200 and
				// duration 4000, 2000 ms in gives x = 400.
				float x = width - (time - danmaku.time) * (width + danmaku.paintWidth) / duration;
				// Rows are stacked by this danmaku's own height.
				draw(canvas, danmaku, x, danmaku.line * danmaku.paintHeight);
			}
		}
		// remaining stays false only when every danmaku has expired.
		if (!remaining && !finished) {
			finished = true;
			if (callback != null) {
				callback.drawingFinished();
			}
		}
	}

	/** 排进第一条空行；没有空行时，防重叠的类型丢弃（priority 大于 0 的除外），其余压在第一行 */
	private void layout(BaseDanmaku danmaku, int width, long duration) {
		paint.setTextSize(danmaku.textSize * config.scaleTextSize);
		// Measuring comes first, because the row count and duplicate test use the measured size.
		config.cacheStuffer.measure(danmaku, paint);
		if (config.duplicateMergingEnabled && isDuplicate(danmaku)) {
			danmaku.line = BaseDanmaku.LINE_DROPPED;
			return;
		}
		// For example, a height of 600 with paintHeight 50 gives 12 rows; if maximumLines maps
		// this type to 5, only 5 are used. At least one row is always tried.
		int lines = Math.max(1, (int) (getHeight() / danmaku.paintHeight));
		Integer maxLines = config.maximumLines.get(danmaku.type);
		if (maxLines != null) {
			lines = Math.min(lines, maxLines);
		}
		if (lastOnLine.length < lines) {
			// Existing entries keep their slots, and the new slots start out null.
			lastOnLine = Arrays.copyOf(lastOnLine, lines);
		}
		int line = BaseDanmaku.LINE_DROPPED;
		for (int i = 0; i < lines; i++) {
			if (lastOnLine[i] == null || fits(lastOnLine[i], danmaku, width, duration)) {
				line = i;
				break;
			}
		}
		// Boolean.TRUE.equals treats a missing map entry as "not prevented".
		if (line < 0 && (danmaku.priority > 0 || !Boolean.TRUE.equals(config.overlappingPrevented.get(danmaku.type)))) {
			line = 0;
		}
		danmaku.line = line;
		// Only placed danmakus become the row's last entry and get the proxy and shown callbacks.
		if (line >= 0) {
			lastOnLine[line] = danmaku;
			if (config.cacheStufferProxy != null) {
				config.cacheStufferProxy.prepareDrawing(danmaku, false);
			}
			if (callback != null) {
				callback.danmakuShown(danmaku);
			}
		}
	}

	/** prev 的尾部已进入屏幕，且在它离开前 next 追不上它 */
	private boolean fits(BaseDanmaku prev, BaseDanmaku next, int width, long duration) {
		// A prev that is dropped or recycled no longer blocks the row.
		if (prev.line < 0) {
			return true;
		}
		float prevSpeed = (width + prev.paintWidth) / duration;
		float nextSpeed = (width + next.paintWidth) / duration;
		// prev must have moved its full width in by next's start. For example, width 1000,
		// duration 4000 and prev width 200 give 0.3 px/ms, so a 500 ms gap (150 px) fails.
		if ((next.time - prev.time) * prevSpeed < prev.paintWidth) {
			return false;
		}
		// next's left edge must not pass x = 0 before prev leaves there. For example, next width
		// 400 gives 0.35 px/ms; a 1200 ms gap travels 2800 × 0.35 = 980 ≤ 1000, so it fits.
		return (prev.time + duration - next.time) * nextSpeed <= width;
	}

	private boolean isDuplicate(BaseDanmaku danmaku) {
		for (BaseDanmaku other : danmakus) {
			// Only danmakus currently placed on a row count as duplicates.
			if (other != danmaku && other.line >= 0 && TextUtils.equals(other.text, danmaku.text)) {
				return true;
			}
		}
		return false;
	}

	private void draw(Canvas canvas, BaseDanmaku danmaku, float left, float top) {
		paint.setTextSize(danmaku.textSize * config.scaleTextSize);
		if (!drawingCache) {
			config.cacheStuffer.drawDanmaku(danmaku, canvas, left, top, paint, config);
			return;
		}
		// 描边会超出文字边界，位图四周留出描边宽度
		int margin = (int) Math.ceil(config.styleValue);
		// The bitmap is drawn once and reused on every frame until recycle clears it.
		if (danmaku.cache == null) {
			danmaku.cache = Bitmap.createBitmap((int) Math.ceil(danmaku.paintWidth) + 2 * margin,
					(int) Math.ceil(danmaku.paintHeight) + 2 * margin, Bitmap.Config.ARGB_8888);
			config.cacheStuffer.drawDanmaku(danmaku, new Canvas(danmaku.cache), margin, margin, paint, config);
		}
		canvas.drawBitmap(danmaku.cache, left - margin, top - margin, null);
	}

	private void drawFps(Canvas canvas) {
		long now = SystemClock.uptimeMillis();
		// The interval runs between successive FPS draws; for example, 16 ms shows "fps 62.5".
		long frame = now - lastFrameTime;
		lastFrameTime = now;
		if (frame > 0) {
			paint.setTextSize(12 * getResources().getDisplayMetrics().density);
			paint.setColor(Color.RED);
			canvas.drawText(String.format(Locale.US, "fps %.1f", 1000f / frame), 10, getHeight() - 10, paint);
		}
	}

	private void recycle(BaseDanmaku danmaku) {
		// releaseResource is sent only for danmakus that got a row, matching prepareDrawing in
		// layout.
		if (danmaku.line >= 0 && config.cacheStufferProxy != null) {
			config.cacheStufferProxy.releaseResource(danmaku);
		}
		if (danmaku.cache != null) {
			danmaku.cache.recycle();
			danmaku.cache = null;
		}
		danmaku.line = BaseDanmaku.LINE_NONE;
	}

	private void recycleAll() {
		// recycle reads config, so danmakus are recycled only once prepare has run; the row slots
		// are cleared either way.
		if (config != null) {
			for (BaseDanmaku danmaku : danmakus) {
				recycle(danmaku);
			}
		}
		Arrays.fill(lastOnLine, null);
	}
}
