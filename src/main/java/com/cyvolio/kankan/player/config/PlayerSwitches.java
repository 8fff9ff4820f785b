package com.cyvolio.kankan.player.config;

/**
 * 播放器日志开关
 */
public class PlayerSwitches {
	/** 播放视图调试日志 */
	public static boolean DEBUG = false;
	/** 播放统计日志 */
	public static boolean enabled = false;
}
