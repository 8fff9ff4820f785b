/*
 * Lazily configures the shared universal-image-loader instance on first use and hands out a base
 * options builder for callers to extend.
 */
package com.alnolia.phone.image;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 全局图片加载器（universal-image-loader）及默认的显示选项
 */
public class ImageLoaderHelper {

	/**
	 * Memory cache of 4 MB and disk cache of 50 MB, both in bytes.
	 */
	private static final int MEMORY_CACHE_SIZE = 4 * 1024 * 1024;
	private static final int DISC_CACHE_SIZE = 50 * 1024 * 1024;

	/**
	 * 初始化后的 ImageLoader；第一次调用时按应用上下文完成配置
	 */
	public static synchronized ImageLoader getImageLoader() {
		ImageLoader loader = ImageLoader.getInstance();
		// The method is synchronized, so two first callers cannot both find the loader
		// uninitialized and init it twice.
		if (!loader.isInited()) {
			// Loads run below normal thread priority, newest request first (LIFO), and only one
			// size of each image is kept in memory.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					PhoneKankanApplication.appContext)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCacheSize(MEMORY_CACHE_SIZE)
					.diskCacheSize(DISC_CACHE_SIZE)
					.tasksProcessingOrder(QueueProcessingType.LIFO)
					.build();
			loader.init(config);
		}
		return loader;
	}

	/**
	 * 默认显示选项：内存和磁盘缓存都打开。调用方再设置占位图等。
	 */
	public static DisplayImageOptions.Builder getDefaultOptionsBuilder() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true);
	}
}
