/*
 * Sends ad tracking requests over HTTP and keeps failed ones for retry. Every URL goes through
 * sendPending. sendPending merges it with the URLs already held in AdPreferences, where each key
 * is a URL and its value a count of failed attempts, and then requests each one. sendStatistics
 * picks the URL and the delivery route from the request type and the item's sendType, and the
 * macro methods fill placeholders in a URL before it is sent. flushPending retries only the stored
 * URLs, and pingUrl makes a single request that is never stored.
 */
package com.alnolia.phone.advertisement.util;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.logging.Log2;
import com.alnolia.logging.Logger;
import com.alnolia.phone.advertisement.util.DownloadAdvertisementTask.REQEUST_TYPE;
import com.alnolia.phone.advertisement.util.extral.StartupAdExtralStatisticsUtil;
import com.alnolia.phone.app.PhoneKankanApplication;
import com.alnolia.phone.data.advertisement.Advertisement.Item;
import com.alnolia.phone.network.NetworkStateManager;
import com.alnolia.phone.settings.AppUtils;
import com.alnolia.phone.util.AppVersionUtils;
import com.alnolia.util.StringUtils2;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class AdHttpSender {

	/**
	 * Shared retry store, and also the lock that sendUrl holds, so calls through sendUrl run their
	 * read, request and update steps one at a time.
	 */
	private static AdPreferences retryStore = AdPreferences.getInstance();
	private static Logger logger = Logger.getLogger(AdHttpSender.class);

	private static void sendUrl(String url) {
		// Blank URLs are dropped here, so they never reach the retry store.
		if (!StringUtils2.isBlank(url)) {
			synchronized (retryStore) {
				AdHttpSender.sendPending(url);
			}
		}
	}

	/** 发送需要增加pid参数的http请求 */
	public static void sendPidRequest(String url) {

		Log2.debug("sendHttpRequestNeedPid.init");
		if (TextUtils.isEmpty(url)) {
			return;
		}

		String rand = randomParam();
		String appVersionName = AppVersionUtils.getVersionName();
		String hVersion = "&v=" + appVersionName;
		// The URL must already carry a query string, because the parameters begin with '&': x?a=1
		// becomes x?a=1&pid=<android id>&random=<uuid>&v=<version name>. The random UUID makes
		// each request URL distinct.
		url = url + "&pid=" + AppUtils.getAndroidId() + rand + hVersion;
		sendUrl(url);
		Log2.debug("sendHttpRequestNeedPid.end");
	}

	/**
	 * CLICK sends the item's packageUrl. START and END first send the item's page-view URL, then
	 * send the start or end link by sendType: 0 plain, 1 sendTrack, 2 sendMiaozhen, 3 dynamic
	 * macros, and any other value sends nothing. DOWN sends nothing, and an analytics event is
	 * logged for every request type.
	 */
	public static void sendStatistics(Context context,
			REQEUST_TYPE requestType, Item item) {

		switch (requestType) {
		case CLICK:
			AdHttpSender.sendUrl(item.packageUrl);
			break;
		case START:
			AdHttpSender.sendPending(item.getStartPv());
			switch (item.sendType) {
			case 0:
				AdHttpSender.sendUrl(item.startLink);
				break;
			case 1:
				AdHttpSender.sendTrack(requestType, item.startLink);
				break;
			case 2:
				AdHttpSender.sendMiaozhen(context, item.startLink);
				break;
			case 3:
				AdHttpSender.sendWithDynamicMacros(item.startLink);
				break;
			default:
				break;
			}
			break;
		case END:
			AdHttpSender.sendPending(item.getEndPv());
			switch (item.sendType) {
			case 0:
				AdHttpSender.sendUrl(item.endLink);
				break;
			case 1:
				AdHttpSender.sendTrack(requestType, item.endLink);
				break;
			case 2:
				AdHttpSender.sendMiaozhen(context, item.endLink);
				break;
			case 3:
				AdHttpSender.sendWithDynamicMacros(item.endLink);
				break;
			default:
				break;
			}
			if (item != null) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("sendType", "" + item.sendType);
				MobclickAgent.onEvent(PhoneKankanApplication.appContext,
						"AdStatisticEndCount");
			}
			break;
		default:
			break;
		}
		Map<String, String> map = new HashMap<String, String>();
		map.put("request_type", "" + requestType);
		MobclickAgent.onEvent(PhoneKankanApplication.appContext,
				"AdStatisticCount");
	}

	/**
	 * Passes the URL to com.miaozhen.mzmonitor.e.a; if that throws, the URL goes through sendUrl
	 * and its retry store instead.
	 */
	private static void sendMiaozhen(Context context, String url) {
		try {
			if (!StringUtils2.isBlank(url)) {
				com.miaozhen.mzmonitor.e.a(context, url);
			}
		} catch (Exception e) {
			sendUrl(url);
		}
	}

	/**
	 * CLICK calls b and every other type calls a on the object returned by a(); any exception
	 * sends the URL through sendUrl instead.
	 */
	private static void sendTrack(REQEUST_TYPE requestType, String url) {
		try {
			if (!StringUtils2.isBlank(url)) {
				switch (requestType) {
				case CLICK:
					cn.a.a.a.a.a.a_2.a().b(url);
					break;
				default:
					cn.a.a.a.a.a.a_2.a().a(url);
					break;
				}
			}
		} catch (Exception e) {
			sendUrl(url);
		}
	}

	private static void sendWithDynamicMacros(String url) {
		url = replaceDynamicMacros(url);
		sendUrl(url);
	}

	/**
	 * Replaces the URL-encoded forms of [OS], [AndroidID], [MAC] and [IMEI] with the device model
	 * and ids, then applies replaceDynamicMacros. Only the encoded form matches: '[OS]' encodes to
	 * '%5BOS%5D', so a raw '[OS]' is left as it is. An exception keeps the replacements made so
	 * far.
	 */
	public static String replaceStaticMacros(String url) {
		if (!TextUtils.isEmpty(url)) {
			String osKey = "[OS]";
			try {
				osKey = URLEncoder.encode(osKey);
				if (url.contains(osKey)) {
					url = url.replace(osKey, Build.MODEL);
				}

				String androidIDKey = "[AndroidID]";
				androidIDKey = URLEncoder.encode(androidIDKey);

				if (url.contains(androidIDKey)) {
					url = url.replace(androidIDKey, AppUtils.getAndroidId());
				}

				String macKey = "[MAC]";
				macKey = URLEncoder.encode(macKey);
				if (url.contains(macKey)) {
					url = url.replace(macKey, AppUtils.getMacAddress3());
				}
				String imeiKey = "[IMEI]";
				imeiKey = URLEncoder.encode(imeiKey);
				if (url.contains(imeiKey)) {
					url = url.replace(imeiKey, AppUtils.getImei());
				}
				url = replaceDynamicMacros(url);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	/**
	 * Replaces the raw placeholder [dc_muid] with the MD5 of the Android ID, or of the MAC address
	 * when the ID is empty, and [timestamp] with the current time in ms. Empty or null input is
	 * returned unchanged.
	 */
	public static String replaceDynamicMacros(String url) {

		if (!TextUtils.isEmpty(url)) {
			try {
				if (url.contains("[dc_muid]")) {
					String andID = AppUtils.getAndroidId();
					if (TextUtils.isEmpty(andID)) {
						andID = AppUtils.getMacAddress3();
					}
					andID = AppUtils.md5(andID);
					url = url.replace("[dc_muid]", andID);
				}
				if (url.contains("[timestamp]")) {
					url = url.replace("[timestamp]", String.valueOf(System
							.currentTimeMillis()));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return url;
	}

	private static String randomParam() {
		String time = "&random=" + UUID.randomUUID().toString();
		return time;
	}

	/**
	 * A stored count is the number of failures seen while the network was available.
	 */
	private static void sendPending(String... unique_url) {
		HttpURLConnection urlConn = null;
		try {
			Set<String> pending = retryStore.getAllKeys();
			Set<String> total = new HashSet<String>();
			if (null != unique_url && unique_url.length > 0) {
				total.addAll(Arrays.asList(unique_url));
			}
			if (null != pending && pending.size() > 0) {
				total.addAll(pending);
			}
			for (String url : total) {

				int status = -1;
				int attempCount = 0;
				url = url.trim();
				attempCount = retryStore.getIntValue(url);
				// After five counted failures the URL is dropped without another request: five
				// failed online calls store counts 1 to 5, and the sixth call removes the URL.
				if (attempCount >= 5) {
					retryStore.removeKey(url);
					continue;
				}
				try {
					urlConn = (HttpURLConnection) new URL(url).openConnection();
					if (urlConn != null) {
						status = AdHttpSender.requestResponseCode(urlConn);
						// 302 and 304 count as delivered along with 200 and 204; any other code is
						// a failure.
						if (status == 200 || status == 204 || status == 304
								|| status == 302) {
							retryStore.removeKey(url);
						} else {
							// Only failures while the network is up count toward the limit.
							// Offline, the current count is stored unchanged (0 for a new URL), so
							// the URL stays queued for flushPending.
							if (NetworkStateManager.getInstance()
									.isNetworkAvailable()) {
								retryStore.putInt2(url, ++attempCount);
								StartupAdExtralStatisticsUtil.reportRequestError(status, url,
										null);
							} else {
								retryStore.putInt2(url, attempCount);
							}
						}
					}
				} catch (Exception exception) {
					// Connection and read errors are counted the same way, with status still -1
					// when no response code was read.
					if (NetworkStateManager.getInstance().isNetworkAvailable()) {
						retryStore.putInt2(url, ++attempCount);
						StartupAdExtralStatisticsUtil.reportRequestError(status, url, exception);
					} else {
						retryStore.putInt2(url, attempCount);
					}
				} finally {
					if (null != urlConn) {
						urlConn.disconnect();
						// Cleared after each URL, so if openConnection throws on the next URL the
						// finally block does not disconnect this connection again.
						urlConn = null;
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Disables caching, follows redirects, allows 3 s to connect and 3 s per read, then returns
	 * the response code; the result is -1 only for a null connection.
	 */
	private static int requestResponseCode(HttpURLConnection urlConn)
			throws IOException {
		int status = -1;

		if (urlConn != null) {

			urlConn.setUseCaches(false);
			urlConn.setInstanceFollowRedirects(true);
			urlConn.setReadTimeout(3000);
			urlConn.setConnectTimeout(3000);
			urlConn.connect();

			status = urlConn.getResponseCode();

		}

		return status;
	}

	/**
	 * Makes one request and ignores its result and every exception, including one from a null URL;
	 * nothing is stored for retry.
	 */
	public static void pingUrl(String url) {
		HttpURLConnection urlConn = null;
		try {
			url = url.trim();
			urlConn = (HttpURLConnection) new URL(url).openConnection();
			if (urlConn != null) {
				AdHttpSender.requestResponseCode(urlConn);
			}

		} catch (Exception exception) {
		} finally {
			if (urlConn != null) {
				urlConn.disconnect();
				urlConn = null;
			}
		}
	}

	/**
	 * 刷新待发送的列表
	 */
	public static void flushPending() {
		// With no arguments, only the URLs already held in the retry store are requested.
		sendPending();
	}

}
