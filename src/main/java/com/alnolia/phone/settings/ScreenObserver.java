/*
 * Registers a broadcast receiver on the application context for screen-on, screen-off and unlock
 * broadcasts, and reports each one as an analytics event together with a debug log. The static
 * start and stop methods manage a single shared instance. Calls must be paired: start replaces the
 * static instance without unregistering any earlier one, and stop unregisters it and clears the
 * field.
 */
package com.alnolia.phone.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.util.Log;

import com.alnolia.phone.app.PhoneKankanApplication;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;

/**
 * 监听手机锁屏和解锁广播
 */
public class ScreenObserver {
    private static String TAG = "ScreenObserver";

    private Context context;
    private ScreenReceiver receiver;
    private static ScreenObserver instance;
    private static Method screenOnMethod;

    public interface ScreenListener {
        public void onScreenOn();

        public void onScreenOff();

        public void onUserPresent();
    }

    public static void start() {
        instance = new ScreenObserver(PhoneKankanApplication.appContext);
        instance.register();
    }

    public static void stop() {
        if (instance != null) {
            instance.unregister();
        }
        instance = null;
    }

    /**
     * The default listener only logs and records an analytics event; it has no other effect.
     */
    private ScreenListener listener = new ScreenListener() {
        @Override
        public void onScreenOn() {
            Log.d(TAG, "屏幕亮起，尝试自动登录now...");
            MobclickAgent.onEvent(context, "onScreenOn");
        }

        @Override
        public void onScreenOff() {
            Log.d(TAG, "屏幕熄灭");
            MobclickAgent.onEvent(context, "onScreenOff");
        }

        @Override
        public void onUserPresent() {
            Log.d(TAG, "用户解锁");
            MobclickAgent.onEvent(context, "onUserPresent");
        }
    };

    public ScreenObserver(Context context) {
        this.context = context;
        receiver = new ScreenReceiver();
        // The reflected method is stored in a static field shared by every instance, and a failed
        // lookup is only logged.
        try {
            screenOnMethod = PowerManager.class.getMethod("isScreenOn");
        } catch (Exception e) {
            Log.d(TAG, "API < " + 7 + "," + e);
        }
    }

    public void register() {
        registerReceiver();
    }

    public void unregister() {
        // unregisterReceiver throws if the receiver is not registered, so this must follow
        // register exactly once.
        context.unregisterReceiver(receiver);
    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(receiver, filter);
    }

    private class ScreenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which callback runs; any other action is ignored.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                listener.onUserPresent();
            }
        }

    }

}
