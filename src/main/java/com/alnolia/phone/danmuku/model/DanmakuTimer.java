/*
 * Holds the position most recently set by DrawHandler, in milliseconds.
 */
package com.alnolia.phone.danmuku.model;

/**
 * 弹幕时钟的当前位置（毫秒）
 */
public class DanmakuTimer {

	public long currMillisecond;

	/**
	 * The value is stored and returned unchanged.
	 */
	public long update(long curr) {
		currMillisecond = curr;
		return currMillisecond;
	}
}
