/*
 * Measures and draws a danmaku for the view. The view calls measure at layout before any draw,
 * because drawing and line height both depend on paintWidth and paintHeight.
 */
package com.alnolia.phone.danmuku.model;

import android.graphics.Canvas;
import android.text.TextPaint;

/**
 * 量出并画出一条弹幕；Proxy 在弹幕开始绘制和离开屏幕时得到通知
 */
public abstract class BaseCacheStuffer {

	/**
	 * The view calls prepareDrawing when a danmaku gets a line, and releaseResource only later for
	 * that same danmaku, when it is recycled.
	 */
	public static abstract class Proxy {

		public abstract void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread);

		public abstract void releaseResource(BaseDanmaku danmaku);
	}

	/** 按 paint 的字号算出 paintWidth / paintHeight */
	public abstract void measure(BaseDanmaku danmaku, TextPaint paint);

	/** 以 (left, top) 为左上角画出弹幕 */
	public abstract void drawDanmaku(BaseDanmaku danmaku, Canvas canvas, float left, float top, TextPaint paint, DanmakuContext config);
}
