/*
 * Creates danmaku objects by type.
 */
package com.alnolia.phone.danmuku.model;

public class DanmakuFactory {

	/** 只支持滚动弹幕，其它类型返回 null */
	public BaseDanmaku createDanmaku(int type) {
		if (type == BaseDanmaku.TYPE_SCROLL_RL) {
			return new BaseDanmaku(type);
		}
		return null;
	}
}
