/*
 * Holds the current user's balance info in a public field that callers read and write directly;
 * clear drops it.
 */
package com.alnolia.phone.cache;

import com.alnolia.phone.data.UserThunderNum;

/**
 * 当前用户的账号余额信息，退出登录时清除
 */
public class ThunderNumCache {

	private static ThunderNumCache instance;

	public UserThunderNum thunderNum;

	private ThunderNumCache() {
	}

	public static ThunderNumCache getInstance() {
		if (instance == null) {
			instance = new ThunderNumCache();
		}
		return instance;
	}

	public void clear() {
		thunderNum = null;
	}
}
