/*
 * Collects the engine settings that the view reads on every layout and draw pass. It also serves
 * as a fluent builder: each setter returns this. The maps and the stuffer are kept by reference,
 * so a change made after the view is prepared is seen on the next frame.
 */
package com.alnolia.phone.danmuku.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 弹幕引擎的配置
 */
public class DanmakuContext {

	public static final int STYLE_SHADOW = 1;
	public static final int STYLE_STROKE = 2;

	/**
	 * Creates only TYPE_SCROLL_RL danmakus.
	 */
	public final DanmakuFactory danmakuFactory = new DanmakuFactory();

	public int danmakuStyle;
	/** 阴影半径或描边宽度 */
	public float styleValue;
	/**
	 * When on, a danmaku whose text matches one already on screen is dropped.
	 */
	public boolean duplicateMergingEnabled;
	/** 滚动时长的倍数，越大越慢 */
	public float scrollSpeedFactor = 1f;
	/**
	 * This factor multiplies each danmaku's textSize both at layout and at draw.
	 */
	public float scaleTextSize = 1f;
	public BaseCacheStuffer cacheStuffer = new SimpleTextCacheStuffer();
	/**
	 * With the default of null, no drawing notifications are sent.
	 */
	public BaseCacheStuffer.Proxy cacheStufferProxy;
	/** 按弹幕类型的最多行数 */
	public Map<Integer, Integer> maximumLines = new HashMap<Integer, Integer>();
	/** 按弹幕类型是否防止重叠 */
	public Map<Integer, Boolean> overlappingPrevented = new HashMap<Integer, Boolean>();

	public static DanmakuContext create() {
		return new DanmakuContext();
	}

	public DanmakuContext setDanmakuStyle(int style, float[] values) {
		danmakuStyle = style;
		// Only the first value is used; a null or empty array gives 0, which means a zero-width
		// stroke or shadow.
		styleValue = values != null && values.length > 0 ? values[0] : 0f;
		return this;
	}

	public DanmakuContext setDuplicateMergingEnabled(boolean enabled) {
		duplicateMergingEnabled = enabled;
		return this;
	}

	public DanmakuContext setScrollSpeedFactor(float factor) {
		scrollSpeedFactor = factor;
		return this;
	}

	public DanmakuContext setScaleTextSize(float scale) {
		scaleTextSize = scale;
		return this;
	}

	public DanmakuContext setCacheStuffer(BaseCacheStuffer stuffer, BaseCacheStuffer.Proxy proxy) {
		cacheStuffer = stuffer;
		cacheStufferProxy = proxy;
		return this;
	}

	public DanmakuContext setMaximumLines(Map<Integer, Integer> lines) {
		maximumLines = lines;
		return this;
	}

	public DanmakuContext preventOverlapping(Map<Integer, Boolean> prevented) {
		overlappingPrevented = prevented;
		return this;
	}
}
