/*
 * Maps an engine kind to its implementation class; any kind other than KIND_SOFTWARE, unknown
 * values included, yields the system engine.
 */
package com.cyvolio.kankan.player.media;

/**
 * 按种类取得播放引擎实现类：0 为系统解码器，1 为软解引擎。
 */
public class PlayerEngineFactory {

	public static final int KIND_SYSTEM = 0;
	public static final int KIND_SOFTWARE = 1;

	public static Class<? extends PlaybackListener> getPlayerClass(int kind) {
		if (kind == KIND_SOFTWARE) {
			return SoftwarePlaybackEngine.class;
		}
		return SystemPlaybackEngine.class;
	}
}
