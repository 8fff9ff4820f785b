/*
 * Finishes the activity after five minutes without activity. The constructor arms the timer, each
 * onActivity call restarts the full delay, and shutdown disarms it.
 */
package com.alnolia.phone.orc.decode;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * 扫码界面闲置 5 分钟后自动关闭
 */
public final class InactivityTimer {

	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask;

	public InactivityTimer(final Activity activity) {
		finishTask = new FinishListener(activity);
		onActivity();
	}

	public void onActivity() {
		// Removing before posting keeps at most one pending finish.
		handler.removeCallbacks(finishTask);
		handler.postDelayed(finishTask, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finishTask);
	}
}
