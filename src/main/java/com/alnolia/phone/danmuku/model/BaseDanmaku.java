/*
 * Holds one danmaku, whose time is a playback position in milliseconds. The view fills in the
 * layout fields when the danmaku first becomes due and resets them on recycle.
 */
package com.alnolia.phone.danmuku.model;

import android.graphics.Bitmap;

/**
 * 一条弹幕：出现时间（毫秒，按播放位置）、文字与样式，以及绘制时的排版结果
 */
public class BaseDanmaku {

	/** 从右向左滚动 */
	public static final int TYPE_SCROLL_RL = 1;

	/** 尚未排版 */
	public static final int LINE_NONE = -1;
	/** 无空行被丢弃（直到滚出时间窗） */
	public static final int LINE_DROPPED = -2;

	public final int type;
	public long time;
	public CharSequence text;
	public float textSize;
	/** RGB，透明度由引擎决定 */
	public int textColor;
	public int textShadowColor;
	public int padding;
	/** 大于 0 时无空行也显示 */
	public byte priority;
	/** 用户刚发送的弹幕 */
	public boolean isLive;

	// 排版结果
	public float paintWidth;
	public float paintHeight;
	/**
	 * Takes LINE_NONE before layout, a row index of 0 or more once placed, or LINE_DROPPED; only
	 * values of 0 or more are drawn.
	 */
	public int line = LINE_NONE;
	/**
	 * The view creates this bitmap when the drawing cache is on, and recycles it when the danmaku
	 * expires or the view resets.
	 */
	public Bitmap cache;

	public BaseDanmaku(int type) {
		this.type = type;
	}
}
