/*
 * Runs a playback clock on the main looper, where position = baseTime + (uptime now − baseUptime)
 * while the clock is started, not paused and not hidden; at any other time the last value is held.
 * Every state change goes through setState, which freezes the current position, switches the flags
 * and then rebases. As a result, time spent paused or hidden is never counted. Example:
 * start(10000) at uptime 5000 reads 12000 at uptime 7000; pause there holds 12000; resume at
 * uptime 9000 rebases, so uptime 10000 reads 13000.
 */
package com.alnolia.phone.danmuku.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.alnolia.phone.danmuku.model.BaseDanmaku;
import com.alnolia.phone.danmuku.model.DanmakuTimer;

/**
 * 弹幕时钟：从播放器位置起走，暂停、隐藏时停住，跳转时重新对齐；在主线程回调 Callback
 */
public class DrawHandler extends Handler {

	/**
	 * DanmakuView calls these on the main thread from its draw pass and from prepare.
	 */
	public interface Callback {
		public void prepared();

		public void updateTimer(DanmakuTimer timer);

		public void danmakuShown(BaseDanmaku danmaku);

		public void drawingFinished();
	}

	private final DanmakuTimer timer = new DanmakuTimer();
	/**
	 * baseTime and baseUptime together anchor the clock; seek rewrites both as a pair.
	 */
	private long baseTime;
	private long baseUptime;
	private boolean started;
	private boolean paused;
	private boolean hidden;

	public DrawHandler() {
		super(Looper.getMainLooper());
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isRunning() {
		return started && !paused && !hidden;
	}

	public boolean isPaused() {
		return paused;
	}

	/** 算出并返回当前位置 */
	public long update() {
		// When not running, the stored value is returned unchanged, so reads taken while paused
		// all agree.
		if (isRunning()) {
			timer.update(baseTime + SystemClock.uptimeMillis() - baseUptime);
		}
		return timer.currMillisecond;
	}

	public DanmakuTimer getTimer() {
		return timer;
	}

	/**
	 * The flags change first; seek then sets the requested position and a fresh base, overriding
	 * the position that setState froze.
	 */
	public void start(long position) {
		setState(true, false, hidden);
		seek(position);
	}

	/**
	 * This is legal in any state; when the clock is not running, the position is simply held until
	 * it runs.
	 */
	public void seek(long position) {
		timer.update(position);
		baseTime = position;
		baseUptime = SystemClock.uptimeMillis();
	}

	public void setState(boolean started, boolean paused, boolean hidden) {
		// The update must come before the flags change, so that the elapsed time counts under the
		// old state; the seek afterwards rebases at the frozen value.
		update();
		this.started = started;
		this.paused = paused;
		this.hidden = hidden;
		seek(timer.currMillisecond);
	}

	public void pause() {
		setState(started, true, hidden);
	}

	public void resume() {
		setState(started, false, hidden);
	}

	public void setHidden(boolean hidden) {
		setState(started, paused, hidden);
	}

	public void stop() {
		setState(false, false, hidden);
	}
}
