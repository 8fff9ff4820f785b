/*
 * Gives the app's version name by delegating to AppUtils.
 */
package com.alnolia.phone.util;

import com.alnolia.phone.settings.AppUtils;

/**
 * 应用版本号（versionName），用于请求参数和版本比较
 */
public class AppVersionUtils {

	public static String getVersionName() {
		return AppUtils.getVersionName();
	}
}
