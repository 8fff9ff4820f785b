/*
 * Sends startup-ad and ad-report diagnostics to Umeng as custom events whose parameters are all
 * strings.
 */
package com.alnolia.phone.advertisement.util.extral;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动广告请求和广告上报请求的附加统计，报到友盟
 */
public class StartupAdExtralStatisticsUtil {

	/** 上报请求失败：状态码、地址和异常 */
	public static void reportRequestError(int status, String url, Exception e) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("status", String.valueOf(status));
		// The URL is sent unchanged; HashMap accepts a null value.
		map.put("url", url);
		if (e != null) {
			// Only the simple class name is sent, e.g. SocketTimeoutException, not the message or
			// stack.
			map.put("exception", e.getClass().getSimpleName());
		}
		MobclickAgent.onEvent(PhoneKankanApplication.appContext, "AdReportRequestError", map);
	}

	/** 启动广告请求结果 */
	public static void reportRequestResult(int statusCode, boolean resultNull, boolean adImgUrlNull) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("statusCode", String.valueOf(statusCode));
		// Booleans are sent as "true" or "false".
		map.put("resultNull", String.valueOf(resultNull));
		map.put("adImgUrlNull", String.valueOf(adImgUrlNull));
		MobclickAgent.onEvent(PhoneKankanApplication.appContext, "StartupAdRequestResult", map);
	}
}
