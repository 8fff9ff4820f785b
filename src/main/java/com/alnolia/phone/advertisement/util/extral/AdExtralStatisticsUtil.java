/*
 * Sends two playback-ad diagnostics to Umeng as custom events, with every value converted to a
 * string in the parameter map.
 */
package com.alnolia.phone.advertisement.util.extral;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 片前/暂停广告的附加统计，报到友盟
 */
public class AdExtralStatisticsUtil {

	/** 广告请求返回的非 200 状态码 */
	public static void reportStatusCode(int statusCode) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("statusCode", String.valueOf(statusCode));
		MobclickAgent.onEvent(PhoneKankanApplication.appContext, "AdRequestStatusCode", map);
	}

	/** 图片广告下载失败 */
	public static void reportDownloadFailure(int index, int failCode) {
		// A new map per call; e.g. index 2 and failCode 1 are sent as "2" and "1".
		Map<String, String> map = new HashMap<String, String>();
		map.put("index", String.valueOf(index));
		map.put("failCode", String.valueOf(failCode));
		MobclickAgent.onEvent(PhoneKankanApplication.appContext, "AdImageDownloadFailure", map);
	}
}
