/*
 * Holds the broadcast action name for play and pause control broadcasts.
 */
package com.alnolia.phone.settings;

/**
 * 播放控制广播：extra "isPlay" 为 true 时继续播放，false 时暂停
 */
public class PlayActions {

	public static String playAction = "com.alnolia.phone.PLAY_ACTION";
}
