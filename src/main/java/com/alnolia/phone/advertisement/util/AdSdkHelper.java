/*
 * Dispatch point for third-party ad SDKs; each method here either reads an item's sdkType or
 * answers the callback at once.
 */
package com.alnolia.phone.advertisement.util;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alnolia.phone.data.advertisement.Advertisement;

/**
 * 第三方广告 SDK 的接入点，按广告条目的 SDKType 分发。本构建没有接入任何第三方广告 SDK，
 * 所以每条广告都按服务端给的文件原样展示，点击由应用自己处理。
 */
public class AdSdkHelper {

	public interface SdkCallback {
		void onSdkResult(boolean isSdkAd, String containerId, boolean isRealAd);
	}

	/**
	 * 返回条目的 SDK 类型；GDT(5) 和讯飞(8) 的点击由 SDK 自己处理
	 */
	public static int checkClickable(Advertisement advertisement, int index, RelativeLayout adLayout) {
		// A null ad, missing items, an out-of-range index or a null item gives SdkType.DEFAULT;
		// the layout argument is not read.
		if (advertisement != null && advertisement.items != null && index >= 0
				&& index < advertisement.items.length && advertisement.items[index] != null) {
			return advertisement.items[index].sdkType;
		}
		return Advertisement.SdkType.DEFAULT;
	}

	/**
	 * 没有 SDK 可取广告：条目原样展示，计作真实广告
	 */
	public static void loadSdkAd(Activity activity, int sdkType, SdkCallback callback) {
		if (callback != null) {
			// The callback runs synchronously on the caller's thread, with a null container id.
			callback.onSdkResult(true, null, true);
		}
	}

	public static void showSdkAd(ViewGroup adLayout, int sdkType) {
	}

	public static void release() {
	}
}
