/*
 * Finds the root paths of the primary and secondary storage through DevMountInfo and picks the one
 * that downloads should use from the AppPrefs download-path choice. Every getter reports a missing
 * device or an unset context as an empty string, not null, so callers test with TextUtils.isEmpty.
 * setContext must be called before any path can be found.
 */
package com.alnolia.phone.settings;

import android.content.Context;
import android.text.TextUtils;

/**
 * 存储设备路径：主存储、外置存储和当前下载所在的存储，由 DevMountInfo 探测
 */
public class StoragePaths {

	/**
	 * Shared by all methods; while it is null, every path lookup returns "".
	 */
	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * After this, every path getter returns "" until setContext is called again.
	 */
	public static void clearContext() {
		context = null;
	}

	/**
	 * 主存储根目录，没有时返回空串
	 */
	public static String getPrimaryStoragePath() {
		if (context == null) {
			return "";
		}
		DevMountInfo.MountPoint mountPoint = DevMountInfo.getInstance().getPrimaryStorage(context);
		// A missing mount point and a mount point without a path both count as "no storage".
		if (mountPoint == null || mountPoint.getPath2() == null) {
			return "";
		}
		return mountPoint.getPath2();
	}

	/**
	 * 外置存储（SD卡）根目录，没有时返回空串
	 */
	public static String getSecondaryStoragePath() {
		if (context == null) {
			return "";
		}
		DevMountInfo.MountPoint mountPoint = DevMountInfo.getInstance().getSecondaryStorage(context);
		if (mountPoint == null || mountPoint.getPath2() == null) {
			return "";
		}
		return mountPoint.getPath2();
	}

	/**
	 * 当前下载所在存储的根目录。选择 77 用外置存储、47 用主存储；尚未选择或所选存储不在时，与
	 * 启动时的选择一样，外置存储优先。
	 */
	public static String getStoragePath() {
		String secondary = getSecondaryStoragePath();
		String primary = getPrimaryStoragePath();
		int sel = AppPrefs.getInstance().getDownloadPath();
		if (sel == 77 && !TextUtils.isEmpty(secondary)) {
			return secondary;
		} else if (sel == 47 && !TextUtils.isEmpty(primary)) {
			return primary;
		}
		// Fallback for no choice or a missing device: e.g. choice 77 with no card present returns
		// the primary path, and if both are missing the result is "".
		return !TextUtils.isEmpty(secondary) ? secondary : primary;
	}

	/**
	 * 下载路径是否设在外置存储上
	 */
	public static boolean isSecondaryStorageProfile() {
		// Reads only the stored choice and does not check that the card is present, unlike
		// getStoragePath.
		return AppPrefs.getInstance().getDownloadPath() == 77;
	}

	public static boolean isPrimaryStorageMissing() {
		return TextUtils.isEmpty(getPrimaryStoragePath());
	}

	/**
	 * 路径是否位于当前可用的某个存储设备上
	 */
	public static boolean isPathInStorage(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		String primary = getPrimaryStoragePath();
		String secondary = getSecondaryStoragePath();
		// The empty checks matter because every string starts with "", so an absent storage would
		// otherwise match any path.
		return (!TextUtils.isEmpty(primary) && path.startsWith(primary))
				|| (!TextUtils.isEmpty(secondary) && path.startsWith(secondary));
	}
}
