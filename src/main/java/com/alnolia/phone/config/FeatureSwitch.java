/*
 * Keeps a static table of boolean switches keyed by integer id, which is filled only by the static
 * initializer. isEnabled reads it, and falls back to the caller's default for any id that is
 * absent. init only copies the app id from AppConfig and does not touch the table.
 */
package com.alnolia.phone.config;

import android.util.SparseBooleanArray;

import com.alnolia.device.AppConfig;

/**
 * 功能开关。已知的开关：0 热门推荐菜单，3 退出时推荐安装360手机助手，6 获取启动图，8 远程设备下载，
 * 10 每日登录奖励对话框，11 启动推广页。没有设定的开关取调用方给出的默认值。
 */
public class FeatureSwitch {

	/** 本客户端的应用编号，请求里作为渠道参数 */
	public static int appId;

	/** 安装包的渠道号，0 为默认渠道 */
	public static int channelId;

	/**
	 * Holds only the ids set in the static block; every other id answers with its default.
	 */
	private static final SparseBooleanArray switches = new SparseBooleanArray();

	// The defaults are in place before init, because the startup tasks read them first.
	static {
		switches.put(6, true);
		switches.put(8, true);
		switches.put(10, true);
		switches.put(11, true);
	}

	public static synchronized void init() {
		appId = AppConfig.appId;
	}

	/**
	 * An id that is not in the table reads as false here, so switch 0 or 3 is off unless some code
	 * adds it.
	 */
	public static boolean isEnabled(int id) {
		return isEnabled(id, false);
	}

	/**
	 * Synchronized on the class, the same lock init takes.
	 */
	public static synchronized boolean isEnabled(int id, boolean defaultValue) {
		return switches.get(id, defaultValue);
	}
}
