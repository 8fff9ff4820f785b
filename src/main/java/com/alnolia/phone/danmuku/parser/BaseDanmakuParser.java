/*
 * Turns an IDataSource into a list of danmakus sorted by time. Subclasses supply parse;
 * getDanmakus runs it once, then sorts and caches the result until load sets a new source. The
 * same comparator lets DanmakuView keep its own list in order.
 */
package com.alnolia.phone.danmuku.parser;

import com.alnolia.phone.danmuku.model.AndroidDisplayer;
import com.alnolia.phone.danmuku.model.BaseDanmaku;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 把数据源解析成按时间排序的弹幕
 */
public abstract class BaseDanmakuParser {

	protected IDataSource dataSource;
	private final AndroidDisplayer displayer = new AndroidDisplayer();
	private List<BaseDanmaku> danmakus;

	/** 数据源可为 null（载入失败），此时没有弹幕 */
	public BaseDanmakuParser load(IDataSource source) {
		dataSource = source;
		// Clears the cache so that the next getDanmakus parses the new source.
		danmakus = null;
		return this;
	}

	public AndroidDisplayer getDisplayer() {
		return displayer;
	}

	public List<BaseDanmaku> getDanmakus() {
		if (danmakus == null) {
			danmakus = dataSource == null ? new ArrayList<BaseDanmaku>() : parse();
			// Collections.sort is stable, so danmakus with equal times keep their parse order.
			Collections.sort(danmakus, TIME_ORDER);
		}
		// The cached list itself is returned, so callers share it.
		return danmakus;
	}

	protected abstract List<BaseDanmaku> parse();

	/**
	 * Orders by time only; DanmakuView uses it for both sorting and binary search.
	 */
	public static final Comparator<BaseDanmaku> TIME_ORDER = new Comparator<BaseDanmaku>() {
		@Override
		public int compare(BaseDanmaku a, BaseDanmaku b) {
			return Long.compare(a.time, b.time);
		}
	};
}
