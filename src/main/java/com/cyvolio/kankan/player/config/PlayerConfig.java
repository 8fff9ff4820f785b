package com.cyvolio.kankan.player.config;

/**
 * 播放器配置
 */
public class PlayerConfig {
	/** 调试日志开关 */
	public static boolean DEBUG = false;
}
