/*
 * Holds one process-wide wake lock that keeps the screen bright, created on first acquire from the
 * application context and reused afterwards. Acquire and release check isHeld first, so repeated
 * calls take or give back at most one hold. isScreenOn reads the power manager directly.
 */
package com.cyvolio.kankan.player;

import android.content.Context;
import android.os.PowerManager;

import com.alnolia.logging.Log2;
import com.alnolia.phone.app.PhoneKankanApplication;

/**
 * 防止自动关屏的工具类
 */
public class WakeLockHelper {
    /**
     * Null until the first acquireWakeLock; it is shared by every caller because it is static.
     */
    private static PowerManager.WakeLock wakeLock;

    public static void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) PhoneKankanApplication.appContext.getSystemService(Context.POWER_SERVICE);
            // The flags wake the screen when acquired and keep it on for a while after release;
            // the package name is the lock's tag.
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, PhoneKankanApplication.appContext.getPackageName());
        }
        // Wake locks count references by default, so this check keeps repeated calls from stacking
        // holds that one release would not clear.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
            Log2.debug("WakeLock acquire");
        }
    }

    public static void releaseWakeLock() {
        // Before any acquire there is no lock to release, so the call does nothing.
        if (wakeLock == null) {
            return;
        }
        if (wakeLock.isHeld()) {
            wakeLock.release();
            Log2.debug("WakeLock release");
        }
    }

    public static boolean isScreenOn() {
        PowerManager pm = (PowerManager) PhoneKankanApplication.appContext.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

}
