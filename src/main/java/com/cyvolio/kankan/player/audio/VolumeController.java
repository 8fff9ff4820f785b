/*
 * Wraps AudioManager so player code can read and set stream volumes through one object.
 */
package com.cyvolio.kankan.player.audio;

import android.content.Context;
import android.media.AudioManager;

/**
 * 音量控制，包装 AudioManager
 */
public class VolumeController {
	private AudioManager audioManager;

	public VolumeController(Context context) {
		// Uses the application context, so the controller does not keep an Activity alive.
		audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public int getStreamMaxVolume(int streamType) {
		return audioManager.getStreamMaxVolume(streamType);
	}

	public int getStreamVolume(int streamType) {
		return audioManager.getStreamVolume(streamType);
	}

	public void setStreamVolume(int streamType, int index, int flags) {
		audioManager.setStreamVolume(streamType, index, flags);
	}
}
