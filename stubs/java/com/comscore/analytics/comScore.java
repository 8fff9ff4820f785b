// Stand-in for the comScore analytics SDK: keeps the app name and foreground state in memory; no network.
package com.comscore.analytics;

import android.content.Context;

public class comScore {
    private static String appName;
    private static Context appContext;
    private static boolean foreground;

    public static void setAppName(String name) {
        appName = name;
    }

    public static void setAppContext(Context context) {
        appContext = context;
    }

    public static void onEnterForeground() {
        foreground = true;
    }

    public static void onExitForeground() {
        foreground = false;
    }

    /** Test hook. */
    public static String getAppName() {
        return appName;
    }

    /** Test hook. */
    public static boolean isForeground() {
        return foreground;
    }
}
