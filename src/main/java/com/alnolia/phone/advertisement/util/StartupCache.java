/*
 * Singleton BaseFileCache that keeps startup images in their own directory with the startup_
 * prefix, apart from other ad caches.
 */
package com.alnolia.phone.advertisement.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

/**
 * 启动图和启动广告图片的缓存
 */
public class StartupCache extends BaseFileCache {

	private static StartupCache instance;

	private StartupCache() {
		// Set in the constructor, before any path can be computed.
		dirName = "Startup";
		filePrefix = "startup_";
	}

	public static synchronized StartupCache getInstance() {
		if (instance == null) {
			instance = new StartupCache();
		}
		return instance;
	}

	/**
	 * 在调用线程上下载，调用方应在后台线程调用
	 */
	public void cacheImage(String url) {
		downloadFile(url);
	}

	/**
	 * 只读缓存，没有缓存时返回 null
	 */
	public Bitmap getCachedBitmap(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		try {
			return loadBitmap(getCachePath(url));
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
