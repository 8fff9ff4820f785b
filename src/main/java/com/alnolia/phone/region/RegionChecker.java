/*
 * Lazily created singleton that remembers whether this device's IP was reported as outside the
 * service region. check() queries on a new background thread and writes the volatile flag.
 * isOutOfServiceRegion() can be read from any thread and returns false until a query succeeds.
 */
package com.alnolia.phone.region;

import com.alnolia.logging.Log2;
import com.alnolia.phone.data.URLLoader;

/**
 * 点播服务地域检查：check() 在后台按本机 IP 查询所在地区，查询结果为服务区以外时点播不可用。
 * 没有查询或查询失败时按服务区内处理。
 */
public class RegionChecker {

	private static final String CHECK_IP_URL = "http://api2.i.parentco.example/register?m=checkIp&ip=*";

	private static RegionChecker instance;

	/**
	 * Volatile because the query thread writes it and other threads read it.
	 */
	private volatile boolean outOfServiceRegion = false;

	/**
	 * 地域查询的应答；abroad 为 1 表示 IP 在服务区以外
	 */
	static class CheckIpResponse {
		public int abroad;
	}

	public static synchronized RegionChecker getInstance() {
		if (instance == null) {
			instance = new RegionChecker();
		}
		return instance;
	}

	public void check() {
		// Every call starts its own thread; when several finish, the last one to finish sets the
		// flag.
		new Thread() {
			@Override
			public void run() {
				CheckIpResponse response = new URLLoader().loadObject(CHECK_IP_URL,
						CheckIpResponse.class);
				// A failed query returns null and keeps the previous value instead of resetting
				// it.
				if (response != null) {
					outOfServiceRegion = response.abroad == 1;
				}
				Log2.debug("region checked, out of service region: {}", outOfServiceRegion);
			}
		}.start();
	}

	public boolean isOutOfServiceRegion() {
		return outOfServiceRegion;
	}
}
