/*
 * Builds the download engine's startup Bundle once in init from AppConfig, AppUtils and the app's
 * private files directory, and hands out that same Bundle from getConfig. init must run first,
 * because getConfig returns null until it has.
 */
package com.alnolia.phone.config;

import android.content.Context;
import android.os.Bundle;

import com.alnolia.device.AppConfig;
import com.alnolia.phone.settings.AppUtils;

/**
 * 下载引擎的启动配置：产品编号、版本、设备标识和引擎的数据目录
 */
public class DownloadConfigProvider {

	private static Bundle config;

	public static void init(Context context) {
		Bundle bundle = new Bundle();
		bundle.putInt("app_id", AppConfig.appId);
		bundle.putString("version", AppUtils.getVersionName());
		bundle.putString("peer_id", AppUtils.getMacAddress3());
		bundle.putString("data_dir", context.getFilesDir().getAbsolutePath());
		config = bundle;
	}

	/**
	 * Every caller gets the same Bundle instance, so a change made by one caller is seen by all
	 * the others.
	 */
	public static Bundle getConfig() {
		return config;
	}
}
