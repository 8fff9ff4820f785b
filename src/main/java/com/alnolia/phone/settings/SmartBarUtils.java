/*
 * Decides whether the device has a smart bar. It first calls a static hasSmartBar method on Build
 * through reflection, and if that is missing or fails, falls back to matching a few Build.DEVICE
 * names.
 */
package com.alnolia.phone.settings;

import android.os.Build;

import java.lang.reflect.Method;

/**
 * 智能栏工具类
 */
public class SmartBarUtils {
    /**
     * 检测是否有智能栏
     */
    public static boolean hasSmartBar() {
        try {
            Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
            // When the reflective call succeeds, the platform's own answer is returned and the
            // device-name checks are skipped.
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {
            // 系统不提供hasSmartBar时按设备型号判断
            if (Build.DEVICE.equals("mx2") || Build.DEVICE.equals("mx3")) {
                return true;
            } else if (Build.DEVICE.equals("mx") || Build.DEVICE.equals("m9")) {
                return false;
            }
        }
        // Reached for devices not named above, and for the two names that are explicitly
        // unsupported.
        return false;
    }
}
